/*
 * Stand-in for the Matrix Android SDK's JsonUtils: converts event contents (Gson trees) to and from
 * the model classes. Messages are parsed into the class registered for their msgtype.
 */
package org.matrix.androidsdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.AudioMessage;
import org.matrix.androidsdk.rest.model.FileMessage;
import org.matrix.androidsdk.rest.model.ImageMessage;
import org.matrix.androidsdk.rest.model.LocationMessage;
import org.matrix.androidsdk.rest.model.Message;
import org.matrix.androidsdk.rest.model.VideoMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonUtils {
    private static final Gson sGson = new Gson();
    private static final Map<String, Class<? extends Message>> sMessageClasses = new ConcurrentHashMap<>();

    static {
        sMessageClasses.put(Message.MSGTYPE_IMAGE, ImageMessage.class);
        sMessageClasses.put(Message.MSGTYPE_AUDIO, AudioMessage.class);
        sMessageClasses.put(Message.MSGTYPE_VIDEO, VideoMessage.class);
        sMessageClasses.put("m.file", FileMessage.class);
        sMessageClasses.put("m.location", LocationMessage.class);
    }

    public static void registerCustomMessageClass(String msgtype, Class<? extends Message> messageClass) {
        sMessageClasses.put(msgtype, messageClass);
    }

    /**
     * Unknown or missing msgtypes give a plain Message.
     */
    public static Message toMessage(JsonElement content) {
        String msgtype = getMessageMsgType(content);
        Class<? extends Message> messageClass = msgtype != null ? sMessageClasses.get(msgtype) : null;
        return sGson.fromJson(content, messageClass != null ? messageClass : Message.class);
    }

    /**
     * The raw msgtype, or null when the content has none.
     */
    public static String getMessageMsgType(JsonElement content) {
        if (content == null || !content.isJsonObject()) {
            return null;
        }
        JsonObject object = content.getAsJsonObject();
        return (object.has("msgtype") && !object.get("msgtype").isJsonNull()) ? object.get("msgtype").getAsString() : null;
    }

    public static ImageMessage toImageMessage(JsonElement content) {
        return sGson.fromJson(content, ImageMessage.class);
    }

    public static AudioMessage toAudioMessage(JsonElement content) {
        return sGson.fromJson(content, AudioMessage.class);
    }

    /**
     * Reads the state fields (name, topic, creator, join_rule) a state event's content carries.
     */
    public static RoomState toRoomState(JsonElement content) {
        return sGson.fromJson(content, RoomState.class);
    }

    /**
     * Serialises the message's runtime class, so subclass fields are kept.
     */
    public static JsonElement toJson(Message message) {
        return sGson.toJsonTree(message);
    }
}
