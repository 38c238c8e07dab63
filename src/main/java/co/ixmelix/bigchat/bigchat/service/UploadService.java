/*
 * Runs as a started Android service that uploads a picked file to a Matrix room. startUpload packs
 * the account id, room id, content Uri and optional text into an Intent. Each start is posted to a
 * background HandlerThread, where handleUpload caches the content and picks an image, audio or
 * file message. It then stores a local echo event, uploads the bytes while showing a progress
 * notification and, on success, sends the event with the server content URI. UploadEvent objects
 * posted on the default EventBus report the local event and later its final id, and the service
 * stops itself once no started upload is still pending.
 */
package co.ixmelix.bigchat.bigchat.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import co.ixmelix.bigchat.bigchat.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.db.MXMediasCache;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.AudioMessage;
import org.matrix.androidsdk.rest.model.ContentResponse;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.FileMessage;
import org.matrix.androidsdk.rest.model.ImageMessage;
import org.matrix.androidsdk.rest.model.MatrixError;
import org.matrix.androidsdk.util.ContentManager;
import org.matrix.androidsdk.util.JsonUtils;

/**
 * Works like an IntentService whose work may finish asynchronously: a start counts as done only
 * when its upload calls CompleteNotifier.completed, not when onHandleIntent returns.
 */
public class UploadService extends Service {
    /**
     * Bounding box used by generateThumbnail to scale images down. The same values are passed as
     * the thumbnail size when the thumbnail is saved under the server URI after upload.
     */
    private static final double THUMBNAIL_WIDTH_MAX = 640.0;
    private static final double THUMBNAIL_HEIGHT_MAX = 480.0;
    /**
     * One id shared by every upload's progress notification, so overlapping uploads update and
     * cancel the same notification.
     */
    private static final int NOTIFICATION_ID = 14928;
    private static final String LOG_TAG = "UploadService";

    /**
     * Intent extra keys written by startUpload and read back in onHandleIntent; both sides must
     * use the same keys.
     */
    private static final String EXTRA_MATRIX_ID      = "MATRIX_ID";
    private static final String EXTRA_ROOM_ID        = "ROOM_ID";
    private static final String EXTRA_URI            = "URI";
    private static final String EXTRA_MESSAGE        = "MESSAGE";

    private static final String ACTION_UPLOAD = "UPLOAD";

