/*
 * Logs each session failure with the session's user id, then shows a long toast on the activity. A
 * network error also sets mHasBeenDisconnected on the Matrix instance of the activity's context,
 * and shows the app's own network_error text instead of the exception's message.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.rest.callback.ApiFailureCallback;
import org.matrix.androidsdk.rest.model.MatrixError;

/**
 * The failure callback of a session: its errors are shown on the given activity, which is the one
 * in the foreground (see Matrix.setSessionErrorListener).
 */
public class ErrorListener implements ApiFailureCallback {
    private static final String LOG_TAG = "ErrorListener";

    private final MXSession mSession;
    private final Activity mActivity;

    public ErrorListener(MXSession session, Activity activity) {
        mSession = session;
        mActivity = activity;
    }

    @Override
    public void onNetworkError(Exception e) {
        Log.w(LOG_TAG, "network error of " + mSession.getMyUserId(), e);
        // Only network errors set this flag, and nothing here clears it.
        Matrix.getInstance(mActivity).mHasBeenDisconnected = true;
        show(mActivity.getString(R.string.network_error));
    }

    @Override
    public void onMatrixError(MatrixError e) {
        Log.w(LOG_TAG, "matrix error of " + mSession.getMyUserId() + ": " + e.errcode + " " + e.error);
        show(e.getLocalizedMessage());
    }

    @Override
    public void onUnexpectedError(Exception e) {
        Log.w(LOG_TAG, "unexpected error of " + mSession.getMyUserId(), e);
        show(e.getLocalizedMessage());
    }

    private void show(final String message) {
        // runOnUiThread lets the failure callback arrive on any thread before touching the toast.
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show());
    }
}
