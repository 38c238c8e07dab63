/*
 * Stand-in for the Matrix Android SDK's Event: a room event (message, state, redaction or typing)
 * together with the client's view of it: its sending state and, for a local echo, an age of
 * Long.MAX_VALUE.
 */
package org.matrix.androidsdk.rest.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.util.JsonUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

public class Event {
    public static final String EVENT_TYPE_MESSAGE = "m.room.message";
    public static final String EVENT_TYPE_STATE_ROOM_TOPIC = "m.room.topic";
    public static final String EVENT_TYPE_STATE_ROOM_NAME = "m.room.name";
    public static final String EVENT_TYPE_STATE_ROOM_MEMBER = "m.room.member";
    public static final String EVENT_TYPE_STATE_ROOM_THIRD_PARTY_INVITE = "m.room.third_party_invite";
    public static final String EVENT_TYPE_TYPING = "m.typing";
    public static final String EVENT_TYPE_CALL_INVITE = "m.call.invite";

    public enum SentState {
        UNSENT,
        SENDING,
        WAITING_RETRY,
        SENT,
        UNDELIVERABLE
    }

    public String type;
    public JsonElement content;
    public String eventId;
    public String roomId;
    public String sender;
    /**
     * Set for state events only.
     */
    public String stateKey;
    /**
     * For m.room.redaction: the id of the redacted event.
     */
    public String redacts;
    public long originServerTs;
    public SentState mSentState = SentState.SENT;
    public Exception unsentException;
    public MatrixError unsentMatrixError;
    private long mAge;

    public Event() {
    }

    /**
     * A local echo of a message about to be sent: a temporary id, the current time, and an
     * unknown age until the server's copy arrives.
     */
    public Event(Message message, String userId, String roomId) {
        type = EVENT_TYPE_MESSAGE;
        content = JsonUtils.toJson(message);
        sender = userId;
        this.roomId = roomId;
        eventId = "local-" + UUID.randomUUID();
        originServerTs = System.currentTimeMillis();
        mAge = Long.MAX_VALUE;
        mSentState = SentState.UNSENT;
    }

    public Event deepCopy() {
        Event copy = new Event();
        copy.type = type;
        copy.content = content != null ? content.deepCopy() : null;
        copy.eventId = eventId;
        copy.roomId = roomId;
        copy.sender = sender;
        copy.stateKey = stateKey;
        copy.redacts = redacts;
        copy.originServerTs = originServerTs;
        copy.mSentState = mSentState;
        copy.mAge = mAge;
        return copy;
    }

    public String getRedacts() {
        return redacts;
    }

    public boolean isUndeliverable() {
        return mSentState == SentState.UNDELIVERABLE;
    }

    public boolean isCallEvent() {
        return type != null && type.startsWith("m.call.");
    }

    public long getAge() {
        return mAge;
    }

    public String getSender() {
        return sender;
    }

    public JsonObject getContentAsJsonObject() {
        return (content != null && content.isJsonObject()) ? content.getAsJsonObject() : new JsonObject();
    }

    public long getOriginServerTs() {
        return originServerTs;
    }

    public String formattedOriginServerTs() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(originServerTs));
    }
}
