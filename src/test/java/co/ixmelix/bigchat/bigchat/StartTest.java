/*
 * Tests how LogoActivity starts the app. A fresh install requests five permissions and then
 * reaches the terms screen. Denied permissions bring a rationale dialog, or close the app when the
 * system will not ask again. A signed-in start reaches the room list, starts three services,
 * registers a push token and reports the stored message count. Other tests cover a network error
 * followed by a restart, a newer backend version, and a backend that cannot be reached. The host
 * fields allowPermissions and askAgain decide how permission requests are answered and must be set
 * before the launch.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.Uri;

import co.ixmelix.bigchat.bigchat.net.ServiceFactory;
import co.ixmelix.bigchat.bigchat.service.EventStreamService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.MXSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import standin.BackendServer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String UID = "85212345678";
    @Rule
    public final Host host = new Host();

    @Test
    public void freshInstallAsksForPermissionsThenReachesTheTerms() {
        LogoActivity logo = host.launch(LogoActivity.class, null);
        host.settle();
        // The permissions must be requested together, in this order.
        assertEquals(Arrays.asList(READ_CONTACTS, GET_ACCOUNTS, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, CAMERA),
                Arrays.asList(shadowOf(logo).getLastRequestedPermission().requestedPermissions));
        // Nobody is signed in, so startup ends at the terms screen.
        assertEquals(RegisterTOAActivity.class, host.top().getClass());
    }

    @Test
    public void deniedPermissionsShowTheRationaleWhoseOkAsksAgain() {
        host.allowPermissions = false;
        host.launch(LogoActivity.class, null);
        host.settle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        // This is switched on before the click, so the second request is granted.
        host.allowPermissions = true;
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(RegisterTOAActivity.class, host.top().getClass());
    }

    @Test
    public void permissionsDeniedForGoodCloseTheApp() {
        host.allowPermissions = false;
        // With askAgain off no rationale can be shown, so the activity finishes itself.
        host.askAgain = false;
        LogoActivity logo = host.launch(LogoActivity.class, null);
        host.settle();
        assertTrue(logo.isDestroyed());
    }

    @Test
    public void signedInStartsStreamContactsPushReportsCountAndReachesTheRoomList() throws Exception {
        // The phone number is registered with the backend before an account is bound to it.
        ServiceFactory.createBigChatService(Host.app()).register("hk", 852, "+" + UID).execute();
        String key = BackendServer.get().bindAccount(UID, "alice", "ALICE-2468");
        Host.signIn(UID);
        SharedPreferences prefs = Host.app().getSharedPreferences("MyPreferences", 0);
        // A message count of 3 is stored so the test can check that it is reported.
        prefs.edit().putString("bnakey", key).putLong("message_count", 3).apply();

        host.launch(LogoActivity.class, null);
        host.settle();

        assertEquals(ChatRoomListActivity.class, host.top().getClass());
        MXSession session = Matrix.getInstance(Host.app()).getDefaultSession();
        assertTrue(session.getDataHandler().isInitialSyncComplete());
        // The comparison uses sets, so the order in which the services start does not matter, but
        // no other service may run.
        assertEquals(new HashSet<>(Arrays.asList(EventStreamService.class, ContactSyncService.class, GcmRegistrationIntentService.class)),
                host.services.stream().map(Object::getClass).collect(Collectors.toSet()));
        List<String> tokens = BackendServer.get().pushTokens(UID);
        // Exactly one push token must reach the backend for this user.
        assertEquals(1, tokens.size());
        SharedPreferences gcmPrefs = Host.app().getSharedPreferences("LogoActivity", 0);
        // The registration id is saved later than the token is sent, so the test checks again for
        // up to 100 rounds before asserting.
        for (int i = 0; i < 100 && gcmPrefs.getString(GcmRegistrationIntentService.PROPERTY_REG_ID, null) == null; i++) {
            host.settle(50);
        }
        assertEquals(tokens.get(0), gcmPrefs.getString(GcmRegistrationIntentService.PROPERTY_REG_ID, null));
        // The stored count of 3 is reported as phoneAmount, and the local count is reset to 0.
        assertEquals(0, prefs.getLong("message_count", -1));
        assertEquals(3, ServiceFactory.createBNAService(Host.app()).getEGenes(key, UID).execute().body().phoneAmount);
    }

    @Test
    public void afterANetworkErrorTheNextStartHandsEveryAccountToTheEventStream() {
        Host.signIn(UID);
        MXSession peer = Host.otherUser(".85290000002");
        host.launch(LogoActivity.class, null);
        host.settle();
        // Each running event stream gets onStreamNetworkError posted, which the app shows as the
        // network error toast.
        HomeServer.getInstance().dropConnections();
        host.settle();
        assertEquals(Host.app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // The system ends the event stream service, then the user opens the app again.
        host.services.removeIf(s -> s instanceof EventStreamService);
        EventStreamService.getInstance().onDestroy();
        host.launch(LogoActivity.class, null);
        host.settle();
        Host.say(peer, Host.roomWith(peer, "Trip", true), "are you there?");
        host.settle();
        // One notification shows that the restarted event stream received the peer's message for
        // this account.
        assertEquals(1, shadowOf(Host.app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void newerVersionAtTheBackendShowsTheUpdateDialog() {
        // The backend reports version 2, which makes the app ask for an update.
        BackendServer.get().setAppVersion(2);
        LogoActivity logo = host.launch(LogoActivity.class, null);
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.dialog_need_update), shadowOf(dialog).getMessage().toString());
        // The update dialog appears before any permission request.
        assertNull(shadowOf(logo).getLastRequestedPermission());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button opens the update link outside the app, and no activity is left open.
        assertEquals(Uri.parse("http://www.app-updates.example"), host.outside.get(0).getData());
        assertNull(host.top());
    }

    @Test
    public void unreachableBackendShowsTheNetworkErrorAndGoesOn() {
        BackendServer.stop();
        try {
            host.launch(LogoActivity.class, null);
            host.settle();
        } finally {
            // The backend is restarted even if the launch throws, so later tests can still reach
            // it.
            BackendServer.start();
        }
        assertEquals(Host.app().getString(R.string.dialog_network_error), ShadowToast.getTextOfLatestToast());
        // After the toast, startup still goes on to the terms screen.
        assertEquals(RegisterTOAActivity.class, host.top().getClass());
    }
}
