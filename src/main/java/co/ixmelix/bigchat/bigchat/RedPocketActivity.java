/*
 * Lets the user pick a fixed amount and a message, then sends them through the wallet service to
 * the chat partner named in the launching intent. On resume, the sender's BNA ID comes from shared
 * preferences or, if absent, from BNAService. checkRedPocketStatus then asks the wallet service
 * for the remaining count and closes the screen when it is zero or below. Pressing send disables
 * the inputs, shows a progress dialog and resolves the recipient's BNA ID, and only after that
 * posts the send request, so gotRecipientBNAID relies on mSenderBNAID, mAmount and mMessage
 * already being set. mProgressDialog is shared across the chained callbacks, and the outcome
 * reaches the caller through setResult.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import co.ixmelix.bigchat.bigchat.net.ApiCallback;
import co.ixmelix.bigchat.bigchat.net.BNAService;
import co.ixmelix.bigchat.bigchat.net.BTCWalletService;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class RedPocketActivity extends BaseActivity {
    /**
     * Uid form of the recipient's user ID from the intent, used as the lookup key for the
     * recipient's BNA ID.
     */
    private String mRecipientPhone;
    /**
     * Set in onResume from preferences or by getSenderBNAID; it is both the fromID of the send and
     * the key for the count check.
     */
    private String mSenderBNAID;
    /**
     * Whole amount taken from the radio group: 1, 2, 5 or 10, or 0 when no button is checked.
     */
    private int mAmount;
    private String mMessage;
    private RadioGroup mAmountGroup;
    private EditText mMessageEdit;
    private Button mSendButton;
    /**
     * Optional intent extras; when type is "group", name is put in front of the message.
     */
    private String type ,name ;

    public static final String EXTRA_TO_USER_ID = "USER_ID";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Result codes set before finishing when the sender or the recipient has no BNA ID; RESULT_OK
     * marks a completed send.
     */
    public static final int RESULT_SENDER_NO_BNA = 2;
    public static final int RESULT_RECIPIENT_NO_BNA = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_pocket);

        allowActionBarBack();

        Intent intent = getIntent();
        String recipientId = getIntent().getStringExtra(EXTRA_TO_USER_ID);
        // The recipient lookup later queries BNAService with this converted ID rather than with
        // the raw extra.
        mRecipientPhone = Matrix.matrixUserIdToUid(recipientId);

        // Absent extras leave type and name null, which onSendClick treats as a non-group send.
        if (intent.getStringExtra("type") != null) {
            type = intent.getStringExtra("type");
        }
        if (intent.getStringExtra("name") != null) {
            name = intent.getStringExtra("name");
        }

        mAmountGroup = findViewById(R.id.amountGroup);
        mMessageEdit = findViewById(R.id.messageEdit);
        mSendButton = findViewById(R.id.button);
        // The click listener is attached only if the layout provides the button.
        if (mSendButton != null) {
            mSendButton.setOnClickListener(view -> onSendClick());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same preferences file and key that getSenderBNAID writes, so the server lookup happens
        // only while no ID is stored.
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        mSenderBNAID = prefs.getString("bnaid", "");

        // No cached sender ID yet: look it up from the server, which then checks the quota
        if (TextUtils.isEmpty(mSenderBNAID)) {
            getSenderBNAID();
        } else {
            checkRedPocketStatus();
        }
    }

    private void onSendClick() {

        // An unchecked group returns -1, which matches no case and leaves amount at 0.
        int amount = 0;
        switch (mAmountGroup.getCheckedRadioButtonId()) {
            case R.id.redPocketOneButton:
                amount = 1;
                break;
            case R.id.redPocketTwoButton:
                amount = 2;
                break;
            case R.id.redPocketFiveButton:
                amount = 5;
                break;
            case R.id.redPocketTenButton:
                amount = 10;
                break;
        }

        mAmount = amount;
        mMessage = mMessageEdit.getText().toString();
        // An empty message falls back to the field's hint text.
        if (mMessage.isEmpty()) {
            mMessage = mMessageEdit.getHint().toString();
        }

        // For a group, e.g. name "Team" and message "Hi", the message becomes the To string
        // followed by " Team : Hi".
        if (type != null && type.equals("group")) {
          mMessage = getString(R.string.To) + " " + name +" : " + mMessage;
        }

        // Inputs stay disabled and the non-cancelable dialog stays up until a callback in
        // getRecipientBNAID or gotRecipientBNAID dismisses it.
        setAllEnabled(false);
        mProgressDialog = ProgressDialog.show(this, null, "Sending...", true, false);
        getRecipientBNAID();
    }

    final void setAllEnabled(boolean enabled) {
        mAmountGroup.setEnabled(enabled);
        mMessageEdit.setEnabled(enabled);
        mSendButton.setEnabled(enabled);
    }

    ProgressDialog mProgressDialog;

    /**
     * Reached when the sender's lookup fails; OK returns RESULT_SENDER_NO_BNA to the caller and
     * closes the screen.
     */
    private void senderHasNoBNAID() {

        AlertDialog ad = new AlertDialog.Builder(RedPocketActivity.this)
                .setTitle("Error")
                .setMessage(R.string.no_bna_id)
                .setPositiveButton("OK", (dialogInterface, which) -> {
                    setResult(RESULT_SENDER_NO_BNA);
                    finish();
                })
                .create();

        ad.show();
    }

    private void getSenderBNAID() {
        // Inputs stay disabled while the lookup runs, so send cannot start before a sender ID
        // exists.
        setAllEnabled(false);
        String uid = Matrix.matrixUserIdToUid(Matrix.defaultMatrixId(this));
        BNAService service = ServiceFactory.createBNAService(this);
        Call<BNAService.BNAInfo> call = service.bnaInfo(uid);
        call.enqueue(new ApiCallback<BNAService.BNAInfo>() {
            @Override
            public void onSuccess(Call<BNAService.BNAInfo> call, Response<BNAService.BNAInfo> response) {
                setAllEnabled(true);
                // Stored right away so that later resumes skip this request and go straight to the
                // count check.
                mSenderBNAID = response.body().uid;

                SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                prefs.edit().putString("bnaid", mSenderBNAID).apply();

                // A cached ID from onResume checks the quota there instead.
                checkRedPocketStatus();
            }

            @Override
            public void onFailure(Call<BNAService.BNAInfo> call, Throwable t) {
                setAllEnabled(true);
                senderHasNoBNAID();
            }
        });
    }

    /**
     * Warns and closes when the wallet reports a count of 0 or less; a positive count leaves the
     * screen usable. The isFinishing checks keep a dialog from being shown on an activity that is
     * already closing.
     */
    private void checkRedPocketStatus() {
        BTCWalletService service = ServiceFactory.createBTCWalletService(this);
        Call<BTCWalletService.RedPocketStatus> call = service.getRedPocket(mSenderBNAID);
        call.enqueue(new ApiCallback<BTCWalletService.RedPocketStatus>() {
            @Override
            public void onSuccess(Call<BTCWalletService.RedPocketStatus> call, Response<BTCWalletService.RedPocketStatus> response) {
                BTCWalletService.RedPocketStatus status = response.body();
                int count = status.count;
                Log.d("rp_debug", "count "+count );
                if (count <= 0 && !RedPocketActivity.this.isFinishing()) {
                    new AlertDialog.Builder(RedPocketActivity.this)
                            .setTitle(R.string.dialog_Warning)
                            .setMessage(R.string.red_pocket_hit_max)
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialogInterface, i) -> finish())
                            .show();
                }
            }

            @Override
            public void onFailure(Call<BTCWalletService.RedPocketStatus> call, Throwable t) {
                // A failed check also ends the screen once the user dismisses the error.
                Log.d("rp_debug", "failed to get redpocket status", t);
                if (!RedPocketActivity.this.isFinishing()) {
                    new AlertDialog.Builder(RedPocketActivity.this)
                            .setTitle("Error")
                            .setMessage(t.getLocalizedMessage())
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialogInterface, i) -> finish())
                            .show();

                }
            }
        });
    }

    private void getRecipientBNAID() {
        BNAService service = ServiceFactory.createBNAService(this);
        Call<BNAService.BNAInfo> call = service.bnaInfo(mRecipientPhone);
        call.enqueue(new ApiCallback<BNAService.BNAInfo>() {
            @Override
            public void onSuccess(Call<BNAService.BNAInfo> call, Response<BNAService.BNAInfo> response) {
                gotRecipientBNAID(response.body().uid);
            }

            @Override
            public void onFailure(Call<BNAService.BNAInfo> call, Throwable t) {
                // An ApiError is taken to mean the recipient has no BNA ID and ends the screen;
                // other failures re-enable the inputs so the user can try again.
                if (t instanceof ApiCallback.ApiError) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    recipientHasNoBNAID();
                } else {
                    setAllEnabled(true);
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    AlertDialog ad = new AlertDialog.Builder(RedPocketActivity.this)
                            .setTitle("Error")
                            .setMessage(t.getLocalizedMessage())
                            .setPositiveButton("OK", (dialogInterface, i) -> {
                            })
                            .create();

                    ad.show();
                }
            }
        });
    }

    final void recipientHasNoBNAID() {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(R.string.recipient_no_bna)
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    setResult(RESULT_RECIPIENT_NO_BNA);
                    finish();
                })
                .create();

        ad.show();
    }

    /**
     * Second step of a send, called only from the recipient lookup's success path.
     */
    final void gotRecipientBNAID(String recipientBNAID) {
        BTCWalletService.SendRedPocketBody params = new BTCWalletService.SendRedPocketBody();
        params.fromID = mSenderBNAID;
        params.toID = recipientBNAID;
        // Sent as a decimal string, e.g. 5 becomes "5.0"; Locale.US keeps the digits ASCII
        // whatever the device locale.
        params.amount = String.format(Locale.US, "%d.0", mAmount);
        params.message = mMessage;

        BTCWalletService service = ServiceFactory.createBTCWalletService(this);
        Call<Void> call = service.sendRedPocket(params);
        call.enqueue(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Call<Void> call, Response<Void> response) {
                Log.d("rp_debug", response.message());

                // Inputs are not re-enabled here because onRedPocketSent finishes the activity.
                mProgressDialog.dismiss();
                mProgressDialog = null;

                onRedPocketSent();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // On a failed send, the inputs come back and an error is shown while the screen
                // stays open for another attempt.
                setAllEnabled(true);
                mProgressDialog.dismiss();
                mProgressDialog = null;

                AlertDialog ad = new AlertDialog.Builder(RedPocketActivity.this)
                        .setTitle("Error")
                        .setMessage(t.getLocalizedMessage())
                        .setPositiveButton("OK", (dialogInterface, i) -> {
                        })
                        .create();

                ad.show();
            }
        });
    }

    /**
     * Returns the amount and the final message, including any group prefix, to the caller with
     * RESULT_OK.
     */
    final void onRedPocketSent() {
        Intent data = new Intent();
        data.putExtra(EXTRA_AMOUNT, mAmount);
        data.putExtra(EXTRA_MESSAGE, mMessage);

        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
