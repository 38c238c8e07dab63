/*
 * Stand-in for the Matrix Android SDK's Message: the content of an m.room.message event. The
 * subclasses set their own msgtype; JsonUtils picks the class from it when parsing.
 */
package org.matrix.androidsdk.rest.model;

public class Message {
    public static final String MSGTYPE_TEXT = "m.text";
    public static final String MSGTYPE_IMAGE = "m.image";
    public static final String MSGTYPE_AUDIO = "m.audio";
    public static final String MSGTYPE_VIDEO = "m.video";

    public String msgtype;
    public String body;
    public String format;
    public String formatted_body;

    public Message() {
    }
}
