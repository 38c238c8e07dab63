/*
 * Stand-in for the Matrix Android SDK's MatrixError: an error answered by the homeserver, with
 * its Matrix error code (e.g. M_USER_IN_USE, M_FORBIDDEN, M_NOT_FOUND) and readable message.
 */
package org.matrix.androidsdk.rest.model;

public class MatrixError extends RuntimeException {
    public final String errcode;
    public final String error;

    public MatrixError(String errcode, String error) {
        super(error);
        this.errcode = errcode;
        this.error = error;
    }
}
