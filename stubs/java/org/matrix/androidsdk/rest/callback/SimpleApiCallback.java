/*
 * Stand-in for the Matrix Android SDK's SimpleApiCallback: an ApiCallback that ignores success
 * and shows every error to the user as a Toast on the given activity.
 */
package org.matrix.androidsdk.rest.callback;

import android.app.Activity;
import android.widget.Toast;

import org.matrix.androidsdk.rest.model.MatrixError;

public class SimpleApiCallback<T> implements ApiCallback<T> {
    private final Activity mActivity;

    public SimpleApiCallback(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onSuccess(T info) {
    }

    @Override
    public void onNetworkError(Exception e) {
        toast(e.getLocalizedMessage());
    }

    @Override
    public void onMatrixError(MatrixError e) {
        toast(e.getLocalizedMessage());
    }

    @Override
    public void onUnexpectedError(Exception e) {
        toast(e.getLocalizedMessage());
    }

    private void toast(String message) {
        if (mActivity != null) {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
