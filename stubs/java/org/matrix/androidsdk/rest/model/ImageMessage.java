/*
 * Stand-in for the Matrix Android SDK's ImageMessage: an m.image message with its (mxc:// or, while
 * not yet uploaded, file://) URL, an optional thumbnail and the image info.
 */
package org.matrix.androidsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import org.matrix.androidsdk.util.JsonUtils;

public class ImageMessage extends Message {
    public String url;
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;
    public ImageInfo info;

    public ImageMessage() {
        msgtype = MSGTYPE_IMAGE;
    }

    /**
     * Blank URLs count as absent and the others lose surrounding spaces.
     */
    public void checkMediaUrls() {
        url = (url == null || url.trim().isEmpty()) ? null : url.trim();
        thumbnailUrl = (thumbnailUrl == null || thumbnailUrl.trim().isEmpty()) ? null : thumbnailUrl.trim();
    }

    public int getRotation() {
        return (info != null && info.orientation != null) ? info.orientation : 0;
    }

    public boolean isLocalContent() {
        return url != null && url.startsWith("file://");
    }

    public ImageMessage deepCopy() {
        return JsonUtils.toImageMessage(JsonUtils.toJson(this));
    }

    public String getMimeType() {
        return info != null ? info.mimetype : null;
    }
}
