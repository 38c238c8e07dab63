/*
 * Stand-in for the Matrix Android SDK's PresenceRestClient: changes the user's presence list (the
 * users whose presence they follow) on the homeserver.
 */
package org.matrix.androidsdk.rest.client;

import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.Credentials;

import java.util.List;

public class PresenceRestClient {
    private final Credentials mCredentials;

    public PresenceRestClient(Credentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Either list may be null. Ids need not belong to registered users yet.
     */
    public void modifyPresenceList(List<String> usersToAdd, List<String> usersToRemove, ApiCallback<Void> callback) {
        HomeServer server = HomeServer.getInstance();
        server.call(callback, () -> server.modifyPresenceList(mCredentials.accessToken, usersToAdd, usersToRemove));
    }
}
