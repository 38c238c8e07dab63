/*
 * Runs the app end to end under Robolectric. Each test signs this install in, opens a chat with a
 * second homeserver user, then picks, draws, records or chooses media and checks what the
 * in-memory homeserver received and what the screens show. The Host rule gives fresh servers,
 * launches the activities and services the app asks for and answers permission prompts, while
 * waitFor and settle poll until background work ends. lastMessage reads the room from the peer's
 * side, and mediaId takes the media id from a message's url.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import co.ixmelix.bigchat.bigchat.net.ApiCallHandler;
import co.ixmelix.bigchat.bigchat.service.UploadService;
import co.ixmelix.bigchat.bigchat.ui.DrawingView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.rest.model.AudioMessage;
import org.matrix.androidsdk.rest.model.Event;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Images, drawings, audio, stickers and the image viewer in a chat of two.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Fill colour of the picked picture; the upload test checks the scaled result's centre pixel
     * against it, within 8 per channel.
     */
    private static final int SUNSET = Color.rgb(250, 120, 40);
    /**
     * A public field so JUnit applies it as a rule: before gives fresh servers, and after ends the
     * services listed in host.services.
     */
    @Rule
    public final Host host = new Host();
    /**
     * The other user's live session, set by openChat; lastMessage reads the room with its access
     * token.
     */
    private MXSession peer;
    private String roomId;

    @Before
    public void servers() {
        // The device's media store, where the app puts the pictures it scales.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The app's statics (EventBus) outlive the test: end the activities it started. */
    @After
    public void closeAll() {
        // Newest first, so each activity is destroyed before the one below it.
        for (int i = host.stack.size() - 1; i >= 0; i--) {
            host.stack.get(i).pause().stop().destroy();
        }
    }

    /**
     * Native graphics make Bitmap encode and decode real pixels, which the size and colour checks
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPictureIsScaledUploadedSentAndSavedFromTheViewer() throws Exception {
        ChatActivity chat = openChat();
        // Text typed before the pick becomes the image message's body and the upload
        // notification's title.
        chat.messageEditText.setText("Sunset");
        UploadService upload = pickPicture(chat);
        // Looked for before settle, while the upload is still running; after settle the
        // notification is gone.
        Notification shown = waitForNotification();
        assertEquals("Sunset", shown.extras.getString(Notification.EXTRA_TITLE));
        host.settle();
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(upload).isStoppedBySelf());
        Event sent = lastMessage();
        assertEquals("m.image", sent.getContentAsJsonObject().get("msgtype").getAsString());
        assertEquals("Sunset", sent.getContentAsJsonObject().get("body").getAsString());
        String mediaId = mediaId(sent);
        byte[] received = HomeServer.getInstance().getMedia(mediaId).data;
        BitmapFactory.Options uploaded = decode(received);
        // 800 x 600 scaled to 400 x 300 keeps the 4:3 shape with the long side at 400.
        assertEquals(400, uploaded.outWidth);
        assertEquals(300, uploaded.outHeight);
        // (200, 150) is the centre; scaling and re-encoding may shift the colour slightly, hence
        // the tolerance of 8 per channel.
        int pixel = BitmapFactory.decodeByteArray(received, 0, received.length).getPixel(200, 150);
        assertEquals(Color.red(SUNSET), Color.red(pixel), 8);
        assertEquals(Color.green(SUNSET), Color.green(pixel), 8);
        assertEquals(Color.blue(SUNSET), Color.blue(pixel), 8);

        // The last adapter position holds the message just sent.
        View row = rowOf(chat, chat.mAdapter.getItemCount() - 1);
        waitFor(() -> loaded(row.findViewById(R.id.messageImageView)));
        row.findViewById(R.id.chatMessageContainer).performClick();
        host.settle();
        // settle has launched the viewer the tap asked for, so it is the top activity.
        ImageViewerActivity viewer = (ImageViewerActivity) host.top();
        View save = viewer.findViewById(R.id.download);
        // Saving is tried only once the button is enabled and the full picture is showing.
        waitFor(() -> save.isEnabled() && loaded(viewer.findViewById(R.id.touchImageView)));
        save.performClick();
        // The viewer saves under Pictures/BigChat, naming the file after the media id.
        File saved = new File(pictures(), "BigChat/" + mediaId + ".jpg");
        waitFor(() -> ("Successfully saved: " + saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("image/jpeg", decode(Files.readAllBytes(saved.toPath())).outMimeType);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawingIsSavedAsJpegAndSentAsAnImage() throws Exception {
        // The third dialog entry opens the drawing screen; one stroke is drawn and cleared, a
        // second drawn and saved.
        ChatActivity chat = openChat();
        chooseFromCameraButton(2);
        DrawingViewerActivity drawing = (DrawingViewerActivity) host.top();
        DrawingView canvas = drawing.findViewById(R.id.drawing_view);
        stroke(canvas, 10, 10, 200, 150);
        shadowOf(drawing).clickMenuItem(R.id.action_clear_all);
        stroke(canvas, 30, 200, 200, 30);
        drawing.findViewById(R.id.save_button).performClick();
        host.settle();
        File jpeg = new File(pictures(), "BigChat/BigChat-Drawing.jpg");
        // The drawing screen hands back the saved file's path under data, and the chat then sends
        // that file as an image.
        assertEquals(jpeg.getPath(), shadowOf(drawing).getResultIntent().getStringExtra("data"));
        assertEquals("image/jpeg", decode(Files.readAllBytes(jpeg.toPath())).outMimeType);
        // The stroke drawn after "Clear all" is in the picture; the one before is not.
        Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
        // (72, 157) lies on the second stroke from (30, 200) to (200, 30), since 72 + 157 is about
        // 230, so it is dark; (57, 45) lies on the first stroke's line, y = 10 + 47 x 140 / 190,
        // about 45, and stays light because that stroke was cleared.
        assertTrue(Color.red(saved.getPixel(72, 157)) < 100);
        assertTrue(Color.red(saved.getPixel(57, 45)) > 200);
        Event sent = lastMessage();
        assertEquals("m.image", sent.getContentAsJsonObject().get("msgtype").getAsString());
        BitmapFactory.Options uploaded = decode(HomeServer.getInstance().getMedia(mediaId(sent)).data);
        // Only the longer side is checked: it is scaled to 400 whatever the drawing's shape.
        assertEquals(400, Math.max(uploaded.outWidth, uploaded.outHeight));
    }

    @Test
    public void recordedAudioIsSentAndPlaysOnceDownloaded() throws Exception {
        ChatActivity chat = openChat();
        // A long press on send starts recording.
        chat.sendButton.performLongClick();
        host.settle();
        // The recorder is private to ChatActivity, so it is read by reflection.
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(256000, shadowOf(recorder).getAudioEncodingBitRate());
        // The microphone fills the file the recorder was given.
        byte[] sound = "AAC frames of a short hello".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), sound);
        // A plain click on send then stops recording and sends the file.
        chat.sendButton.performClick();
        host.settle();
        Event sent = lastMessage();
        assertEquals("m.audio", sent.getContentAsJsonObject().get("msgtype").getAsString());
        // The homeserver holds the recorded bytes unchanged.
        assertArrayEquals(sound, HomeServer.getInstance().getMedia(mediaId(sent)).data);

        // The row now points at the homeserver: a tap downloads the clip, then plays it.
        File download = new File(chat.audioPlayer.path + mediaId(sent));
        // The clip is downloaded to the player's folder under its media id; this tells
        // Robolectric's MediaPlayer that path is a playable 1000 ms clip with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View row = rowOf(chat, chat.mAdapter.getItemCount() - 1);
        ImageView icon = row.findViewById(R.id.messageImageView);
        row.findViewById(R.id.chatMessageContainer).performClick();
        // The icon switches to the stop drawable once playback has started, which comes only after
        // the download.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.stop);
        assertArrayEquals(sound, Files.readAllBytes(download.toPath()));
    }

    @Test
    public void anAudioDownloadCutOffMidwayIsNotKept() throws Exception {
        // A server whose answer breaks off after its first bytes, as a dropped connection does.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Announces 1000 bytes but sends 10 and closes, so the client's read ends early.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.start();
        try {
            ChatActivity chat = openChat();
            AudioMessage clip = new AudioMessage();
            clip.body = "clip";
            // The url points at this local server instead of the homeserver; its last part,
            // clip.aac, is the name the download would take.
            clip.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/clip.aac";
            // Sent by the peer, so it arrives in this install's chat as an incoming audio message.
            peer.getDataHandler().getRoom(roomId).sendEvent(new Event(clip, peer.getMyUserId(), roomId), new Host.Succeeds<>());
            host.settle();
            View row = rowOf(chat, chat.mAdapter.getItemCount() - 1);
            row.findViewById(R.id.chatMessageContainer).performClick();
            // The progress bar shows while the download runs and hides when it ends, here with a
            // failure.
            assertEquals(View.VISIBLE, row.findViewById(R.id.progressbar).getVisibility());
            waitFor(() -> row.findViewById(R.id.progressbar).getVisibility() == View.GONE);
            // The partial download must not stay on disk under the url's file name.
            assertFalse(new File(chat.audioPlayer.path + "clip.aac").exists());
        } finally {
            // Zero means stop at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void aPictureThatCannotBeReadIsNotSentAndEndsTheUpload() throws Exception {
        ChatActivity chat = openChat();
        // Never written, so the file does not exist.
        File gone = new File(Host.app().getCacheDir(), "gone.png");
        chooseFromCameraButton(1);
        // Answers the library picker with the missing file; the app must start no upload for it.
        shadowOf(chat).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // An upload whose picture was removed after it was queued.
        UploadService.startUpload(Host.app(), chat.mMyUserId, roomId, Uri.fromFile(gone), null);
        // settle lets Host build UploadService from the started intent and call onStartCommand.
        host.settle();
        // With nothing it can read, the service must still stop itself.
        UploadService upload = (UploadService) host.services.stream().filter(s -> s instanceof UploadService).findFirst().get();
        waitFor(() -> shadowOf(upload).isStoppedBySelf());
    }

    @Test
    public void stickerIsPickedSentAndShownFromTheBackend() {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.button_sticker).performClick();
        // Moves the main looper's clock on by 100 ms so that delayed work posted by the tap runs,
        // which idle alone would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.settle();
        Fragment picker = chat.getSupportFragmentManager().findFragmentById(R.id.inputView);
        RecyclerView grid = picker.getView().findViewById(R.id.recyclerView);
        // Six stickers fill the grid.
        assertEquals(6, grid.getAdapter().getItemCount());
        waitFor(() -> loaded((ImageView) grid.getChildAt(0)));
        // Position 2 is the third sticker, sent with the id sticker03.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        // Picking closes the picker: the input area hides and its fragment is removed.
        assertEquals(View.GONE, chat.findViewById(R.id.inputView).getVisibility());
        assertNull(chat.getSupportFragmentManager().findFragmentById(R.id.inputView));
        Event sent = lastMessage();
        assertEquals("bigchat.sticker", sent.getContentAsJsonObject().get("msgtype").getAsString());
        assertEquals("sticker03", sent.getContentAsJsonObject().get("sticker_id").getAsString());
        View row = rowOf(chat, chat.mAdapter.getItemCount() - 1);
        waitFor(() -> loaded(row.findViewById(R.id.messageImageView)));
    }

    @Test
    public void deniedStorageOpensNothing() {
        // Every permission prompt is answered Deny; askAgain stays true, so a rationale would be
        // allowed.
        host.allowPermissions = false;
        ChatActivity chat = openChat();
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        chat.cameraButton.performClick();
        host.settle();
        // The app asked for storage, and after the denial it shows no dialog, starts nothing
        // outside and stays on the chat.
        assertTrue(Arrays.asList(shadowOf(chat).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.READ_EXTERNAL_STORAGE));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(host.outside.isEmpty());
        assertSame(chat, host.top());
    }

    @Test
    public void refusedUploadLeavesTheMessageUndeliverableAndStopsTheService() throws Exception {
        ChatActivity chat = openChat();
        // The homeserver no longer takes this device's access token.
        MXSession mine = Matrix.getMXSession(Host.app(), chat.mMyUserId);
        // Logging the token out on the homeserver makes the upload's requests with it fail.
        HomeServer.getInstance().logout(mine.getCredentials().accessToken);
        UploadService upload = pickPicture(chat);
        host.settle();
        // The upload fails, and the service still stops itself.
        assertTrue(shadowOf(upload).isStoppedBySelf());
        Collection<Event> undeliverable = mine.getDataHandler().getStore().getUndeliverableEvents(roomId);
        // The image event is kept once as undeliverable in this install's store.
        assertEquals(1, undeliverable.size());
        assertEquals("m.image", undeliverable.iterator().next().getContentAsJsonObject().get("msgtype").getAsString());
        // The peer's newest event is still the member event from its join, so no image reached the
        // room.
        assertEquals(Event.EVENT_TYPE_STATE_ROOM_MEMBER, lastMessage().type);
    }

    @Test
    public void viewerRefusesFileNamesLeadingOutOfItsFolder() {
        Host.signIn("85212345678");
        // Opened directly with a sticker url and a file name that climbs one folder above the save
        // folder.
        Intent intent = new Intent(Host.app(), ImageViewerActivity.class)
                .putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, ApiCallHandler.getStickerUrl("sticker01"))
                .putExtra(ImageViewerActivity.EXTRA_IMAGE_FILENAME, "../escaped.jpg");
        ImageViewerActivity viewer = host.launch(ImageViewerActivity.class, intent);
        View save = viewer.findViewById(R.id.download);
        waitFor(save::isEnabled);
        save.performClick();
        host.settle();
        // Saving fails with a toast, and no file appears next to BigChat in Pictures.
        assertEquals("Failed to save file.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(pictures(), "escaped.jpg").exists());
    }

    @Test
    public void viewerWithoutAFileNameSavesEachTapToANewFile() {
        Host.signIn("85212345678");
        Intent intent = new Intent(Host.app(), ImageViewerActivity.class)
                .putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, ApiCallHandler.getStickerUrl("sticker01"));
        View save = host.launch(ImageViewerActivity.class, intent).findViewById(R.id.download);
        waitFor(save::isEnabled);
        for (int i = 1; i <= 2; i++) {
            save.performClick();
            // Without a file name the viewer numbers its saves: the first tap gives
            // image-0001.jpg, the second image-0002.jpg.
            File saved = new File(pictures(), "BigChat/image-000" + i + ".jpg");
            waitFor(() -> ("Successfully saved: " + saved).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(saved.exists());
        }
    }

    /** Camera button, storage permission granted, then the given entry of the picture dialog. */
    private void chooseFromCameraButton(int item) {
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ChatActivity chat = (ChatActivity) host.top();
        chat.cameraButton.performClick();
        // settle lets Host answer the storage permission prompt, after which the picture dialog is
        // showing.
        host.settle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Take photo", "Choose from library", "Draw a picture"),
                Arrays.asList(dialog.getItems()).stream().map(Object::toString).collect(Collectors.toList()));
        // Entries count from zero: 0 takes a photo, 1 opens the library, 2 draws.
        dialog.clickOnItem(item);
        // Handles what the choice started: the library picker lands in host.outside, the drawing
        // screen is launched.
        host.settle();
    }

    /**
     * Chooses from the library; the gallery returns an 800 x 600 picture. The upload service is
     * started by hand, so the test can look at it before the main looper runs its replies.
     */
    private UploadService pickPicture(ChatActivity chat) throws IOException {
        chooseFromCameraButton(1);
        // The library picker belongs to another app, so Host records its intent rather than
        // launching it.
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(Host.app().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The gallery's answer: an 800 x 600 PNG filled with SUNSET.
            Bitmap beach = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            beach.eraseColor(SUNSET);
            beach.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Taking the upload intent off the queue here keeps Host from starting a second copy of
        // the service later.
        Intent start = shadowOf(Host.app()).getNextStartedService();
        UploadService upload = Robolectric.buildService(UploadService.class, start).create().get();
        host.services.add(upload);
        // Start id 1, as a first start would have.
        upload.onStartCommand(start, 0, 1);
        return upload;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification waitForNotification() {
        // Polls up to 10 s without running the main looper, so it sees the notification posted
        // while the upload is still underway; returns the first one.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(notifications()).size() == 0) {
            assertTrue("no notification", System.currentTimeMillis() < end);
            Host.sleep(10);
        }
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    private static void stroke(View canvas, float x0, float y0, float x1, float y1) {
        // One gesture: down at the start, a move to the midpoint, up at the end, 10 ms apart in
        // event time.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * The public Pictures folder, where the viewer and the drawing screen save.
     */
    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** What a decoder sees in the bytes: MIME type and size. */
    private static BitmapFactory.Options decode(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding fills outWidth, outHeight and outMimeType, the only fields the tests read.
        BitmapFactory.decodeStream(new ByteArrayInputStream(image), null, options);
        return options;
    }

    private static String mediaId(Event event) {
        // The greedy pattern removes everything up to the last slash: a url ending in /abc gives
        // abc.
        return event.getContentAsJsonObject().get("url").getAsString().replaceAll(".*/", "");
    }

    /** The newest event of the room, as the peer's homeserver account sees it. */
    private Event lastMessage() {
        // Asks the homeserver for a single event of the room with the peer's token and takes it.
        return HomeServer.getInstance().messages(peer.getCredentials().accessToken, roomId, null, 1).get(0);
    }

    /** Glide has put a downloaded picture there (cross-fading from any placeholder). */
    private static boolean loaded(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof TransitionDrawable) {
            // A cross-fade holds the placeholder in layer 0 and the new picture in layer 1, so
            // layer 1 is checked.
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return d != null && d.getCurrent() instanceof GlideBitmapDrawable;
    }

    private static View rowOf(ChatActivity chat, int position) {
        // Works only for laid-out rows; an off-screen position gives a null holder and a
        // NullPointerException.
        return chat.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** This install signed in, a peer, a room of the two, and its chat open. */
    private ChatActivity openChat() {
        String me = Host.signIn("85212345678");
        // The peer is registered and gets its own event stream before the room is made.
        peer = Host.otherUser(".85290000002");
        MXSession mine = Matrix.getMXSession(Host.app(), me);
        mine.startEventStream(null);
        Host.Succeeds<String> created = new Host.Succeeds<>();
        mine.createRoom(null, null, "private", null, "forbidden", created);
        // Each call is followed by idle so that its callback has filled the result before the next
        // step uses it.
        idle();
        roomId = created.result;
        mine.getDataHandler().getRoom(roomId).invite(peer.getMyUserId(), new Host.Succeeds<>());
        idle();
        // The peer joins, so the room has two members before the chat opens.
        peer.getDataHandler().getRoom(roomId).join(new Host.Succeeds<>());
        idle();
        Intent intent = new Intent(Host.app(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_MATRIX_ID, me)
                .putExtra(ChatActivity.EXTRA_ROOM_ID, roomId);
        ChatActivity chat = host.launch(ChatActivity.class, intent);
        // Lets the chat load the room's messages before the test acts on it.
        host.settle();
        return chat;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 10 s; each round settles until 50 ms pass with nothing to do, so background
        // threads and the main looper both get to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle(50);
        }
    }
}
