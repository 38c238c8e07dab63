/*
 * Stand-in for the Matrix Android SDK's ContentManager: uploads content to the homeserver's media
 * store and maps mxc:// URIs to the homeserver's HTTP download URLs.
 */
package org.matrix.androidsdk.util;

import android.net.Uri;

import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.HomeserverConnectionConfig;
import org.matrix.androidsdk.rest.model.ContentResponse;
import org.matrix.androidsdk.rest.model.MatrixError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ContentManager {
    private static final String MXC_PREFIX = "mxc://";
    private static final String MEDIA_PATH = "/_matrix/media/r0/";

    /**
     * The homeserver of the last session set up; identicons come from there.
     */
    private static volatile String sHomeserverUrl;

    public interface UploadCallback {
        void onUploadStart(String uploadId);

        void onUploadProgress(String uploadId, int percentageProgress);

        void onUploadComplete(String uploadId, ContentResponse uploadResponse, int serverResponseCode, String serverErrorMessage);
    }

    private final HomeserverConnectionConfig mHsConfig;

    public ContentManager(HomeserverConnectionConfig hsConfig) {
        mHsConfig = hsConfig;
        sHomeserverUrl = baseUrl(hsConfig.getHomeserverUrl());
    }

    /**
     * "mxc://server/id" becomes "<homeserver>/_matrix/media/r0/download/server/id"; any other URL is
     * returned unchanged.
     */
    public String getDownloadableUrl(String url) {
        if (url == null || !url.startsWith(MXC_PREFIX)) {
            return url;
        }
        return baseUrl(mHsConfig.getHomeserverUrl()) + MEDIA_PATH + "download/" + url.substring(MXC_PREFIX.length());
    }

    public static String getIdenticonURL(String userId) {
        String base = sHomeserverUrl;
        return (base == null || userId == null) ? null : base + MEDIA_PATH + "identicon/" + Uri.encode(userId);
    }

    /**
     * Reads the stream on the calling thread and stores the content on the homeserver. The
     * callbacks follow on the main thread: start, progress from 0 to 100, then completion with the
     * mxc:// URI, or with a null response when there is nothing to read or the read fails.
     */
    public void uploadContent(InputStream contentStream, String filename, String mimeType, String uploadId, final UploadCallback callback) {
        final String id = uploadId != null ? uploadId : UUID.randomUUID().toString();
        HomeServer.post(() -> callback.onUploadStart(id));
        if (contentStream == null) {
            complete(callback, id, null, 400, "No content to upload");
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            long total = contentStream.available();
            progress(callback, id, 0);
            int lastPercent = 0;
            byte[] buffer = new byte[8192];
            int length;
            while ((length = contentStream.read(buffer)) != -1) {
                data.write(buffer, 0, length);
                int percent = total > 0 ? (int) Math.min(99, data.size() * 100L / total) : 0;
                if (percent > lastPercent) {
                    lastPercent = percent;
                    progress(callback, id, percent);
                }
            }
            contentStream.close();
        } catch (IOException e) {
            complete(callback, id, null, 500, e.getLocalizedMessage());
            return;
        }
        try {
            ContentResponse response = new ContentResponse();
            response.contentUri = HomeServer.getInstance().upload(mHsConfig.getCredentials().accessToken, data.toByteArray(), mimeType);
            progress(callback, id, 100);
            complete(callback, id, response, 200, null);
        } catch (MatrixError e) {
            complete(callback, id, null, 401, e.error);
        }
    }

    private static void progress(final UploadCallback callback, final String id, final int percent) {
        HomeServer.post(() -> callback.onUploadProgress(id, percent));
    }

    private static void complete(final UploadCallback callback, final String id, final ContentResponse response, final int code, final String message) {
        HomeServer.post(() -> callback.onUploadComplete(id, response, code, message));
    }

    private static String baseUrl(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
