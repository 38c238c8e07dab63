/*
 * Lets another app get a login token through this screen, which has to be started for a result so
 * that the calling package can be identified. onCreate records the caller's package name and a
 * Base64 SHA digest of its signing certificate. onResume then does one of two things: if no
 * "bnakey" preference is stored, it prompts the user to link an account through
 * YesNoDialogFragment; otherwise it asks the server about the calling app. A successful lookup
 * shows the app's name and enables the login button, whose click requests a token and returns it
 * to the caller through setResult. The cancel button and the dialog's negative button end the
 * activity with RESULT_CANCELED.
 */
package co.ixmelix.bigchat.bigchat.sso;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.BNARegisterActivity;
import co.ixmelix.bigchat.bigchat.Matrix;
import co.ixmelix.bigchat.bigchat.R;
import co.ixmelix.bigchat.bigchat.net.ApiCallback;
import co.ixmelix.bigchat.bigchat.net.BNAService;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;
import co.ixmelix.bigchat.bigchat.ui.YesNoDialogFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit2.Call;
import retrofit2.Response;

public class BigChatSSOAuthActivity extends AppCompatActivity
        implements YesNoDialogFragment.YesNoDialogListener {
    private static final String TAG = "SSOAuthActivity";

    /**
     * Set only when the activity was started for a result. While it stays null, onResume never
     * queries the server.
     */
    private String mCallingPkgName;
    /**
     * If the package has several signatures, this holds the hash of the last one in the loop. It
     * stays null if the package lookup or the digest throws.
     */
    private String mCallingPkgKeyHash;
    /**
     * True from the login click until the token request fails. It stops onResume from restarting
     * the app lookup mid-request, since the lookup's success callback would re-enable the login
     * button.
     */
    private boolean mAuthPending;

    private Button mLoginButton;
    private ProgressBar mMainProgressBar;
    private TextView mTextView;

    private BNAService mApiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bigchat_sso_auth);

        Button cancelButton = findViewById(R.id.cancelButton);
        assert cancelButton != null;
        cancelButton.setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        mLoginButton = findViewById(R.id.loginButton);
        assert mLoginButton != null;
        mLoginButton.setOnClickListener(view -> onLoginButtonClicked());
        // Stays disabled until the server has answered the app lookup successfully.
        mLoginButton.setEnabled(false);

        mMainProgressBar = findViewById(R.id.mainProgressBar);
        assert mMainProgressBar != null;
        mMainProgressBar.setVisibility(View.GONE);

        mTextView = findViewById(R.id.textView);

        // Non-null only when the caller used startActivityForResult. A plain startActivity leaves
        // no caller to identify or to send a token back to.
        ComponentName callingActivity = getCallingActivity();

        if (callingActivity == null) {
            mTextView.setText(R.string.sso_auth_error_no_calling_activity);
        } else {
            mTextView.setText(R.string.sso_auth_please_wait);

            mCallingPkgName = callingActivity.getPackageName();
            Log.d(TAG, "Calling from " + mCallingPkgName);
            try {
                PackageInfo pkgInfo = getPackageManager().getPackageInfo(
                        mCallingPkgName, PackageManager.GET_SIGNATURES);
                for (Signature signature : pkgInfo.signatures) {
                    // "SHA" names SHA-1 in the Java security providers, so each digest is 20
                    // bytes, which encodes to 28 Base64 characters.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    mCallingPkgKeyHash = Base64.encodeToString(
                            md.digest(), Base64.DEFAULT);
                    Log.d(TAG, "  " + mCallingPkgName + ": signature hash: "
                            + mCallingPkgKeyHash);
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                // Errors are only logged: the hash then stays null and is still passed to both
                // server calls below.
                e.printStackTrace();
            }
        }

        // Created in every case, so later requests can rely on the field being set.
        mApiService = ServiceFactory.createBNAService(this);
    }

    /**
     * Runs on every resume, including the return from BNARegisterActivity, so the registration
     * check and the app lookup repeat after linking. Without a calling app, or while a token
     * request is in flight, there is nothing to look up.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isBNARegistered()) {
            mLoginButton.setEnabled(false);
            mTextView.setVisibility(View.GONE);
            mMainProgressBar.setVisibility(View.GONE);

            showBNAPromptDialog();
        } else if (mCallingPkgName != null && !mAuthPending) {
            beginCheckAppIsValid();
        }
    }

    /**
     * Linked means a non-empty "bnakey" string in the private "MyPreferences" file. A missing key
     * reads back as the empty default and counts as unlinked.
     */
    private boolean isBNARegistered() {
        SharedPreferences sp = getSharedPreferences("MyPreferences",MODE_PRIVATE);
        String bnAToken = sp.getString("bnakey", "");
        return !bnAToken.isEmpty();
    }

    /**
     * Sends the calling package, the fixed string argument, the stored key, the user id derived
     * from the default Matrix id and the key hash. Until a callback runs, the screen shows only
     * the spinner.
     */
    private void beginCheckAppIsValid() {
        mLoginButton.setEnabled(false);
        mMainProgressBar.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);

        final SharedPreferences sp = getSharedPreferences("MyPreferences",MODE_PRIVATE);
        String encMatrixId = Matrix.matrixUserIdToUid((Matrix.defaultMatrixId(this)));
        mApiService.getSSOApp(mCallingPkgName,
                "gAAAAABU_GqBQKGUfkEigal8UyyEDMn9ljrr0ze4mrXWZ2rLyH6R3y1Zli5bZi6axW3uw6YuQNWGCxFqo5MXbeG3KYD7hZMDwW-cD8ZoOLPir4W0NERMAC-QOMTMFeHnsccOmlvjsX6-27MQ1T7UH6nSNZu0GYRxz9tFpVu-qnSwEqkg3qVz34w=",
                sp.getString("bnakey", ""),
                encMatrixId,
                mCallingPkgKeyHash).enqueue(new ApiCallback<BNAService.SSOAppInfo>() {
            @Override
            public void onSuccess(Call<BNAService.SSOAppInfo> call, Response<BNAService.SSOAppInfo> response) {
                // The prompt resource is used as a format string, with the app name from the
                // response filling its placeholder.
                mTextView.setText(String.format(getString(R.string.sso_auth_allow_prompt),
                        response.body().name));
                mMainProgressBar.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
                mLoginButton.setEnabled(true);
            }

            // The login button stays disabled on failure, so the only way out is cancel.
            @Override
            public void onFailure(Call<BNAService.SSOAppInfo> call, Throwable t) {
                mTextView.setText(String.format(getString(R.string.sso_auth_error_get_info_failed),
                        t.toString()));
                mMainProgressBar.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends the same five values as the lookup, but to the authentication call. The flag is set
     * before anything else so that a resume during the request cannot start a lookup.
     */
    private void onLoginButtonClicked() {
        mAuthPending = true;
        mLoginButton.setEnabled(false);
        mMainProgressBar.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);

        String encMatrixId = Matrix.matrixUserIdToUid((Matrix.defaultMatrixId(this)));
        final SharedPreferences sp = getSharedPreferences("MyPreferences",MODE_PRIVATE);
        mApiService.authenticateSSOApp(mCallingPkgName,
                "gAAAAABU_GqBQKGUfkEigal8UyyEDMn9ljrr0ze4mrXWZ2rLyH6R3y1Zli5bZi6axW3uw6YuQNWGCxFqo5MXbeG3KYD7hZMDwW-cD8ZoOLPir4W0NERMAC-QOMTMFeHnsccOmlvjsX6-27MQ1T7UH6nSNZu0GYRxz9tFpVu-qnSwEqkg3qVz34w=",
                sp.getString("bnakey", ""),
                encMatrixId,
                mCallingPkgKeyHash).enqueue(new ApiCallback<BNAService.SSOAppAuthInfo>() {
            @Override
            public void onSuccess(Call<BNAService.SSOAppAuthInfo> call, Response<BNAService.SSOAppAuthInfo> response) {
                // The activity finishes right away, so mAuthPending is never cleared on this path.
                returnAuthToken(response.body().token);
            }

            @Override
            public void onFailure(Call<BNAService.SSOAppAuthInfo> call, Throwable t) {
                // Clearing the flag lets the next resume rerun the lookup, and re-enabling the
                // button allows an immediate retry.
                mAuthPending = false;
                mTextView.setText(String.format(getString(R.string.sso_auth_error_auth_failed),
                        t.toString()));
                mMainProgressBar.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
                mLoginButton.setEnabled(true);
            }
        });
    }

    private void returnAuthToken(String authToken) {
        // Return to app
        Intent intent = new Intent("co.bigchat.sso.RESULT_ACTION");
        // The caller receives the token in this extra on a RESULT_OK result.
        intent.putExtra("co.bigchat.sso.AuthToken", authToken);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The arguments use YesNoDialogFragment's own keys. The dialog is shown again on every resume
     * while no account is linked.
     */
    private void showBNAPromptDialog() {
        Bundle bundle = new Bundle();
        bundle.putString(YesNoDialogFragment.ARG_MESSAGE, getString(R.string.bna_link_prompt));
        bundle.putString(YesNoDialogFragment.ARG_POSITIVE_LABEL,
                getString(R.string.link_bna_button));
        bundle.putString(YesNoDialogFragment.ARG_NEGATIVE_LABEL,
                getString(android.R.string.cancel));
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "registerBNA");
    }

    @Override
    public void onDialogPositiveClick(YesNoDialogFragment dialog) {
        // Started without a result. When the user comes back, onResume reads the preference again
        // and either continues to the lookup or shows the prompt again.
        Intent intent = new Intent(this, BNARegisterActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDialogNegativeClick(YesNoDialogFragment dialog) {
        // Cancel the auth.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
