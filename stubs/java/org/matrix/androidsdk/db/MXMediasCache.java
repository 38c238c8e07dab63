/*
 * Stand-in for the Matrix Android SDK's MXMediasCache: local copies of media files in the app's
 * cache directory, handed out as file:// URLs. Copies of uploaded files are also kept under a
 * name made from their mxc:// URI.
 */
package org.matrix.androidsdk.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MXMediasCache {
    private final File mDirectory;

    public MXMediasCache(Context context) {
        mDirectory = new File(context.getCacheDir(), "medias");
    }

    /**
     * Copies the stream into a new cache file and closes it. Null when there is no stream or the
     * copy fails.
     */
    public String saveMedia(InputStream stream, String filename, String mimeType) {
        if (stream == null) {
            return null;
        }
        File file = newFile(filename, mimeType);
        try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Saves the bitmap as a JPEG file; null when that fails.
     */
    public String saveBitmap(Bitmap bitmap, String filename) {
        File file = newFile(filename, "image/jpeg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Keeps a copy of the local file as the width x height thumbnail of the mxc:// content.
     */
    public void saveFileMediaForUrl(String mxcUrl, String localUrl, int width, int height, String mimeType) {
        copyToCache(localUrl, cacheName(mxcUrl) + "_" + width + "x" + height + extension(mimeType));
    }

    /**
     * Keeps a copy of the local file as the mxc:// content itself.
     */
    public void saveFileMediaForUrl(String mxcUrl, String localUrl, String mimeType) {
        copyToCache(localUrl, cacheName(mxcUrl) + extension(mimeType));
    }

    private void copyToCache(String localUrl, String name) {
        String path = Uri.parse(localUrl).getPath();
        if (path == null) {
            return;
        }
        mDirectory.mkdirs();
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(new File(mDirectory, name))) {
            copy(in, out);
        } catch (IOException e) {
            // The cache copy is only an optimisation; the content stays on the homeserver.
        }
    }

    private File newFile(String filename, String mimeType) {
        mDirectory.mkdirs();
        String name = UUID.randomUUID().toString();
        return new File(mDirectory, filename != null ? name + "-" + new File(filename).getName() : name + extension(mimeType));
    }

    private static String cacheName(String mxcUrl) {
        return mxcUrl.replaceFirst("^mxc://", "").replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String extension(String mimeType) {
        String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        return extension != null ? "." + extension : "";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
