/*
 * Stand-in for the Matrix Android SDK's failure callback: the three ways a request to the
 * homeserver can fail. A session's global failure callback has this type too.
 */
package org.matrix.androidsdk.rest.callback;

import org.matrix.androidsdk.rest.model.MatrixError;

public interface ApiFailureCallback {
    void onNetworkError(Exception e);

    void onMatrixError(MatrixError e);

    void onUnexpectedError(Exception e);
}
