/*
 * Stand-in for the Matrix Android SDK's MXSession: one logged-in account, built from its
 * connection config and credentials, with its data handler, caches, REST clients and calls.
 * startEventStream runs the initial sync; live events then flow in from the homeserver.
 */
package org.matrix.androidsdk;

import android.content.Context;

import org.matrix.androidsdk.call.MXCallsManager;
import org.matrix.androidsdk.data.MyUser;
import org.matrix.androidsdk.data.store.MXMemoryStore;
import org.matrix.androidsdk.db.MXLatestChatMessageCache;
import org.matrix.androidsdk.db.MXMediasCache;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.callback.ApiFailureCallback;
import org.matrix.androidsdk.rest.callback.SimpleApiCallback;
import org.matrix.androidsdk.rest.client.PresenceRestClient;
import org.matrix.androidsdk.rest.client.ProfileRestClient;
import org.matrix.androidsdk.rest.model.Credentials;
import org.matrix.androidsdk.rest.model.MatrixError;
import org.matrix.androidsdk.util.ContentManager;

public class MXSession {
    public final MXCallsManager mCallsManager = new MXCallsManager(this);

    private final Credentials mCredentials;
    private final MXDataHandler mDataHandler;
    private final MXMediasCache mMediasCache;
    private final MXLatestChatMessageCache mLatestChatMessageCache = new MXLatestChatMessageCache();
    private final ContentManager mContentManager;
    private final PresenceRestClient mPresenceRestClient;
    private volatile ApiFailureCallback mFailureCallback;
    private volatile boolean mIsAlive = true;
    private boolean mIsStreaming;

    public MXSession(HomeserverConnectionConfig hsConfig, Context context) {
        mCredentials = hsConfig.getCredentials();
        mDataHandler = new MXDataHandler(mCredentials, new MXMemoryStore(mCredentials.userId));
        mMediasCache = new MXMediasCache(context);
        mContentManager = new ContentManager(hsConfig);
        mPresenceRestClient = new PresenceRestClient(mCredentials);
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public String getMyUserId() {
        return mCredentials.userId;
    }

    public MyUser getMyUser() {
        return mDataHandler.getMyUser();
    }

    public MXDataHandler getDataHandler() {
        return mDataHandler;
    }

    public MXMediasCache getMediasCache() {
        return mMediasCache;
    }

    public MXLatestChatMessageCache getLatestChatMessageCache() {
        return mLatestChatMessageCache;
    }

    public ContentManager getContentManager() {
        return mContentManager;
    }

    public PresenceRestClient getPresenceApiClient() {
        return mPresenceRestClient;
    }

    public ProfileRestClient getProfileApiClient() {
        return mDataHandler.getProfileRestClient();
    }

    /**
     * The stand-in calls manager can always create a call object.
     */
    public boolean isVoipCallSupported() {
        return true;
    }

    public boolean isAlive() {
        return mIsAlive;
    }

    /**
     * Gets the errors of the event stream, e.g. M_UNKNOWN_TOKEN once the account's token is no
     * longer valid.
     */
    public void setFailureCallback(ApiFailureCallback failureCallback) {
        mFailureCallback = failureCallback;
    }

    /**
     * Creates a private (invite only) or public room with this user as creator and only member.
     * The room is in the store when the callback gets its id; its state follows with the sync.
     * This homeserver keeps no room aliases and has no guests, so alias and guest access are not
     * used.
     */
    public void createRoom(String name, String topic, String visibility, String alias, String guestAccess, ApiCallback<String> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> server.createRoom(mCredentials.accessToken, name, topic, visibility), roomId -> {
            mDataHandler.getRoom(roomId, true);
            return roomId;
        });
    }

    /**
     * Runs the initial sync, which fills the store and then calls onInitialSyncComplete on the
     * data handler's listeners; live events follow. The in-process homeserver always starts with
     * a full initial sync, so no sync token is used. Calling it again does nothing.
     */
    public synchronized void startEventStream(String initialToken) {
        if (!mIsAlive || mIsStreaming) {
            return;
        }
        mIsStreaming = true;
        HomeServer server = HomeServer.getInstance();
        server.call(new SimpleApiCallback<Void>(null) {
            @Override
            public void onMatrixError(MatrixError e) {
                if (mFailureCallback != null) {
                    mFailureCallback.onMatrixError(e);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                if (mFailureCallback != null) {
                    mFailureCallback.onUnexpectedError(e);
                }
            }
        }, () -> {
            try {
                server.startSync(this);
            } catch (RuntimeException e) {
                mIsStreaming = false;
                throw e;
            }
        });
    }

    /**
     * The event stream lost the network for a moment; it goes on by itself.
     */
    void onStreamNetworkError(Exception e) {
        if (mFailureCallback != null) {
            mFailureCallback.onNetworkError(e);
        }
    }

    /**
     * Ends the session: the homeserver forgets its access token and stops its sync.
     */
    public void logout() {
        mIsAlive = false;
        mDataHandler.close();
        HomeServer.getInstance().logout(mCredentials.accessToken);
    }
}
