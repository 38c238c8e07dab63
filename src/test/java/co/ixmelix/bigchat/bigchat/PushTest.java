/*
 * Starts the push registration service with no signed-in user and checks that BackendServer holds
 * no push token for the phone number and that no registration id is stored. The number is
 * registered first, so the missing sign-in is the only reason nothing is sent.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Intent;
import android.content.SharedPreferences;

import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ME = "85212345678";
    @Rule
    public final Host host = new Host();
    /**
     * The registration id is read back from the "LogoActivity" preferences under PROPERTY_REG_ID.
     */
    private final SharedPreferences gcmPrefs = Host.app().getSharedPreferences("LogoActivity", 0);

    @Before
    public void phoneRegistered() throws Exception {
        // As RegisterActivity does before it registers the chat account.
        assertTrue(ServiceFactory.createBigChatService(Host.app()).register("hk", 852, "+" + ME).execute().isSuccessful());
    }

    @Test
    public void nobodySignedInRegistersNothing() {
        startService();
        assertTrue(BackendServer.get().pushTokens(ME).isEmpty());
        assertNull(gcmPrefs.getString(GcmRegistrationIntentService.PROPERTY_REG_ID, null));
    }

    /** Started as LogoActivity starts it; it works on its own thread and stops itself when done. */
    private void startService() {
        Host.app().startService(new Intent(Host.app(), GcmRegistrationIntentService.class));
        host.settle();
        // The service instance created by startService is the first one host records.
        GcmRegistrationIntentService service = (GcmRegistrationIntentService) host.services.get(0);
        // Polls every 50 ms for at most 200 rounds, about ten seconds, because the service works
        // on its own thread; the next assert fails the test if it never stops.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Host.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Settles again so any work posted as the service stopped runs before the test's asserts.
        host.settle();
    }
}
