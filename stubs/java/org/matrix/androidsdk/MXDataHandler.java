/*
 * Stand-in for the Matrix Android SDK's MXDataHandler: a session's data (store, own user) kept up
 * to date by the homeserver's sync, and the listeners told about it on the main thread.
 */
package org.matrix.androidsdk;

import org.matrix.androidsdk.data.MyUser;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.store.IMXStore;
import org.matrix.androidsdk.listeners.IMXEventListener;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.client.ProfileRestClient;
import org.matrix.androidsdk.rest.model.Credentials;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MXDataHandler {
    private final Credentials mCredentials;
    private final IMXStore mStore;
    private final MyUser mMyUser;
    private final ProfileRestClient mProfileRestClient = new ProfileRestClient();
    private final List<IMXEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mInitialSyncComplete;
    private volatile boolean mAlive = true;

    public MXDataHandler(Credentials credentials, IMXStore store) {
        mCredentials = credentials;
        mStore = store;
        mMyUser = new MyUser(credentials);
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public MyUser getMyUser() {
        return mMyUser;
    }

    public IMXStore getStore() {
        return mStore;
    }

    public Room getRoom(String roomId) {
        return mStore.getRoom(roomId);
    }

    /**
     * The known room, or a new empty one added to the store.
     */
    public Room getRoom(String roomId, boolean create) {
        synchronized (mStore) {
            Room room = mStore.getRoom(roomId);
            if (room == null && create) {
                room = new Room(this, roomId);
                mStore.storeRoom(room);
            }
            return room;
        }
    }

    public void addListener(IMXEventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IMXEventListener listener) {
        mListeners.remove(listener);
    }

    public boolean isInitialSyncComplete() {
        return mInitialSyncComplete;
    }

    public void deleteRoomEvent(Event event) {
        mStore.deleteEvent(event);
    }

    /**
     * The stored user, or a new one with only its id.
     */
    public User getUser(String userId) {
        synchronized (mStore) {
            User user = mStore.getUser(userId);
            if (user == null) {
                user = new User();
                user.user_id = userId;
                mStore.storeUser(user);
            }
            return user;
        }
    }

    /**
     * The users of the presence list, as the store's User objects updated from the homeserver.
     */
    public void getPresenceList(ApiCallback<List<User>> callback) {
        HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> server.getPresenceList(mCredentials.accessToken), users -> {
            List<User> stored = new ArrayList<>();
            for (User user : users) {
                User known = getUser(user.user_id);
                known.displayname = user.displayname;
                known.setAvatarUrl(user.getAvatarUrl());
                known.lastActiveAgo = user.lastActiveAgo;
                stored.add(known);
            }
            return stored;
        });
    }

    public ProfileRestClient getProfileRestClient() {
        return mProfileRestClient;
    }

    public boolean isAlive() {
        return mAlive;
    }

    void close() {
        mAlive = false;
    }

    /**
     * The initial sync: fills the store with the joined and invited rooms and the own profile,
     * then tells the listeners.
     */
    void onInitialSync(List<HomeServer.RoomSync> rooms, String displayName, String avatarUrl) {
        mMyUser.displayname = displayName;
        mMyUser.setAvatarUrl(avatarUrl);
        for (HomeServer.RoomSync sync : rooms) {
            getRoom(sync.roomId, true).onSync(sync, true);
        }
        mInitialSyncComplete = true;
        for (IMXEventListener listener : mListeners) {
            listener.onInitialSyncComplete();
        }
    }

    void onRoomSync(HomeServer.RoomSync sync) {
        getRoom(sync.roomId, true).onSync(sync, false);
    }

    public void onLiveEvent(Event event, RoomState roomState) {
        for (IMXEventListener listener : mListeners) {
            listener.onLiveEvent(event, roomState);
        }
    }

    public void onLeaveRoom(String roomId) {
        mStore.deleteRoom(roomId);
        for (IMXEventListener listener : mListeners) {
            listener.onLeaveRoom(roomId);
        }
    }
}
