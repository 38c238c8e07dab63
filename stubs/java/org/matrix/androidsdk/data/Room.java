/*
 * Stand-in for the Matrix Android SDK's Room: a client's view of a room (state, live timeline,
 * listeners) and the room requests it sends to the homeserver. The homeserver's sync
 * keeps it up to date; every callback runs on the main thread.
 */
package org.matrix.androidsdk.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.data.store.IMXStore;
import org.matrix.androidsdk.listeners.IMXEventListener;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.callback.SimpleApiCallback;
import org.matrix.androidsdk.rest.model.AudioMessage;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.FileInfo;
import org.matrix.androidsdk.rest.model.FileMessage;
import org.matrix.androidsdk.rest.model.ImageInfo;
import org.matrix.androidsdk.rest.model.ImageMessage;
import org.matrix.androidsdk.rest.model.MatrixError;
import org.matrix.androidsdk.rest.model.RoomMember;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Room {
    private final MXDataHandler mDataHandler;
    private final String mRoomId;
    private final EventTimeline mLiveTimeline = new EventTimeline(this);
    private final List<IMXEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile RoomState mState = new RoomState();

    public Room(MXDataHandler dataHandler, String roomId) {
        mDataHandler = dataHandler;
        mRoomId = roomId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getName(String myUserId) {
        return mState.getDisplayName(myUserId);
    }

    public String getTopic() {
        return mState.topic;
    }

    public RoomState getState() {
        return mState;
    }

    public RoomMember getMember(String userId) {
        return mState.getMember(userId);
    }

    public Collection<RoomMember> getMembers() {
        return mState.getMembers();
    }

    /**
     * Nobody here sends typing notices, so nobody is typing.
     */
    public ArrayList<String> getTypingUsers() {
        return new ArrayList<>();
    }

    public EventTimeline getLiveTimeLine() {
        return mLiveTimeline;
    }

    /**
     * The listener gets this room's callbacks only.
     */
    public void addEventListener(IMXEventListener listener) {
        mListeners.add(listener);
    }

    public void removeEventListener(IMXEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls are one to one: the room needs exactly two joined members.
     */
    public boolean canPerformCall() {
        int joined = 0;
        for (RoomMember member : getMembers()) {
            if ("join".equals(member.membership)) {
                joined++;
            }
        }
        return joined == 2;
    }

    /**
     * Marks everything in the room as read, here and on the homeserver. The callback may be null.
     */
    public void sendReadReceipt(ApiCallback<Void> callback) {
        RoomSummary summary = mDataHandler.getStore().getSummary(mRoomId);
        if (summary != null) {
            summary.setUnreadEventsCount(0);
        }
        HomeServer server = HomeServer.getInstance();
        server.call(callback != null ? callback : new SimpleApiCallback<Void>(null), () -> server.sendReceipt(token(), mRoomId));
    }

    public void join(ApiCallback<Void> callback) {
        HomeServer server = HomeServer.getInstance();
        server.call(callback, () -> server.join(token(), mRoomId));
    }

    public void leave(ApiCallback<Void> callback) {
        HomeServer server = HomeServer.getInstance();
        server.call(callback, () -> server.leave(token(), mRoomId));
    }

    public void updateName(String name, ApiCallback<Void> callback) {
        JsonObject content = new JsonObject();
        content.addProperty("name", name);
        HomeServer server = HomeServer.getInstance();
        server.call(callback, () -> server.sendEvent(token(), mRoomId, Event.EVENT_TYPE_STATE_ROOM_NAME, "", content));
    }

    public void invite(String userId, ApiCallback<Void> callback) {
        invite(Collections.singletonList(userId), callback);
    }

    /**
     * All or none: an unknown user or a user already in the room fails the whole request.
     */
    public void invite(List<String> userIds, ApiCallback<Void> callback) {
        HomeServer server = HomeServer.getInstance();
        server.call(callback, () -> server.invite(token(), mRoomId, userIds));
    }

    /**
     * Keeps a local echo in the store, where getEvent finds it under its temporary id.
     */
    public void storeOutgoingEvent(Event event) {
        event.roomId = mRoomId;
        mDataHandler.getStore().storeLiveRoomEvent(event);
    }

    /**
     * On success the event takes the server's id in place, becomes SENT and is stored under that id
     * before the callback runs. On failure it becomes UNDELIVERABLE with the cause set first.
     */
    public void sendEvent(final Event event, ApiCallback<Void> callback) {
        event.mSentState = Event.SentState.SENDING;
        final HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> {
            try {
                return server.sendEvent(token(), mRoomId, event.type, null, event.content);
            } catch (RuntimeException e) {
                event.mSentState = Event.SentState.UNDELIVERABLE;
                if (e instanceof MatrixError) {
                    event.unsentMatrixError = (MatrixError) e;
                } else {
                    event.unsentException = e;
                }
                throw e;
            }
        }, eventId -> {
            IMXStore store = mDataHandler.getStore();
            store.deleteEvent(event);
            event.eventId = eventId;
            event.mSentState = Event.SentState.SENT;
            store.storeLiveRoomEvent(event);
            return null;
        });
    }

    /**
     * Fills size, dimensions, EXIF rotation and MIME type of the image.
     */
    public static void fillImageInfo(Context context, ImageMessage message, Uri imageUri, String mimeType) throws FileNotFoundException {
        ImageInfo info = new ImageInfo();
        info.mimetype = mimeType;
        info.size = size(imageUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        try {
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            // The bounds stay unknown.
        }
        if (options.outWidth > 0 && options.outHeight > 0) {
            info.w = options.outWidth;
            info.h = options.outHeight;
        }
        if ("file".equals(imageUri.getScheme())) {
            try {
                int orientation = new ExifInterface(imageUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                info.orientation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (IOException e) {
                // No EXIF data to read.
            }
        }
        message.info = info;
    }

    public static void fillFileInfo(Context context, FileMessage message, Uri fileUri, String mimeType) {
        FileInfo info = new FileInfo();
        info.mimetype = mimeType;
        info.size = size(fileUri);
        message.info = info;
    }

    public static void fillAudioInfo(Context context, AudioMessage message, Uri fileUri, String mimeType) {
        fillFileInfo(context, message, fileUri, mimeType);
    }

    private static Long size(Uri uri) {
        return "file".equals(uri.getScheme()) ? new File(uri.getPath()).length() : null;
    }

    String token() {
        return mDataHandler.getCredentials().accessToken;
    }

    /**
     * Applies what the homeserver's sync brings for this room. A state snapshot (initial sync,
     * invite or join) replaces the room state and the unread count and ends with
     * onRoomInitialSyncComplete. Events of the initial sync are stored only; later ones are live.
     */
    public void onSync(HomeServer.RoomSync sync, boolean initial) {
        if (sync.state != null) {
            mState = sync.state;
        }
        for (Event event : sync.events) {
            if (sync.state != null && !initial && mDataHandler.getStore().getEvent(event.eventId, mRoomId) != null) {
                // A join brings the room's latest events again; those already here are not new.
                continue;
            }
            if (initial) {
                mDataHandler.getStore().storeLiveRoomEvent(event);
                RoomSummary summary = mDataHandler.getStore().getSummary(mRoomId);
                if (summary != null) {
                    summary.setLatestEvent(event);
                }
            } else {
                onLiveEvent(event);
            }
        }
        if (sync.state != null) {
            RoomSummary summary = mDataHandler.getStore().getSummary(mRoomId);
            if (summary != null) {
                summary.setUnreadEventsCount(sync.unread);
            }
            for (IMXEventListener listener : mListeners) {
                listener.onRoomInitialSyncComplete(mRoomId);
            }
        }
    }

    private void onLiveEvent(Event event) {
        String myUserId = mDataHandler.getCredentials().userId;
        IMXStore store = mDataHandler.getStore();
        if (event.stateKey != null) {
            mState.applyEvent(event);
        }
        store.storeLiveRoomEvent(event);
        RoomSummary summary = store.getSummary(mRoomId);
        if (summary != null) {
            summary.setLatestEvent(event);
            summary.setLatestRoomState(mState);
            if (Event.EVENT_TYPE_MESSAGE.equals(event.type) && !myUserId.equals(event.getSender())) {
                summary.setUnreadEventsCount(summary.getUnreadEventsCount() + 1);
                // A message naming the user (by id or display name) highlights the room.
                JsonElement body = event.getContentAsJsonObject().get("body");
                String text = (body != null && body.isJsonPrimitive()) ? body.getAsString() : "";
                String myName = mDataHandler.getMyUser().displayname;
                if (text.contains(myUserId) || (myName != null && !myName.isEmpty() && text.contains(myName))) {
                    summary.setHighlighted(true);
                }
            }
        }

        for (IMXEventListener listener : mListeners) {
            listener.onLiveEvent(event, mState);
        }
        mLiveTimeline.onLiveEvent(event, mState);
        mDataHandler.onLiveEvent(event, mState);

        RoomMember me = Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(event.type) && myUserId.equals(event.stateKey) ? mState.getMember(myUserId) : null;
        if (me != null && "leave".equals(me.membership)) {
            for (IMXEventListener listener : mListeners) {
                listener.onLeaveRoom(mRoomId);
            }
            mDataHandler.onLeaveRoom(mRoomId);
        }
    }
}
