/*
 * Stand-in for the Matrix Android SDK's login credentials: the user id and the access token the
 * homeserver handed out at registration or login.
 */
package org.matrix.androidsdk.rest.model;

public class Credentials {
    public String userId;
    public String accessToken;
}
