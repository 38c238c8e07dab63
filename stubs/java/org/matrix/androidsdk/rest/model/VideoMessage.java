/*
 * Stand-in for the Matrix Android SDK's VideoMessage: an m.video message (a file message).
 */
package org.matrix.androidsdk.rest.model;

public class VideoMessage extends FileMessage {
    public VideoMessage() {
        msgtype = MSGTYPE_VIDEO;
    }
}
