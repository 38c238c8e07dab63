/*
 * Full-screen viewer for one Matrix image, with a button that saves it as a JPEG under the public
 * Pictures/BigChat folder. onCreate turns the intent's URL into a downloadable one and wires the
 * buttons, leaving the save button disabled and dimmed. onResume starts the Glide load into the
 * zoomable view; when the image is ready the progress bar hides and imageDownloaded enables
 * saving. A save issues a second Glide load of the same URL as a bitmap, and BitmapFileTranscoder
 * writes it to the chosen file while Glide transcodes it.
 */
package co.ixmelix.bigchat.bigchat;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.ui.TouchImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.file.FileResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.matrix.androidsdk.MXSession;

public class ImageViewerActivity extends BaseActivity {

    private static final String LOG_TAG = "ImageViewer";

    /**
     * Intent extra holding the image URL, which onCreate passes to the content manager.
     */
    public static final String EXTRA_IMAGE_URL = "orig_image_url";
    /**
     * Optional extra. When it is absent, the save picks a numbered name; when present, the name
     * must resolve inside the save folder.
     */
    public static final String EXTRA_IMAGE_FILENAME = "orig_image_filename";

    private TouchImageView mTouchImageView;
    private ProgressBar    mProgressBar;
    private Button         mButtonDownload;

    /**
     * Downloadable form of the extra's URL, used both for the displayed load and for the save.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString(EXTRA_IMAGE_URL);
        String filename = extras.getString(EXTRA_IMAGE_FILENAME);
        // set the matrix content URI
        MXSession session = Matrix.getInstance(this).getDefaultSession();
        // Converted through the default session's content manager.
        mUrl = session.getContentManager().getDownloadableUrl(url);

        mButtonDownload = findViewById(R.id.download);
        assert mButtonDownload != null;
        // Stays disabled until onResume's load completes, so saving is possible only once the
        // image has been shown.
        mButtonDownload.setEnabled(false);
        mButtonDownload.setAlpha(.5f);
        mButtonDownload.setOnClickListener((view) -> {
            try {
                // Get the external storage directory where we will save the image
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                directory = new File(directory, "BigChat");
                // mkdirs is tried only when the folder is missing; if it fails, a toast is shown
                // and nothing is saved.
                if (!directory.exists() && !directory.mkdirs()) {
                    Toast.makeText(getBaseContext(),
                            "Failed to create directory.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    File file;
                    // Initialize the new file name in directory
                    if (filename == null) {
                        // Picks the first unused number counting up from 1. With image-0001.jpg
                        // and image-0002.jpg present, the loop stops at image-0003.jpg; numbers
                        // above 9999 simply get more digits.
                        int i = 0;
                        do {
                            file = new File(directory, String.format(Locale.US, "image-%04d.jpg", ++i));
                        } while (file.exists());
                    } else {
                        file = new File(directory, filename);
                        // A given name such as "../x.jpg" would resolve outside the folder, so it
                        // is refused before anything is written.
                        if (!isInsideDirectory(directory, file)) {
                            Toast.makeText(getBaseContext(),
                                    "Failed to save file.",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    final String fullPath = file.getAbsolutePath();
                    Log.d(LOG_TAG, fullPath);

                    // A separate bitmap request for the same URL. The transcoder writes the file
                    // as its output, a JPEG at quality 90, and onResourceReady reports the result
                    // on screen.
                    Glide.with(this)
                            .load(mUrl)
                            .asBitmap()
                            .transcode(new BitmapFileTranscoder(Bitmap.CompressFormat.JPEG, 90, fullPath), File.class)
                            .into(new SimpleTarget<File>() {
                                @Override
                                public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                                    if (resource == null) {
                                        Toast.makeText(getBaseContext(),
                                                "Failed to save file.",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getBaseContext(),
                                                "Successfully saved: " + fullPath,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                // Any failure while preparing the save, including an IOException from resolving
                // canonical paths, ends in the same failure toast.
                e.printStackTrace();
                Toast.makeText(getBaseContext(),
                        "Failed to save file.",
                        Toast.LENGTH_SHORT).show();
            }
        });

        mProgressBar = findViewById(R.id.progressBar);
        assert mProgressBar != null;

        mTouchImageView = findViewById(R.id.touchImageView);
        assert mTouchImageView != null;

        Button closeButton = findViewById(R.id.close);
        assert closeButton != null;
        closeButton.setOnClickListener((view) -> ImageViewerActivity.this.finish());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Issued in onResume, so the load starts again each time the activity comes back to the
        // foreground. Glide.with(this) ties the request to the activity's lifecycle, and
        // DiskCacheStrategy.ALL caches both the source and the result on disk.
        Glide.with(this)
                .load(mUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(new GlideDrawableImageViewTarget(mTouchImageView) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                    }

                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        // Only the success path hides the progress bar and enables saving; a
                        // failed load leaves the spinner showing and the button disabled.
                        mProgressBar.setVisibility(View.GONE);
                        imageDownloaded();
                    }
                });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added separator stops a
     * sibling such as ".../BigChat2/a.jpg" from matching the prefix ".../BigChat". For example,
     * with the folder at /p/BigChat, "../a.jpg" becomes /p/a.jpg and is refused.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Later load completions, for example after another onResume, leave an already enabled button
     * as it is.
     */
    private void imageDownloaded() {
        if (!mButtonDownload.isEnabled()) {
            mButtonDownload.setAlpha(1);
            mButtonDownload.setEnabled(true);
        }
    }

    /**
     * Glide transcoder that does not convert in memory: it compresses the decoded bitmap into the
     * file at fullPath and hands back that file.
     */
    public static class BitmapFileTranscoder implements ResourceTranscoder<Bitmap, File> {

        private final Bitmap.CompressFormat compressFormat;
        private final int quality;
        private final String fullPath;

        public BitmapFileTranscoder(Bitmap.CompressFormat compressFormat, int quality, String fullPath) {
            this.compressFormat = compressFormat;
            this.quality = quality;
            this.fullPath = fullPath;
        }

        /**
         * Writes with the configured format and quality, recycles the bitmap resource, and returns
         * a FileResource for the path. An IOException is logged and null is returned.
         */
        @Override
        public Resource<File> transcode(Resource<Bitmap> toTranscode) {
            FileResource result = null;
            try {
                // Here we write the file output, but we must also return a Resource for this file Transcoder
                FileOutputStream os = new FileOutputStream(fullPath);
                toTranscode.get().compress(compressFormat, quality, os);
                toTranscode.recycle();
                os.close();
                result = new FileResource(new File(fullPath));
            } catch (IOException e) {
                Log.e(LOG_TAG, "error during output", e);
            }
            return result;
        }

        @Override
        public String getId() {
            // Glide's cache key: a save to another path, format or quality is a result of its own.
            return "co.bigchat.BitmapFileTranscoder" + compressFormat + quality + fullPath;
        }
    }
}
