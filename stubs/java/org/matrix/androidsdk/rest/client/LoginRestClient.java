/*
 * Stand-in for the Matrix Android SDK's LoginRestClient: registers or logs in an account with a
 * user name and password; the credentials go into the connection config and to the callback.
 */
package org.matrix.androidsdk.rest.client;

import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.HomeserverConnectionConfig;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.Credentials;

public class LoginRestClient {
    private final HomeserverConnectionConfig mHsConfig;

    public LoginRestClient(HomeserverConnectionConfig hsConfig) {
        mHsConfig = hsConfig;
    }

    /**
     * Fails with M_USER_IN_USE when the user name is taken.
     */
    public void register(String user, String password, ApiCallback<Credentials> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> server.register(user, password), this::use);
    }

    /**
     * Fails with M_FORBIDDEN for an unknown user or a wrong password.
     */
    public void loginWithUser(String user, String password, ApiCallback<Credentials> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> server.login(user, password), this::use);
    }

    private Credentials use(Credentials credentials) {
        mHsConfig.setCredentials(credentials);
        return credentials;
    }
}
