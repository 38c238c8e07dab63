package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.ixmelix.bigchat.bigchat.util.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.matrix.androidsdk.HomeserverConnectionConfig;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.client.LoginRestClient;
import org.matrix.androidsdk.rest.model.Credentials;
import org.matrix.androidsdk.rest.model.MatrixError;

/**
 * Keeps the app's Matrix sessions. The account's credentials are saved in the "MatrixCredentials"
 * preferences, so after a restart the default session is built again from them.
 *
 * The Matrix user name of an account is the backend uid with a "." in front, so user ids look like
 * "@.85212345678:matrix.messenger.example". The callers give no password: it is derived from the
 * uid, the same way at registration and at login.
 */
public class Matrix {
    private static final String PREFS = "MatrixCredentials";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_HOMESERVER_URL = "homeserver_url";
    private static final String USER_PREFIX = ".";

    private static Matrix sInstance;

    private final Context mAppContext;
    private final ArrayList<MXSession> mSessions = new ArrayList<>();
    public boolean mHasBeenDisconnected = false;

    private Matrix(Context appContext) {
        mAppContext = appContext;
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = preferences.getString(PREF_USER_ID, null);
        if (userId != null) {
            Credentials credentials = new Credentials();
            credentials.userId = userId;
            credentials.accessToken = preferences.getString(PREF_ACCESS_TOKEN, null);
            HomeserverConnectionConfig hsConfig = new HomeserverConnectionConfig(preferences.getString(PREF_HOMESERVER_URL, null));
            hsConfig.setCredentials(credentials);
            mSessions.add(new MXSession(hsConfig, appContext));
        }
    }

    /**
     * A new application object means a new process, which reads the saved credentials again.
     */
    public static synchronized Matrix getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new Matrix(appContext);
        }
        return sInstance;
    }

    /**
     * Null when no one is logged in.
     */
    public synchronized MXSession getDefaultSession() {
        return mSessions.isEmpty() ? null : mSessions.get(0);
    }

    public synchronized ArrayList<MXSession> getSessions() {
        return new ArrayList<>(mSessions);
    }

    public static ArrayList<MXSession> getMXSessions(Context context) {
        return getInstance(context).getSessions();
    }

    /**
     * Null for an unknown matrix id.
     */
    public static MXSession getMXSession(Context context, String matrixId) {
        for (MXSession session : getMXSessions(context)) {
            if (session.getMyUserId().equals(matrixId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Ends every session and forgets the saved credentials.
     */
    public static void logout(Context context) {
        Matrix matrix = getInstance(context);
        synchronized (matrix) {
            for (MXSession session : matrix.mSessions) {
                session.logout();
            }
            matrix.mSessions.clear();
            matrix.mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    public static HomeserverConnectionConfig createHomeserverConnectionConfig() {
        return new HomeserverConnectionConfig(App.getInstance().getString(R.string.homeserver_url));
    }

    /**
     * Registers the account of the backend uid. On success its session is the default one and
     * info.getCredentials() holds its user id. An existing account fails with M_USER_IN_USE.
     */
    public static void register(Context context, HomeserverConnectionConfig hsConfig, String uid, ApiCallback<HomeserverConnectionConfig> callback) {
        new LoginRestClient(hsConfig).register(USER_PREFIX + uid, password(uid), new SessionCallback(context, hsConfig, callback));
    }

    /**
     * Logs in the account of the backend uid; on success as for register.
     */
    public static void login(Context context, HomeserverConnectionConfig hsConfig, String uid, ApiCallback<HomeserverConnectionConfig> callback) {
        new LoginRestClient(hsConfig).loginWithUser(USER_PREFIX + uid, password(uid), new SessionCallback(context, hsConfig, callback));
    }

    /**
     * "@.85212345678:matrix.messenger.example" gives "85212345678"; null gives null.
     */
    public static String matrixUserIdToUid(String matrixUserId) {
        if (matrixUserId == null) {
            return null;
        }
        String user = matrixUserId.startsWith("@") ? matrixUserId.substring(1) : matrixUserId;
        int colon = user.indexOf(':');
        if (colon >= 0) {
            user = user.substring(0, colon);
        }
        return user.startsWith(USER_PREFIX) ? user.substring(USER_PREFIX.length()) : user;
    }

    /**
     * The default session's user id, or null when no one is logged in.
     */
    public static String defaultMatrixId(Context context) {
        MXSession session = getInstance(context).getDefaultSession();
        return session != null ? session.getMyUserId() : null;
    }

    public static void setSessionErrorListener(Activity activity) {
        for (MXSession session : getMXSessions(activity)) {
            session.setFailureCallback(new ErrorListener(session, activity));
        }
    }

    /**
     * The new account's session replaces the old ones, and its credentials are saved.
     */
    private synchronized void setSession(HomeserverConnectionConfig hsConfig) {
        for (MXSession session : mSessions) {
            session.logout();
        }
        mSessions.clear();
        mSessions.add(new MXSession(hsConfig, mAppContext));
        mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_USER_ID, hsConfig.getCredentials().userId)
                .putString(PREF_ACCESS_TOKEN, hsConfig.getCredentials().accessToken)
                .putString(PREF_HOMESERVER_URL, hsConfig.getHomeserverUrl())
                .apply();
    }

    /**
     * The password of the uid's account: a SHA-256 hex digest of the uid.
     */
    private static String password(String uid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("bigchat:" + uid).getBytes(Charsets.UTF_8));
            StringBuilder password = new StringBuilder();
            for (byte b : digest) {
                password.append(String.format("%02x", b));
            }
            return password.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the session of the new credentials, then answers the caller with the config.
     */
    private static class SessionCallback implements ApiCallback<Credentials> {
        private final Context mContext;
        private final HomeserverConnectionConfig mHsConfig;
        private final ApiCallback<HomeserverConnectionConfig> mCallback;

        SessionCallback(Context context, HomeserverConnectionConfig hsConfig, ApiCallback<HomeserverConnectionConfig> callback) {
            mContext = context;
            mHsConfig = hsConfig;
            mCallback = callback;
        }

        @Override
        public void onSuccess(Credentials credentials) {
            getInstance(mContext).setSession(mHsConfig);
            mCallback.onSuccess(mHsConfig);
        }

        @Override
        public void onNetworkError(Exception e) {
            mCallback.onNetworkError(e);
        }

        @Override
        public void onMatrixError(MatrixError e) {
            mCallback.onMatrixError(e);
        }

        @Override
        public void onUnexpectedError(Exception e) {
            mCallback.onUnexpectedError(e);
        }
    }
}
