/*
 * Lets the user bind an account by entering a user name and a code. On a tap, both fields must be
 * filled. A bind request carrying them, plus a uid derived from the default Matrix id, then goes
 * out through the BNA service. On success the returned key is stored under "bnakey" in the private
 * "MyPreferences" store and the screen closes. On failure an alert describes the error, and empty
 * input gets its own alert without any request being sent.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.util.Log;

import co.ixmelix.bigchat.bigchat.net.ApiCallback;
import co.ixmelix.bigchat.bigchat.net.BNAService;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import retrofit2.Call;
import retrofit2.Response;

public class BNARegisterActivity extends BaseActivity {

    /**
     * Holds the activity itself, so the click listener can use it as the dialog context; it is the
     * same object as BNARegisterActivity.this.
     */
    Context mCtx;
    Button activateButton;
    EditText usernameEditText;
    EditText codeEditText;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bnaregister);
        mCtx = this;

        // This is the same preferences file that BaseActivity.apiToken reads, so the key saved
        // here sits beside the stored token.
        preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        activateButton = findViewById(R.id.button);
        usernameEditText = findViewById(R.id.editText);
        codeEditText = findViewById(R.id.editText2);

        activateButton
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String userName = usernameEditText.getText().toString();
                        String code = codeEditText.getText().toString();

                        // Both fields must be non-empty; text is not trimmed, so a field holding
                        // only spaces counts as filled.
                        if (!userName.isEmpty() && !code.isEmpty()) {

                            String matrixId = Matrix.defaultMatrixId(BNARegisterActivity.this);
                            // The uid sent with the bind comes from passing the default Matrix
                            // user id through Matrix.matrixUserIdToUid.
                            String uid = Matrix.matrixUserIdToUid(matrixId);
                            Call<BNAService.BigChatBindInfo> call = ServiceFactory
                                                                    .createBNAService(getApplicationContext())
                                                                    .bindBigChat("gAAAAABU_GqBQKGUfkEigal8UyyEDMn9ljrr0ze4mrXWZ2rLyH6R3y1Zli5bZi6axW3uw6YuQNWGCxFqo5MXbeG3KYD7hZMDwW-cD8ZoOLPir4W0NERMAC-QOMTMFeHnsccOmlvjsX6-27MQ1T7UH6nSNZu0GYRxz9tFpVu-qnSwEqkg3qVz34w=",
                                                                                 userName,
                                                                                 code,
                                                                                 uid);
                            // enqueue returns at once and the outcome arrives later through one of
                            // the two callbacks below, by which time the user may already have
                            // left the screen.
                            call.enqueue(new ApiCallback<BNAService.BigChatBindInfo>() {
                                @Override
                                public void onSuccess(Call<BNAService.BigChatBindInfo> call, Response<BNAService.BigChatBindInfo> response) {

                                    String bnakey = response.body().key;

                                    SharedPreferences.Editor editor = preferences.edit();
                                    // apply writes to disk in the background but updates the
                                    // in-memory preferences immediately, so the key is readable as
                                    // soon as this screen finishes.
                                    editor.putString("bnakey", bnakey);
                                    editor.apply();

                                    // Closing the screen hands control back to whichever screen
                                    // started it; the user is not shown a success message.
                                    finish();

                                }

                                @Override
                                public void onFailure(Call<BNAService.BigChatBindInfo> call, Throwable t) {
                                    // Skips the dialog once the activity is closing, since the
                                    // dialog would attach to a window that is being torn down.
                                    if(isFinishing()) { return; }
                                    final String msg;
                                    if (t instanceof ApiError) {
                                        // log the server's error text, show a generic message
                                        String errMrg = ((ApiError) t).errorBody().get("error").getAsString();
                                        Log.d("BNARegister", errMrg);
                                        msg = getString(R.string.activate_alert_fail_text);
                                    }
                                    else {
                                        Log.d("BNARegister", "failed to bind bigchat", t);
                                        msg = t.getMessage();
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BNARegisterActivity.this);
                                    builder.setTitle(R.string.activate_alert_title);
                                    // The single OK button only dismisses the dialog, so the user
                                    // can correct the fields and tap again.
                                    builder.setMessage(msg)
                                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            });
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                            builder.setTitle(R.string.activate_alert_title);
                            builder.setMessage(R.string.activate_alert_empty_text)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            // The empty-input path stops here: no request is made and nothing is
                            // stored.
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
    }


}
