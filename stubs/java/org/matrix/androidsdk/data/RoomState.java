/*
 * Stand-in for the Matrix Android SDK's RoomState: the state of a room (creator, name, topic, join
 * rule and members) built from its state events. The homeserver keeps one per room and hands each
 * client a copy.
 */
package org.matrix.androidsdk.data;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.RoomMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RoomState {
    public String creator;
    public String name;
    public String topic;
    public String join_rule;
    private final transient Map<String, RoomMember> mMembers = new LinkedHashMap<>();

    public synchronized void applyEvent(Event event) {
        JsonObject content = event.getContentAsJsonObject();
        switch (event.type) {
            case "m.room.create":
                creator = string(content, "creator");
                break;
            case Event.EVENT_TYPE_STATE_ROOM_NAME:
                name = string(content, "name");
                break;
            case Event.EVENT_TYPE_STATE_ROOM_TOPIC:
                topic = string(content, "topic");
                break;
            case "m.room.join_rules":
                join_rule = string(content, "join_rule");
                break;
            case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
                mMembers.put(event.stateKey, new RoomMember(event.stateKey, string(content, "membership"),
                        string(content, "displayname"), string(content, "avatar_url")));
                break;
            default:
                break;
        }
    }

    /**
     * Any membership, including "leave"; null for a user the room never saw.
     */
    public synchronized RoomMember getMember(String userId) {
        return mMembers.get(userId);
    }

    /**
     * The joined and invited members.
     */
    public synchronized Collection<RoomMember> getMembers() {
        List<RoomMember> members = new ArrayList<>();
        for (RoomMember member : mMembers.values()) {
            if ("join".equals(member.membership) || "invite".equals(member.membership)) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * The member's display name, or the user id when there is none.
     */
    public synchronized String getMemberName(String userId) {
        RoomMember member = mMembers.get(userId);
        return (member != null && member.displayname != null && !member.displayname.isEmpty()) ? member.displayname : userId;
    }

    public synchronized RoomState deepCopy() {
        RoomState copy = new RoomState();
        copy.creator = creator;
        copy.name = name;
        copy.topic = topic;
        copy.join_rule = join_rule;
        copy.mMembers.putAll(mMembers);
        return copy;
    }

    /**
     * The room name if set; otherwise the names of the other members, e.g. "Ann", "Ann and Bob",
     * "Ann and 2 others".
     */
    public synchronized String getDisplayName(String myUserId) {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        List<String> others = new ArrayList<>();
        for (RoomMember member : getMembers()) {
            if (!member.getUserId().equals(myUserId)) {
                others.add(getMemberName(member.getUserId()));
            }
        }
        if (others.isEmpty()) {
            return "Empty room";
        } else if (others.size() == 1) {
            return others.get(0);
        } else if (others.size() == 2) {
            return others.get(0) + " and " + others.get(1);
        }
        return others.get(0) + " and " + (others.size() - 1) + " others";
    }

    private static String string(JsonObject content, String key) {
        return (content.has(key) && !content.get(key).isJsonNull()) ? content.get(key).getAsString() : null;
    }
}
