/*
 * Shows the stored message count and the user's e-genes figures. On each resume, an empty "bnakey"
 * preference shows a register button that opens BNARegisterActivity. A stored key hides the button
 * and fetches totals from BNAService. Checking in onResume means a key present when the screen
 * returns is used.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.net.ApiCallback;
import co.ixmelix.bigchat.bigchat.net.BNAService;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class BNAActivity extends BaseActivity {
    TextView egenes_cloud_number;
    TextView daily_max_number;
    Button registerButton;
    Context mctx;
    SharedPreferences preference;
    TextView showMsgCountTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preference = getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);

        setContentView(R.layout.activity_bna);
        this.egenes_cloud_number = findViewById(R.id.textView4);
        this.registerButton = findViewById(R.id.button);
        this.daily_max_number = findViewById(R.id.textView6);

        this.mctx = this;

        showMsgCountTextView = findViewById(R.id.textView2);
        // Read once in onCreate, so the count is not refreshed when the screen resumes.
        Long msgCount = preference.getLong("message_count", 0);
        showMsgCountTextView.setText(String.format(Locale.getDefault(), "%d", msgCount));
    }

    @Override
    protected void onResume() {
        super.onResume();

        String bna_account_token = preference.getString("bnakey", "");
        if (bna_account_token.isEmpty()) {
            egenes_cloud_number.setText("0");
            registerButton.setVisibility(View.VISIBLE);
            // The listener is assigned again on each resume with no key, which just replaces the
            // earlier one.
            registerButton.setOnClickListener(v -> {
                Intent i = new Intent(mctx, BNARegisterActivity.class);
                mctx.startActivity(i);
            });
        }
        else {
            registerButton.setVisibility(View.GONE);
            loadgenes();
        }
    }

    private void loadgenes() {
        String matrixId = Matrix.defaultMatrixId(this);
        // The uid sent to the service is derived from the default Matrix ID.
        String uid = Matrix.matrixUserIdToUid(matrixId);
        BNAService bnaSrv = ServiceFactory.createBNAService(this);
        Call<BNAService.EGenesInfo> call = bnaSrv.getEGenes(preference.getString("bnakey", ""), uid);
        call.enqueue(new ApiCallback<BNAService.EGenesInfo>() {
            @Override
            public void onSuccess(Call<BNAService.EGenesInfo> call, Response<BNAService.EGenesInfo> response) {
                Log.d("devlog", response.toString());
                try {
                    // If the body is null, the exception is caught and only logged, and both
                    // labels keep their previous text.
                    BNAService.EGenesInfo data = response.body();
                    egenes_cloud_number.setText(String.format(Locale.getDefault(), "%d", data.total));
                    daily_max_number.setText(String.format(Locale.getDefault(), "%d", data.phoneAmount));
                } catch (Exception e) {
                    Log.d("devlog", response.toString());
                }
            }

            @Override
            public void onFailure(Call<BNAService.EGenesInfo> call, Throwable t) {
                // On a transport failure the total shows "Error" and the daily maximum is left
                // unchanged.
                egenes_cloud_number.setText("Error");
                Toast.makeText(getApplicationContext(), R.string.dialog_network_error, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
