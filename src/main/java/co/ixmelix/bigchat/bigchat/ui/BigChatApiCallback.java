package co.ixmelix.bigchat.bigchat.ui;

import android.content.Context;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.R;

import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.MatrixError;

/**
 * A Matrix SDK callback whose errors all go to onError, which tells the user with a Toast. The
 * context may be an activity or the application context, so nothing but a Toast is shown.
 */
public abstract class BigChatApiCallback<T> implements ApiCallback<T> {
    private final Context mContext;

    public BigChatApiCallback(Context context) {
        mContext = context;
    }

    /**
     * Overrides call super first, so the user is still told.
     */
    protected void onError(String errorMessage) {
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNetworkError(Exception e) {
        onError(mContext.getString(R.string.network_error));
    }

    @Override
    public void onMatrixError(MatrixError e) {
        onError(e.getLocalizedMessage());
    }

    @Override
    public void onUnexpectedError(Exception e) {
        onError(e.getLocalizedMessage());
    }
}
