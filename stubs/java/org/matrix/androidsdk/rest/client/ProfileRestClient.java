/*
 * Stand-in for the Matrix Android SDK's ProfileRestClient: reads users' profiles from the
 * homeserver. An unknown user fails with M_NOT_FOUND.
 */
package org.matrix.androidsdk.rest.client;

import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.rest.callback.ApiCallback;

public class ProfileRestClient {
    /**
     * The display name may be null: the user has not set one.
     */
    public void displayname(String userId, ApiCallback<String> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> server.getDisplayName(userId));
    }

    public void avatarUrl(String userId, ApiCallback<String> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> server.getAvatarUrl(userId));
    }
}
