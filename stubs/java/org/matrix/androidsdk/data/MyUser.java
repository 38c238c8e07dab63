/*
 * Stand-in for the Matrix Android SDK's MyUser: the session's own user, whose profile changes go
 * to the homeserver and, once it accepts them, to this object.
 */
package org.matrix.androidsdk.data;

import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.Credentials;
import org.matrix.androidsdk.rest.model.User;

public class MyUser extends User {
    private final Credentials mCredentials;

    public MyUser(Credentials credentials) {
        mCredentials = credentials;
        user_id = credentials.userId;
    }

    public void updateDisplayName(final String displayName, ApiCallback<Void> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> {
            server.setDisplayName(mCredentials.accessToken, displayName);
            return null;
        }, done -> {
            displayname = displayName;
            return null;
        });
    }

    public void updateAvatarUrl(final String avatarUrl, ApiCallback<Void> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> {
            server.setAvatarUrl(mCredentials.accessToken, avatarUrl);
            return null;
        }, done -> {
            setAvatarUrl(avatarUrl);
            return null;
        });
    }
}
