/*
 * Stand-in for the Matrix homeserver that the Matrix Android SDK talks to, run in-process: accounts
 * and access tokens, profiles, presence lists, rooms with their state, timeline and read receipts,
 * the sync of events to every member's session, and the media store (served over
 * HTTP by the backend stand-in). Requests run at once under the server's lock; their replies and
 * the sync reach the clients later, on the main thread, replies first.
 */
package org.matrix.androidsdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.Credentials;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.MatrixError;
import org.matrix.androidsdk.rest.model.RoomMember;
import org.matrix.androidsdk.rest.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public class HomeServer {
    private static final String SERVER_NAME = "matrix.messenger.example";
    /**
     * How many of a room's latest events a sync hands to a client that gets the room.
     */
    private static final int SYNC_TIMELINE_LIMIT = 20;

    private static final HomeServer sInstance = new HomeServer();

    public static class Media {
        public final byte[] data;
        public final String mimeType;

        Media(byte[] data, String mimeType) {
            this.data = data;
            this.mimeType = mimeType;
        }
    }

    /**
     * What a sync brings a client for one room: a state snapshot (when the client gets the room:
     * initial sync, invite, join) or null, the events, and the unread count for a snapshot.
     */
    public static final class RoomSync {
        public final String roomId;
        public final RoomState state;
        public final List<Event> events;
        public final int unread;

        RoomSync(String roomId, RoomState state, List<Event> events, int unread) {
            this.roomId = roomId;
            this.state = state;
            this.events = events;
            this.unread = unread;
        }
    }

    private static class Account {
        final String password;
        String displayName;
        String avatarUrl;
        long lastActive;
        final Set<String> presenceList = new LinkedHashSet<>();

        Account(String password) {
            this.password = password;
        }
    }

    private static class ServerRoom {
        final String id;
        final RoomState state = new RoomState();
        final List<Event> timeline = new ArrayList<>();
        /**
         * User id to the timeline index of the last event they read.
         */
        final Map<String, Integer> receipts = new HashMap<>();

        ServerRoom(String id) {
            this.id = id;
        }
    }

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, ServerRoom> mRooms = new LinkedHashMap<>();
    private final Map<String, Media> mMedia = new HashMap<>();
    /**
     * The sessions whose event stream runs, with the token they started it with.
     */
    private final Map<MXSession, String> mStreams = new LinkedHashMap<>();
    /**
     * Sync deliveries made by the running request, posted after its reply.
     */
    private final List<Runnable> mPendingSync = new ArrayList<>();

    public static HomeServer getInstance() {
        return sInstance;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Forgets all accounts, rooms, presence and media.
     */
    public synchronized void reset() {
        mAccounts.clear();
        mTokens.clear();
        mRooms.clear();
        mMedia.clear();
        mStreams.clear();
        mPendingSync.clear();
    }

    public <T> void request(ApiCallback<T> callback, Supplier<T> request) {
        request(callback, request, result -> result);
    }

    public void call(ApiCallback<Void> callback, Runnable request) {
        request(callback, () -> {
            request.run();
            return null;
        });
    }

    /**
     * Runs the request now; it fails by throwing a MatrixError. On the main thread, onReply then
     * turns its result into the callback's (doing the client's part of the work), and the callback
     * runs. The sync deliveries the request caused are posted after the reply.
     */
    public synchronized <R, T> void request(final ApiCallback<T> callback, Supplier<R> request, final Function<R, T> onReply) {
        R result = null;
        RuntimeException failure = null;
        try {
            result = request.get();
        } catch (RuntimeException e) {
            failure = e;
        }
        final R reply = result;
        final RuntimeException error = failure;
        post(() -> {
            if (error instanceof MatrixError) {
                callback.onMatrixError((MatrixError) error);
            } else if (error != null) {
                callback.onUnexpectedError(error);
            } else {
                callback.onSuccess(onReply.apply(reply));
            }
        });
        for (Runnable delivery : mPendingSync) {
            post(delivery);
        }
        mPendingSync.clear();
    }

    /**
     * Makes the account "@user:matrix.messenger.example".
     */
    public synchronized Credentials register(String user, String password) {
        if (user == null || !user.matches("[a-z0-9._=\\-/]+")) {
            throw new MatrixError("M_INVALID_USERNAME", "User ID can only contain characters a-z, 0-9, or '=_-./'");
        }
        String userId = "@" + user + ":" + SERVER_NAME;
        if (mAccounts.containsKey(userId)) {
            throw new MatrixError("M_USER_IN_USE", "User ID already taken.");
        }
        mAccounts.put(userId, new Account(password));
        return newToken(userId);
    }

    public synchronized Credentials login(String user, String password) {
        String userId = "@" + user + ":" + SERVER_NAME;
        Account account = mAccounts.get(userId);
        if (account == null || !account.password.equals(password)) {
            throw new MatrixError("M_FORBIDDEN", "Invalid username or password");
        }
        return newToken(userId);
    }

    /**
     * The token becomes invalid and the sessions using it get no more events.
     */
    public synchronized void logout(String token) {
        mTokens.remove(token);
        mStreams.values().removeAll(Collections.singleton(token));
    }

    private Credentials newToken(String userId) {
        Credentials credentials = new Credentials();
        credentials.userId = userId;
        credentials.accessToken = UUID.randomUUID().toString();
        mTokens.put(credentials.accessToken, userId);
        mAccounts.get(userId).lastActive = System.currentTimeMillis();
        return credentials;
    }

    /**
     * The user of the token; using it counts as activity.
     */
    private String user(String token) {
        String userId = mTokens.get(token);
        if (userId == null) {
            throw new MatrixError("M_UNKNOWN_TOKEN", "Unrecognised access token.");
        }
        mAccounts.get(userId).lastActive = System.currentTimeMillis();
        return userId;
    }

    private Account account(String userId) {
        Account account = mAccounts.get(userId);
        if (account == null) {
            throw new MatrixError("M_NOT_FOUND", "Unknown user " + userId);
        }
        return account;
    }

    public synchronized String getDisplayName(String userId) {
        return account(userId).displayName;
    }

    public synchronized String getAvatarUrl(String userId) {
        return account(userId).avatarUrl;
    }

    public synchronized void setDisplayName(String token, String displayName) {
        mAccounts.get(user(token)).displayName = displayName;
    }

    public synchronized void setAvatarUrl(String token, String avatarUrl) {
        mAccounts.get(user(token)).avatarUrl = avatarUrl;
    }

    public synchronized void modifyPresenceList(String token, List<String> usersToAdd, List<String> usersToRemove) {
        Set<String> presenceList = mAccounts.get(user(token)).presenceList;
        if (usersToAdd != null) {
            presenceList.addAll(usersToAdd);
        }
        if (usersToRemove != null) {
            presenceList.removeAll(usersToRemove);
        }
    }

    /**
     * The users of the presence list; lastActiveAgo and the profile are set for registered ones.
     */
    public synchronized List<User> getPresenceList(String token) {
        List<User> users = new ArrayList<>();
        for (String userId : mAccounts.get(user(token)).presenceList) {
            User user = new User();
            user.user_id = userId;
            Account account = mAccounts.get(userId);
            if (account != null) {
                user.displayname = account.displayName;
                user.setAvatarUrl(account.avatarUrl);
                user.lastActiveAgo = System.currentTimeMillis() - account.lastActive;
            }
            users.add(user);
        }
        return users;
    }

    /**
     * A "public" room can be joined by anyone; any other visibility makes it invite only.
     */
    public synchronized String createRoom(String token, String name, String topic, String visibility) {
        String me = user(token);
        ServerRoom room = new ServerRoom("!" + newId() + ":" + SERVER_NAME);
        mRooms.put(room.id, room);
        addEvent(room, me, "m.room.create", "", content("creator", me));
        addMember(room, me, me, "join");
        addEvent(room, me, "m.room.join_rules", "", content("join_rule", "public".equals(visibility) ? "public" : "invite"));
        if (name != null) {
            addEvent(room, me, Event.EVENT_TYPE_STATE_ROOM_NAME, "", content("name", name));
        }
        if (topic != null) {
            addEvent(room, me, Event.EVENT_TYPE_STATE_ROOM_TOPIC, "", content("topic", topic));
        }
        return room.id;
    }

    /**
     * All or none: every user must be registered and not already in the room.
     */
    public synchronized void invite(String token, String roomId, List<String> userIds) {
        String me = user(token);
        ServerRoom room = joinedRoom(roomId, me);
        for (String userId : userIds) {
            account(userId);
            if ("join".equals(membership(room, userId))) {
                throw new MatrixError("M_FORBIDDEN", userId + " is already in the room.");
            }
        }
        for (String userId : userIds) {
            if (!"invite".equals(membership(room, userId))) {
                addMember(room, me, userId, "invite");
            }
        }
    }

    public synchronized void join(String token, String roomId) {
        String me = user(token);
        ServerRoom room = room(roomId);
        String membership = membership(room, me);
        if ("join".equals(membership)) {
            return;
        }
        if (!"invite".equals(membership) && !"public".equals(room.state.join_rule)) {
            throw new MatrixError("M_FORBIDDEN", "You are not invited to this room.");
        }
        addMember(room, me, me, "join");
    }

    /**
     * Leaves a joined room or rejects an invite.
     */
    public synchronized void leave(String token, String roomId) {
        String me = user(token);
        ServerRoom room = room(roomId);
        String membership = membership(room, me);
        if (!"join".equals(membership) && !"invite".equals(membership)) {
            throw new MatrixError("M_FORBIDDEN", "User " + me + " not in room " + roomId);
        }
        addMember(room, me, me, "leave");
    }

    /**
     * Sends a message (stateKey null) or state event into a room the user has joined; returns the
     * event id.
     */
    public synchronized String sendEvent(String token, String roomId, String type, String stateKey, JsonElement content) {
        String me = user(token);
        ServerRoom room = joinedRoom(roomId, me);
        if (Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(type)) {
            throw new MatrixError("M_FORBIDDEN", "Membership changes go through invite, join and leave.");
        }
        return addEvent(room, me, type, stateKey, content.deepCopy()).eventId;
    }

    public synchronized void sendReceipt(String token, String roomId) {
        String me = user(token);
        ServerRoom room = joinedRoom(roomId, me);
        room.receipts.put(me, room.timeline.size() - 1);
    }

    /**
     * Up to limit events before the given one (or before the live end when it is null), newest
     * first.
     */
    public synchronized List<Event> messages(String token, String roomId, String fromEventId, int limit) {
        String me = user(token);
        ServerRoom room = joinedRoom(roomId, me);
        int end = fromEventId != null ? index(room, fromEventId) : room.timeline.size();
        List<Event> events = new ArrayList<>();
        for (int i = end - 1; i >= 0 && events.size() < limit; i--) {
            events.add(room.timeline.get(i).deepCopy());
        }
        return events;
    }

    public synchronized String upload(String token, byte[] data, String mimeType) {
        user(token);
        String mediaId = newId();
        mMedia.put(mediaId, new Media(data, mimeType));
        return "mxc://" + SERVER_NAME + "/" + mediaId;
    }

    public synchronized Media getMedia(String mediaId) {
        return mMedia.get(mediaId);
    }

    /**
     * Queues the session's initial sync (its joined and invited rooms and its profile) and sends it
     * every later event of its rooms.
     */
    public synchronized void startSync(final MXSession session) {
        String token = session.getCredentials().accessToken;
        String me = user(token);
        final List<RoomSync> rooms = new ArrayList<>();
        for (ServerRoom room : mRooms.values()) {
            String membership = membership(room, me);
            if ("join".equals(membership)) {
                rooms.add(snapshot(room, me));
            } else if ("invite".equals(membership)) {
                rooms.add(new RoomSync(room.id, room.state.deepCopy(), new ArrayList<>(), 0));
            }
        }
        final Account account = mAccounts.get(me);
        final String displayName = account.displayName;
        final String avatarUrl = account.avatarUrl;
        mStreams.put(session, token);
        mPendingSync.add(() -> {
            if (session.isAlive()) {
                session.getDataHandler().onInitialSync(rooms, displayName, avatarUrl);
            }
        });
    }

    /**
     * The network to the clients drops for a moment: each running event stream reports a network
     * error to its session, then goes on once the network is back, as a client's sync retries.
     */
    public synchronized void dropConnections() {
        for (MXSession session : mStreams.keySet()) {
            post(() -> session.onStreamNetworkError(new IOException("connection to the homeserver lost")));
        }
    }

    /**
     * What a client gets of a room it has joined: the state, the latest events and its unread count.
     */
    private RoomSync snapshot(ServerRoom room, String userId) {
        List<Event> events = new ArrayList<>();
        for (int i = Math.max(0, room.timeline.size() - SYNC_TIMELINE_LIMIT); i < room.timeline.size(); i++) {
            events.add(room.timeline.get(i).deepCopy());
        }
        Integer read = room.receipts.get(userId);
        int unread = 0;
        for (int i = read != null ? read + 1 : 0; i < room.timeline.size(); i++) {
            Event event = room.timeline.get(i);
            if (Event.EVENT_TYPE_MESSAGE.equals(event.type) && !userId.equals(event.sender)) {
                unread++;
            }
        }
        return new RoomSync(room.id, room.state.deepCopy(), events, unread);
    }

    /**
     * Sends the event to the sessions of the joined members and of the member event's target. An
     * invited user gets the room's state with it; a user who joins gets the room as a snapshot.
     */
    private void distribute(ServerRoom room, Event event) {
        String target = Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type) ? event.stateKey : null;
        String targetMembership = target != null ? membership(room, target) : null;
        for (Map.Entry<MXSession, String> stream : mStreams.entrySet()) {
            final MXSession session = stream.getKey();
            String userId = mTokens.get(stream.getValue());
            final RoomSync sync;
            if (userId == null) {
                continue;
            } else if (userId.equals(target) && "invite".equals(targetMembership)) {
                sync = new RoomSync(room.id, room.state.deepCopy(), Collections.singletonList(event.deepCopy()), 0);
            } else if (userId.equals(target) && "join".equals(targetMembership)) {
                sync = snapshot(room, userId);
            } else if (userId.equals(target) || "join".equals(membership(room, userId))) {
                sync = new RoomSync(room.id, null, Collections.singletonList(event.deepCopy()), 0);
            } else {
                continue;
            }
            mPendingSync.add(() -> {
                if (session.isAlive()) {
                    session.getDataHandler().onRoomSync(sync);
                }
            });
        }
    }

    private Event addEvent(ServerRoom room, String sender, String type, String stateKey, JsonElement content) {
        Event event = new Event();
        event.type = type;
        event.content = content;
        event.sender = sender;
        event.roomId = room.id;
        event.stateKey = stateKey;
        event.eventId = "$" + newId() + ":" + SERVER_NAME;
        event.originServerTs = System.currentTimeMillis();
        room.timeline.add(event);
        if (stateKey != null) {
            room.state.applyEvent(event);
        }
        distribute(room, event);
        return event;
    }

    private void addMember(ServerRoom room, String sender, String target, String membership) {
        Account account = mAccounts.get(target);
        JsonObject content = content("membership", membership);
        if (account.displayName != null) {
            content.addProperty("displayname", account.displayName);
        }
        if (account.avatarUrl != null) {
            content.addProperty("avatar_url", account.avatarUrl);
        }
        addEvent(room, sender, Event.EVENT_TYPE_STATE_ROOM_MEMBER, target, content);
    }

    private ServerRoom room(String roomId) {
        ServerRoom room = mRooms.get(roomId);
        if (room == null) {
            throw new MatrixError("M_NOT_FOUND", "Unknown room " + roomId);
        }
        return room;
    }

    private ServerRoom joinedRoom(String roomId, String userId) {
        ServerRoom room = room(roomId);
        if (!"join".equals(membership(room, userId))) {
            throw new MatrixError("M_FORBIDDEN", "User " + userId + " not in room " + roomId);
        }
        return room;
    }

    private static int index(ServerRoom room, String eventId) {
        for (int i = 0; i < room.timeline.size(); i++) {
            if (room.timeline.get(i).eventId.equals(eventId)) {
                return i;
            }
        }
        throw new MatrixError("M_NOT_FOUND", "Unknown event " + eventId);
    }

    private static String membership(ServerRoom room, String userId) {
        RoomMember member = room.state.getMember(userId);
        return member != null ? member.membership : null;
    }

    private static JsonObject content(String key, String value) {
        JsonObject content = new JsonObject();
        content.addProperty(key, value);
        return content;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 18);
    }
}
