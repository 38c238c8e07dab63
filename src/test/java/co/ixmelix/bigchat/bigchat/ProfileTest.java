/*
 * Drives the profile screen end to end: it signs in as a user named "Ann", sets up a camera app
 * and a media-store provider, opens the profile from the menu, takes a photo, renames the user and
 * saves. It then checks the home server for the new display name and the uploaded avatar. The test
 * reopens the profile to confirm the avatar loads. Finally it checks that an unsaved name and a
 * freshly taken photo survive the screen being stopped and restarted around the camera result.
 * Host supplies the screen stack, the intents sent out of the app and settle() to run pending work
 * between steps.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.HomeServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void profileSavesNameAndCameraPictureAsAvatar() throws Exception {
        // signIn returns the user id, which is used at the end to read the display name and avatar
        // back from the home server.
        String me = Host.signIn("85212345678");
        Matrix.getInstance(Host.app()).getDefaultSession().getMyUser().updateDisplayName("Ann", new Host.Succeeds<>());
        // Running the main looper's queued work lets the display-name update finish first, so the
        // profile screen reads "Ann" when it opens.
        shadowOf(Looper.getMainLooper()).idle();
        // The device: a camera app and the media store.
        PackageManager pm = Host.app().getPackageManager();
        // Declaring the camera feature and a matching activity for ACTION_IMAGE_CAPTURE gives the
        // "take a photo" choice a target to start.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // MediaStoreStandIn answers content-resolver calls made against the media store authority.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);

        Activity profile = openProfile();
        EditText name = profile.findViewById(R.id.editText);
        assertEquals("Ann", name.getText().toString());

        profile.findViewById(R.id.imageView).performClick();
        host.settle();  // storage permission granted, the source chooser shows
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // take a photo
        host.settle();
        // The last intent in host.outside is the latest one sent out of the app, here the capture
        // request.
        Intent capture = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Returns a 64x32 bitmap in the "data" extra, the form a camera app uses for a thumbnail
        // result.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)));
        host.settle();
        assertTrue(showsPicture(profile.findViewById(R.id.imageView)));

        name.setText("Ann Lee");
        profile.findViewById(R.id.button).performClick();
        host.settle();
        // Saving finishes the profile screen and leaves the room list on top.
        assertTrue(profile.isDestroyed());
        assertEquals(ChatRoomListActivity.class, host.top().getClass());
        HomeServer server = HomeServer.getInstance();
        assertEquals("Ann Lee", server.getDisplayName(me));
        String avatar = server.getAvatarUrl(me);
        assertTrue(avatar, avatar.startsWith("mxc://"));
        byte[] jpeg = server.getMedia(avatar.substring(avatar.lastIndexOf('/') + 1)).data;
        java.awt.image.BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(jpeg));
        // The 64x32 capture must arrive as 512x256, which keeps its 2:1 shape at eight times the
        // size.
        assertEquals(512, uploaded.getWidth());
        assertEquals(256, uploaded.getHeight());

        // Opening a new profile screen checks that the saved avatar loads again, and not just from
        // the screen that picked it.
        Activity again = openProfile();
        assertTrue(showsPicture(again.findViewById(R.id.imageView)));

        // An unsaved name and a new photo both stay when the screen comes back from the camera.
        EditText field = again.findViewById(R.id.editText);
        field.setText("Ann Q");
        again.findViewById(R.id.imageView).performClick();
        host.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.settle();
        // The top controller on host.stack is the reopened profile screen.
        ActivityController<? extends Activity> screen = host.stack.get(host.stack.size() - 1);
        // Stopping before the result arrives and restarting after it reproduces the screen going
        // to the background while the camera runs.
        screen.pause().stop();
        shadowOf(again).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)));
        screen.restart().resume();
        host.settle();
        assertEquals("Ann Q", field.getText().toString());
        Request shown = (Request) again.findViewById(R.id.imageView).getTag();
        // The Glide request's model must equal the activity's selectedImageUri, so the view shows
        // the new photo and not the saved avatar.
        Uri picked = ReflectionHelpers.getField(again, "selectedImageUri");
        assertEquals(picked, ReflectionHelpers.<Object>getField(shown, "model"));
    }

    /** Glide's last load into the view has put its picture there. */
    private static boolean showsPicture(ImageView view) {
        // Glide keeps its request in the view's tag; isComplete is true once the load has put its
        // result into the view.
        return ((Request) view.getTag()).isComplete();
    }

    /**
     * Starts LogoActivity only when no screen is open, then picks the profile item on whatever
     * screen is on top.
     */
    private Activity openProfile() {
        if (host.top() == null) {
            host.launch(LogoActivity.class, null);
            host.settle();
        }
        host.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        host.settle();
        assertEquals(ProfileActivity.class, host.top().getClass());
        return host.top();
    }
}
