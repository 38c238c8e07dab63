/*
 * Stand-in for the Matrix Android SDK's ApiCallback: the result of a request to the homeserver,
 * always delivered on the main thread.
 */
package org.matrix.androidsdk.rest.callback;

public interface ApiCallback<T> extends ApiFailureCallback {
    void onSuccess(T info);
}
