/*
 * Builds backend file URLs by appending a path to the bigchat_api_url string, which therefore
 * needs a trailing "/". The string is read from the context that BigChatHttpClient.init stores, so
 * init must run first.
 */
package co.ixmelix.bigchat.bigchat.net;

import co.ixmelix.bigchat.bigchat.R;

/**
 * URLs of the files the BigChat backend serves.
 */
public class ApiCallHandler {

    private static String baseUrl() {
        return BigChatHttpClient.getContext().getString(R.string.bigchat_api_url);
    }

    public static String getStickerUrl(String stickerId) {
        return baseUrl() + "stickers/" + stickerId + ".png";
    }

    public static String getChatImageUrl(String imageId, String size) {
        // imageId "abc" with size "small" gives base + "images/abc?size=small"; neither value is
        // URL-encoded.
        return baseUrl() + "images/" + imageId + "?size=" + size;
    }

    public static String getChatImageUrl(String imageId) {
        return baseUrl() + "images/" + imageId;
    }

    public static String getProfileImageUrl(String uid) {
        return baseUrl() + "profiles/" + uid + ".jpg";
    }

    public static String getAudioUrl(String attId) {
        return baseUrl() + "audio/" + attId;
    }
}
