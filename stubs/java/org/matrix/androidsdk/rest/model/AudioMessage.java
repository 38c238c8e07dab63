/*
 * Stand-in for the Matrix Android SDK's AudioMessage: an m.audio message (a file message).
 */
package org.matrix.androidsdk.rest.model;

public class AudioMessage extends FileMessage {
    public AudioMessage() {
        msgtype = MSGTYPE_AUDIO;
    }

    @Override
    public AudioMessage deepCopy() {
        return (AudioMessage) super.deepCopy();
    }
}
