/*
 * Stand-in for the Matrix Android SDK's EventDisplay: the text shown for an event. Messages give
 * their body; name, topic and membership events a sentence naming who did what. Null means the
 * event has no text to show.
 */
package org.matrix.androidsdk.util;

import android.content.Context;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.Event;

public class EventDisplay {
    private final Event mEvent;
    private final RoomState mRoomState;

    /**
     * The context is unused; the SDK's EventDisplay reads its localized sentences from it, while
     * this stub writes fixed English.
     */
    public EventDisplay(Context context, Event event, RoomState roomState) {
        mEvent = event;
        mRoomState = roomState;
    }

    public CharSequence getTextualDisplay() {
        JsonObject content = mEvent.getContentAsJsonObject();
        String sender = name(mEvent.getSender());
        switch (mEvent.type) {
            case Event.EVENT_TYPE_MESSAGE:
                return string(content, "body");
            case Event.EVENT_TYPE_STATE_ROOM_NAME: {
                String name = string(content, "name");
                return (name == null || name.isEmpty()) ? sender + " removed the room name"
                        : sender + " changed the room name to " + name;
            }
            case Event.EVENT_TYPE_STATE_ROOM_TOPIC: {
                String topic = string(content, "topic");
                return (topic == null || topic.isEmpty()) ? sender + " removed the topic"
                        : sender + " changed the topic to: " + topic;
            }
            case Event.EVENT_TYPE_STATE_ROOM_MEMBER: {
                String target = string(content, "displayname");
                if (target == null) {
                    target = name(mEvent.stateKey);
                }
                String membership = string(content, "membership");
                if ("join".equals(membership)) {
                    return target + " joined";
                } else if ("invite".equals(membership)) {
                    return sender + " invited " + target;
                } else if ("leave".equals(membership)) {
                    return mEvent.stateKey.equals(mEvent.getSender()) ? target + " left" : sender + " removed " + target;
                }
                return null;
            }
            default:
                // Other types, calls among them, give null here, though the SDK's EventDisplay
                // describes several.
                return null;
        }
    }

    private String name(String userId) {
        return mRoomState != null ? mRoomState.getMemberName(userId) : userId;
    }

    private static String string(JsonObject content, String key) {
        return (content.has(key) && !content.get(key).isJsonNull()) ? content.get(key).getAsString() : null;
    }
}
