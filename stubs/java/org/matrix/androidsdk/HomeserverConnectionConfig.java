/*
 * Stand-in for the Matrix Android SDK's HomeserverConnectionConfig: the homeserver's URL and, once
 * registered or logged in, the account's credentials.
 */
package org.matrix.androidsdk;

import org.matrix.androidsdk.rest.model.Credentials;

public class HomeserverConnectionConfig {
    private final String mHomeserverUrl;
    private Credentials mCredentials;

    public HomeserverConnectionConfig(String homeserverUrl) {
        mHomeserverUrl = homeserverUrl;
    }

    public String getHomeserverUrl() {
        return mHomeserverUrl;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }
}
