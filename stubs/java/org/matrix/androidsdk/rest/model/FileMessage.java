/*
 * Stand-in for the Matrix Android SDK's FileMessage: an m.file message with its URL and file info.
 */
package org.matrix.androidsdk.rest.model;

import org.matrix.androidsdk.util.JsonUtils;

public class FileMessage extends Message {
    public String url;
    public FileInfo info;

    public FileMessage() {
        msgtype = "m.file";
    }

    /**
     * A blank URL counts as absent; others lose surrounding spaces.
     */
    public void checkMediaUrls() {
        url = (url == null || url.trim().isEmpty()) ? null : url.trim();
    }

    /**
     * The copy is parsed back from this message's JSON, so it has the same class (chosen by
     * msgtype) and shares no objects with it.
     */
    public FileMessage deepCopy() {
        return (FileMessage) JsonUtils.toMessage(JsonUtils.toJson(this));
    }

    public String getMimeType() {
        return info != null ? info.mimetype : null;
    }
}