    /**
     * Entry point for callers. When msg is non-empty it becomes both the message body and the
     * uploaded filename. Otherwise the filename is derived from the Uri and the body becomes a
     * single space.
     */
    public static void startUpload(@NonNull Context context, @NonNull String mxId, @NonNull String roomId, @NonNull Uri uri, @Nullable String msg) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_MATRIX_ID, mxId);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_URI, uri);
        if (msg != null) {
            intent.putExtra(EXTRA_MESSAGE, msg);
        }
        context.startService(intent);
    }

    // Messages
    private static final int MESSAGE_START = 0;
    /**
     * Message kinds are carried in Message.arg2, while arg1 carries the service start id.
     */
    private static final int MESSAGE_COMPLETED = 1;

    /**
     * Runs on the HandlerThread's looper, so mStartIds and mLastStartId are only read and written
     * on that one thread. Completions from network callbacks are re-posted here through
     * messageCompleted rather than touching the set directly.
     */
    private final class ServiceHandler extends Handler {
        /**
         * Start ids whose upload has begun but has not yet reported completion.
         */
        private final Set<Integer> mStartIds = new HashSet<>();
        private int mLastStartId;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg2) {
                case MESSAGE_START:
                    // onHandleIntent only starts the asynchronous upload, so the id stays in the
                    // set until the CompleteNotifier for it fires.
                    mStartIds.add(msg.arg1);
                    mLastStartId = msg.arg1;
                    // A fresh notifier per start ties the later completion back to this start id.
                    onHandleIntent(new CompleteNotifier(msg.arg1), (Intent) msg.obj);
                    break;
                case MESSAGE_COMPLETED:
                    mStartIds.remove(msg.arg1);
                    // Stops only once no started upload is still pending. Ids are removed only
                    // when their upload reports completion. Stopping with the last start id seen
                    // here keeps the service for a start that is still queued behind this message.
                    if (mStartIds.isEmpty()) {
                        stopSelf(mLastStartId);
                    }
                    break;
            }
        }

        /**
         * May be called from callback threads: it only posts a MESSAGE_COMPLETED message with the
         * start id, and the set is updated later on the handler thread.
         */
        public void messageCompleted(int startId) {
            final Message msg = obtainMessage();
            msg.arg1 = startId;
            msg.arg2 = MESSAGE_COMPLETED;
            sendMessage(msg);
        }

        /**
         * Binds one start id to its upload so the upload code can signal completion without
         * handling ids itself. The failure branches of handleUpload and the outcomes of
         * uploadCompleted call completed.
         */
        private final class CompleteNotifier {
            private final int mStartId;

            CompleteNotifier(int startId) {
                mStartId = startId;
            }

            public void completed() {
                messageCompleted(mStartId);
            }
        }
    }

    private String mName;
    /**
     * Chooses the onStartCommand return value. The constructor sets it to true, so the system
     * redelivers an intent whose start was not yet stopped if the process is killed.
     */
    private boolean mRedelivery;

    /**
     * Created in onCreate and used by onStart and onDestroy; volatile makes the assigned values
     * visible to any thread that reads them.
     */
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    public UploadService() {
        mName = LOG_TAG;
        mRedelivery = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A dedicated thread keeps onHandleIntent, including cursor queries, caching and thumbnail
        // decoding, off the main thread. Its looper is ended in onDestroy.
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // Hands the intent to the background thread instead of working on the main thread; arg1
        // keeps the start id for the later stopSelf.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = MESSAGE_START;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // With the constructor's setting this returns START_REDELIVER_INTENT.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the HandlerThread's loop; messages still queued, such as completions of uploads in
        // flight, are then not handled.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    @WorkerThread
    protected void onHandleIntent(@NonNull ServiceHandler.CompleteNotifier completeNotifier, @Nullable Intent intent) {
        // A null intent or any other action does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD.equals(action)) {
                final String mxId = intent.getStringExtra(EXTRA_MATRIX_ID);
                final String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
                final Uri uri = intent.getParcelableExtra(EXTRA_URI);
                final String msg = intent.getStringExtra(EXTRA_MESSAGE);

                handleUpload(completeNotifier, mxId, roomId, uri, msg);
            }
        }
    }

    private void handleUpload(@NonNull ServiceHandler.CompleteNotifier completeNotifier,
                              @NonNull String mxId, @NonNull String roomId, 
                              @NonNull Uri uri, @Nullable String msg) {
        // Looks up the session for the account id. Without a session nothing can be cached or
        // sent, so the start is reported complete at once.
        MXSession session = Matrix.getMXSession(this, mxId);

        if (session == null) {
            Log.e(LOG_TAG, "could not get session for " + mxId);
            completeNotifier.completed();
            return;
        }
        
        // A non-empty caption doubles as the filename. Otherwise getFilename derives one from the
        // Uri, and that result may still be null.
        String filename = msg;
        if (TextUtils.isEmpty(filename)) {
            //Get filename
            filename = getFilename(uri);
        }

        String mimeType = getMimeType(uri);
        String body = msg;
        // A null or empty caption becomes a single space, so the message body is never empty.
        if ((null == body) || (body.length() < 1)) {
            body = " ";
        }

        // Any exception while opening the content ends this start with nothing stored or sent.
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            Log.e(LOG_TAG, "could not open stream", e);
            completeNotifier.completed();
            return;
        }
        
        // save the content to the medias cache
        MXMediasCache mediasCache = session.getMediasCache();
        // Copies the content into the session's medias cache. The returned URL string is later
        // parsed as a Uri whose path is opened as a local file for the upload, and a null result
        // means nothing could be cached.
        String contentUrl = mediasCache.saveMedia(is, null, mimeType);
        boolean isSent = false;
        
        // Images are tried first. If anything in this branch throws, isSent stays false and the
        // content falls through to the non-image paths below.
        if ((mimeType != null) && mimeType.startsWith("image/")) {
            // try to generate a thumbnail
            try {
                String thumbUrl = null;

                // GIFs get no thumbnail, so thumbUrl stays null and the image message carries
                // none.
                if (!mimeType.equals("image/gif")) {
                    Bitmap thumbnailBitmap = generateThumbnail(uri);
                    if (null != thumbnailBitmap) {
                        thumbUrl = mediasCache.saveBitmap(thumbnailBitmap, null);
                        // The bitmap is no longer needed once it is saved to the cache, so its
                        // memory is released right away.
                        thumbnailBitmap.recycle();
                    }
                }

                uploadImageContent(completeNotifier, mxId, roomId, thumbUrl, contentUrl, filename, mimeType, body);
    
                // Set only after uploadImageContent returns without throwing; the upload itself is
                // still in flight and reports through completeNotifier.
                isSent = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // not sent as an image: send it as video, audio or plain file
        if (!isSent && (null != contentUrl)) {

            // Video goes through uploadVideoContent, which sends a plain file message. Audio is
            // sent as an audio message, and anything else, including a null mime type, as a file
            // message.
            if ((null != mimeType) && mimeType.startsWith("video/")) {
                uploadVideoContent(completeNotifier, mxId, roomId, contentUrl, filename, mimeType, body);
            } else if ((null != mimeType) && mimeType.startsWith("audio/")) {
                uploadAudioContent(completeNotifier, mxId, roomId, contentUrl, filename, mimeType, body);
            } else {
                uploadFileContent(completeNotifier, mxId, roomId, contentUrl, filename, mimeType, body);
            }
        } else if (!isSent) {
            // Nothing could be cached to send.
            completeNotifier.completed();
        }
    }

    private String getFilename(Uri mediaUri) {
        String filename = null;
        if (mediaUri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(mediaUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "cursor.getString " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(filename)) {
            try {
                filename = mediaUri.getLastPathSegment();
            } catch (Exception e) {
            }
        }
        if (TextUtils.isEmpty(filename)) {
            filename = null;
        }
        return filename;
    }
    
    /**
     * Asks the content resolver first, then falls back to the extension found in the Uri string.
     * Returns null when neither source knows the type or a lookup throws.
     */
    private String getMimeType(Uri uri) {
        String mimeType = null;
        try {
            mimeType = getContentResolver().getType(uri);
            if (null == mimeType) {
                String filename = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (filename != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "could not get mime type", e);
        }
        return mimeType;
    }

    /**
     * Returns the source bitmap when it already fits within 640 by 480. Otherwise it returns a
     * copy scaled with its aspect ratio kept, or null when nothing could be decoded or scaling ran
     * out of memory.
     */
    private Bitmap generateThumbnail(@NonNull Uri uri) throws IOException {
        Bitmap sourceBitmap = null;

        // try to open with the medias thumbnails cache first.
        try {
            ContentResolver resolver = getContentResolver();
            // The MediaStore thumbnail lookup needs a numeric media id. For a non-numeric segment
            // parseLong throws, and the catch below moves on to decoding the full image.
            String lastSegment = uri.getLastPathSegment();
            // document ids have the form "image:<id>"
            if (lastSegment.startsWith("image:")) {
                lastSegment = lastSegment.substring("image:".length());
            }
            long origId = Long.parseLong(lastSegment);
            sourceBitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, origId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "MediaStore.Images.Thumbnails.getThumbnail " + e.getMessage());
        }

        // else open the full bitmap
        // and retrieve it
        if (null == sourceBitmap) {
            // When no MediaStore thumbnail was found, the whole image is decoded from the Uri as
            // ARGB_8888.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;

            final InputStream is = getContentResolver().openInputStream(uri);
            if (null != is) {
                sourceBitmap = BitmapFactory.decodeStream(is, null, bounds);
                is.close();
            }
        }

        // nothing to do.
        if (null == sourceBitmap) {
            return null;
        }

        double fullSizeWidth = sourceBitmap.getWidth();
        double fullSizeHeight = sourceBitmap.getHeight();
        double thumbWidth = THUMBNAIL_WIDTH_MAX;
        double thumbHeight = THUMBNAIL_HEIGHT_MAX;

        // already small enough
        if ((fullSizeHeight <= thumbHeight) && (fullSizeWidth <= thumbWidth)) {
            return sourceBitmap;
        }

        // keep the aspect ratio
        if (fullSizeWidth > fullSizeHeight) {
            // Landscape: the width is pinned to 640 and the height follows, so 1920x1080 gives
            // 640x360.
            thumbHeight = (thumbWidth * fullSizeHeight) / fullSizeWidth;
        } else {
            // Portrait or square: the height is pinned to 480, so 1080x1920 gives 270x480 and
            // 1000x1000 gives 480x480.
            thumbWidth = (thumbHeight * fullSizeWidth) / fullSizeHeight;
        }

        Bitmap scaledBitmap = null;

        try {
            // Casting truncates the fractional size, so 640x106.67 becomes 640x106. On
            // OutOfMemoryError the result stays null.
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) thumbWidth, (int) thumbHeight, false);
        } catch (OutOfMemoryError ex) {
            Log.e(LOG_TAG, "Bitmap.createScaledBitmap " + ex.getMessage());
        }

        // The source is recycled whether scaling succeeded or not, so the caller only owns the
        // returned bitmap.
        sourceBitmap.recycle();
        System.gc();
        return scaledBitmap;
    }

    /**
     * Posted on the default EventBus. The one-argument form announces a locally stored outgoing
     * event by its temporary id. The two-argument form pairs that temporary id with the event id
     * after sending.
     */
    public static final class UploadEvent {
        public final String tmpEventId;
        public final String eventId;

        public UploadEvent(String tmpEventId) {
            this.tmpEventId = tmpEventId;
            this.eventId = null;
        }

        public UploadEvent(String tmpEventId, String eventId) {
            this.tmpEventId = tmpEventId;
            this.eventId = eventId;
        }
    }

    /**
     * Wraps the session's ContentManager upload with a notification. It stays indeterminate until
     * the upload starts, then shows 0 to 100 percent, and is cancelled on completion whether or
     * not the upload succeeded. Each callback is then forwarded to the caller's callback.
     */
    private void uploadContent(MXSession session, InputStream is, String filename, String mimeType, String url, ContentManager.UploadCallback callback) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
                .setContentTitle(filename)
                .setContentText("Upload in progress")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setProgress(100, 0, true);

        nm.notify(NOTIFICATION_ID, nb.build());

        session.getContentManager().uploadContent(is, filename, mimeType, url, new ContentManager.UploadCallback() {
            @Override
            public void onUploadStart(String uploadId) {
                Log.d(LOG_TAG, "[" + uploadId + "] upload started");
                nb.setProgress(100, 0, false);
                nm.notify(NOTIFICATION_ID, nb.build());

                callback.onUploadStart(uploadId);
            }

            @Override
            public void onUploadProgress(String uploadId, int percentage) {
                Log.d(LOG_TAG, "[" + uploadId + "] uploaded " + percentage);
                nb.setProgress(100, percentage, false);
                nm.notify(NOTIFICATION_ID, nb.build());

                callback.onUploadProgress(uploadId, percentage);
            }

            @Override
            public void onUploadComplete(String uploadId, ContentResponse uploadResponse, int status, String errorMessage) {
                Log.d(LOG_TAG, "Uploaded to " + (uploadResponse != null ? uploadResponse.contentUri : null));
                nm.cancel(NOTIFICATION_ID);

                callback.onUploadComplete(uploadId, uploadResponse, status, errorMessage);
            }
        });
    }

    private void uploadImageContent(@NonNull ServiceHandler.CompleteNotifier completeNotifier,
                                    @NonNull final String matrixId, @NonNull final String roomId,
                                    final String thumbUrl, final String imageUrl,
                                    final String mediaFilename, final String imageMimeType,
                                    final String body) {
        // Builds the local echo: the message first points at the cached local URLs. It is stored
        // as an outgoing event and committed, and its temporary id is posted before the upload
        // starts so listeners can show it.
        final MXSession session = Matrix.getMXSession(this, matrixId);
        final Room room = session.getDataHandler().getRoom(roomId);

        final ImageMessage tmpImageMessage = new ImageMessage();

        tmpImageMessage.url = imageUrl;
        tmpImageMessage.thumbnailUrl = thumbUrl;
        tmpImageMessage.body = body;
        String filename = mediaFilename;
        FileInputStream fis = null;
        try {
            Uri imageUri = Uri.parse(imageUrl);
            // Fills the image info from the cached file, and the stream over the same file path is
            // what gets uploaded. If the file cannot be opened, fis stays null and is passed on as
            // it is.
            Room.fillImageInfo(this, tmpImageMessage, imageUri, imageMimeType);
            fis = new FileInputStream(new File(imageUri.getPath()));
            if (filename == null) {
                filename = imageUri.getLastPathSegment();
            }
        } catch (FileNotFoundException fnfe) {
            Log.w(LOG_TAG, "error parsing file", fnfe);
        }

        final Event event = new Event(tmpImageMessage, session.getCredentials().userId, room.getRoomId());

        room.storeOutgoingEvent(event);
        session.getDataHandler().getStore().commit();
        
        EventBus.getDefault().post(new UploadEvent(event.eventId));

        // The event stays in memory as SENDING while the bytes upload; uploadCompleted later
        // either sends it or marks it UNDELIVERABLE.
        event.mSentState = Event.SentState.SENDING;
        uploadContent(session, fis, filename, imageMimeType, imageUrl, new ContentManager.UploadCallback() {
            @Override
            public void onUploadStart(String uploadId) {
            }

            @Override
            public void onUploadProgress(String uploadId, int percentageProgress) {
            }

            @Override
            public void onUploadComplete(String uploadId, ContentResponse uploadResponse, int serverReturnCode, String serverErrorMessage) {
                // Only a response carrying a content URI counts as success. The cached files are
                // registered under that server URI, and the event content is rewritten with a copy
                // that points at the server instead of the local file.
                if ((null != uploadResponse) && (null != uploadResponse.contentUri)) {
                    ImageMessage message = tmpImageMessage.deepCopy();
                    MXMediasCache mediasCache = session.getMediasCache();

                    // save the file in the filesystem
                    if (null != thumbUrl) {
                        // The thumbnail is registered with the maximum thumbnail size and a JPEG
                        // type, whatever its scaled size was.
                        mediasCache.saveFileMediaForUrl(uploadResponse.contentUri, thumbUrl, (int)THUMBNAIL_WIDTH_MAX, (int)THUMBNAIL_HEIGHT_MAX, "image/jpeg");
                    }

                    mediasCache.saveFileMediaForUrl(uploadResponse.contentUri, imageUrl, tmpImageMessage.getMimeType());
                    // The local thumbnail URL is dropped from the sent message; only the uploaded
                    // image URL and the info filled earlier go out.
                    message.thumbnailUrl = null;
                    message.url = uploadResponse.contentUri;
                    message.info = tmpImageMessage.info;

                    if (TextUtils.isEmpty(message.body)) {
                        message.body = "Image";
                    }

                    event.content = JsonUtils.toJson(message);
                }

                // Called on success and failure alike; uploadCompleted decides between sending the
                // event and marking it undeliverable.
                uploadCompleted(completeNotifier, matrixId, roomId, uploadResponse, serverReturnCode, serverErrorMessage, event);
            }
        });
    }

    /**
     * Videos get no video-specific message here and are sent exactly like files.
     */
    private void uploadVideoContent(@NonNull ServiceHandler.CompleteNotifier completeNotifier,
                                    @NonNull String mxId, @NonNull String roomId,
                                    String contentUrl, String mediaFilename, String videoMimeType,
                                    String body) {
        uploadFileContent(completeNotifier, mxId, roomId, contentUrl, mediaFilename, videoMimeType, body);
    }

    /**
     * Same sequence as uploadImageContent, with a FileMessage and no thumbnail: a cache-backed
     * local echo, the upload, then the local URL swapped for the server content URI.
     */
    private void uploadFileContent(@NonNull ServiceHandler.CompleteNotifier completeNotifier,
                                   @NonNull final String matrixId, @NonNull final String roomId,
                                   String fileUrl, String mediaFilename, String mimeType,
                                   String body) {
        final FileMessage tmpMessage = new FileMessage();

        tmpMessage.url = fileUrl;
        tmpMessage.body = body;
        String filename = mediaFilename;
        FileInputStream fis = null;
        try {
            Uri fileUri = Uri.parse(fileUrl);
            Room.fillFileInfo(this, tmpMessage, fileUri, mimeType);
            String path = fileUri.getPath();
            fis = new FileInputStream(new File(path));

            if (filename == null) {
                filename = fileUri.getLastPathSegment();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "uploadFileContent : fillFileInfo failed", e);
        }

        final MXSession session = Matrix.getMXSession(this, matrixId);

        Room room = session.getDataHandler().getRoom(roomId);
        final Event event = new Event(tmpMessage, session.getCredentials().userId, room.getRoomId());

        room.storeOutgoingEvent(event);
        session.getDataHandler().getStore().commit();

        EventBus.getDefault().post(new UploadEvent(event.eventId));

        event.mSentState = Event.SentState.SENDING;
        uploadContent(session, fis, filename, mimeType, fileUrl, new ContentManager.UploadCallback() {

            @Override
            public void onUploadStart(String uploadId) {
            }

            @Override
            public void onUploadProgress(String uploadId, int percentageProgress) {
            }

            @Override
            public void onUploadComplete(String uploadId, ContentResponse uploadResponse, int serverReturnCode, String serverErrorMessage) {
                if ((null != uploadResponse) && (null != uploadResponse.contentUri)) {
                    FileMessage message = tmpMessage.deepCopy();
                    MXMediasCache mediasCache = session.getMediasCache();

                    // save the file in the filesystem
                    mediasCache.saveFileMediaForUrl(uploadResponse.contentUri, fileUrl, tmpMessage.getMimeType());
                    message.url = uploadResponse.contentUri;

                    event.content = JsonUtils.toJson(message);
                }

                uploadCompleted(completeNotifier, matrixId, roomId, uploadResponse, serverReturnCode, serverErrorMessage, event);
            }
        });
    }

    /**
     * Audio counterpart of uploadFileContent, differing only in the AudioMessage type and the use
     * of fillAudioInfo.
     */
    private void uploadAudioContent(@NonNull ServiceHandler.CompleteNotifier completeNotifier,
                                    @NonNull final String matrixId, @NonNull final String roomId,
                                    String fileUrl, String mediaFilename, String mimeType,
                                    String body) {
        final AudioMessage tmpMessage = new AudioMessage();

        tmpMessage.url = fileUrl;
        tmpMessage.body = body;

        String filename = mediaFilename;
        FileInputStream fis = null;
        try {
            Uri fileUri = Uri.parse(fileUrl);
            Room.fillAudioInfo(this, tmpMessage, fileUri, mimeType);
            String path = fileUri.getPath();
            fis = new FileInputStream(new File(path));

            if (filename == null) {
                filename = fileUri.getLastPathSegment();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "uploadAudioContent : fillAudioInfo failed", e);
        }

        final MXSession session = Matrix.getMXSession(this, matrixId);

        Room room = session.getDataHandler().getRoom(roomId);
        final Event event = new Event(tmpMessage, session.getCredentials().userId, room.getRoomId());

        room.storeOutgoingEvent(event);
        session.getDataHandler().getStore().commit();

        EventBus.getDefault().post(new UploadEvent(event.eventId));

        event.mSentState = Event.SentState.SENDING;
        uploadContent(session, fis, filename, mimeType, fileUrl, new ContentManager.UploadCallback() {

            @Override
            public void onUploadStart(String uploadId) {
            }

            @Override
            public void onUploadProgress(String uploadId, int percentageProgress) {
            }

            @Override
            public void onUploadComplete(String uploadId, ContentResponse uploadResponse, int serverReturnCode, String serverErrorMessage) {
                if ((null != uploadResponse) && (null != uploadResponse.contentUri)) {
                    AudioMessage message = tmpMessage.deepCopy();
                    MXMediasCache mediasCache = session.getMediasCache();

                    // save the file in the filesystem
                    mediasCache.saveFileMediaForUrl(uploadResponse.contentUri, fileUrl, tmpMessage.getMimeType());
                    message.url = uploadResponse.contentUri;

                    event.content = JsonUtils.toJson(message);
                }

                uploadCompleted(completeNotifier, matrixId, roomId, uploadResponse, serverReturnCode, serverErrorMessage, event);
            }
        });
    }

    /**
     * Finishes one upload. With a content URI it sends the rewritten event to the room and reports
     * completion from every sendEvent callback. Without one it marks the event UNDELIVERABLE and
     * completes at once.
     */
    private void uploadCompleted(@NonNull ServiceHandler.CompleteNotifier completeNotifier,
                                 @NonNull String matrixId, @NonNull String roomId,
                                 ContentResponse uploadResponse, int serverReturnCode, 
                                 String serverErrorMessage, final Event event) {
        if ((null != uploadResponse) && (null != uploadResponse.contentUri)) {
            MXSession session = Matrix.getMXSession(this, matrixId);

            Room room = session.getDataHandler().getRoom(roomId);
            // Captured before sending because the success notice pairs this earlier id with
            // event.eventId as read after sendEvent succeeds, letting listeners match the local
            // echo to the sent event.
            final String prevEventId = event.eventId;

            room.sendEvent(event, new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void info) {
                    Log.d(LOG_TAG, "upload completed and event sent");
    
                    EventBus.getDefault().post(new UploadEvent(prevEventId, event.eventId));
                    
                    // Completion is reported from each sendEvent outcome, so this start id leaves
                    // mStartIds and the service can stop.
                    completeNotifier.completed();
                }
    
                @Override
                public void onNetworkError(Exception e) {
                    Log.e(LOG_TAG, "room sendEvent networkError", e);
                    completeNotifier.completed();
                }
    
                @Override
                public void onMatrixError(MatrixError matrixError) {
                    Log.e(LOG_TAG, "room sendEvent matrixError: " + matrixError.error);
                    completeNotifier.completed();
                }
    
                @Override
                public void onUnexpectedError(Exception e) {
                    Log.e(LOG_TAG, "room sendEvent unexpectedError", e);
                    completeNotifier.completed();
                }
            });
        } else {
            // The local echo stays stored but is flagged as not deliverable; the failure status
            // and message are only logged.
            event.mSentState = Event.SentState.UNDELIVERABLE;
            Log.e(LOG_TAG, "upload failed: status " + serverReturnCode + ": " + serverErrorMessage);
            completeNotifier.completed();
        }
    }


}
