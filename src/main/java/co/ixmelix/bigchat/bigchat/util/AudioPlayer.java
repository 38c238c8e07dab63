package co.ixmelix.bigchat.bigchat.util;

import android.content.Context;

import java.io.File;

/**
 * Holds the app's audio folder: recordings are written there and downloaded clips cached there.
 */
public class AudioPlayer {
    /**
     * The folder's path ending with a separator, so a file name can be appended directly.
     */
    public String path;

    public AudioPlayer(Context context) {
        // App-private, so no storage permission is needed. MediaRecorder needs the folder to exist.
        File dir = new File(context.getFilesDir(), "audio");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        path = dir.getAbsolutePath() + File.separator;
    }
}
