/*
 * Tests the BNA screen, opened from the menu of the screen LogoActivity leads to, and its register
 * screen BNARegisterActivity, against BackendServer with a signed-in account. The Host rule runs
 * the activities, and settle lets pending work and replies finish before each check. The totals
 * come from two places: message_count in MyPreferences, and the eGenes total the backend keeps for
 * a bound account.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BnaTest {
    @Rule
    public final Host host = new Host();
    /**
     * This is the same file and key that EventStreamService counts sent messages into, so writing
     * it stands for messages already sent.
     */
    private final SharedPreferences prefs = Host.app().getSharedPreferences("MyPreferences", 0);

    @Before
    public void signedIn() {
        // Every test starts signed in as this number, whose binding the first test then checks
        // through bnaInfo.
        Host.signIn("85212345678");
    }

    @Test
    public void registerBindsTheAccountAndTheTotalsShow() throws Exception {
        // alice's eGenes so far were counted on another phone.
        String otherKey = BackendServer.get().bindAccount("85290000009", "alice", "ALICE-2468");
        // Twelve eGenes are recorded for alice through another key, so after binding the second
        // total reads 12 instead of 0.
        ServiceFactory.createBNAService(Host.app()).updateEGenes("app", otherKey, "12", "85290000009").execute();
        prefs.edit().putLong("message_count", 7).apply();

        Activity bna = openBna();
        // Before binding, textView2 shows the 7 sent messages from the preferences, and textView4
        // shows 0 eGenes because no account is bound.
        assertEquals("7", text(bna, R.id.textView2));
        assertEquals("0", text(bna, R.id.textView4));
        View register = bna.findViewById(R.id.button);
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        host.settle();
        Activity bind = host.top();
        assertEquals(BNARegisterActivity.class, bind.getClass());

        bind.findViewById(R.id.button).performClick();
        assertEquals(bind.getString(R.string.activate_alert_empty_text), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) bind.findViewById(R.id.editText)).setText("alice");
        ((EditText) bind.findViewById(R.id.editText2)).setText("ALICE-2468");
        bind.findViewById(R.id.button).performClick();
        host.settle();
        // A good bind closes the register screen and returns to the same BNA screen, which hides
        // the register button and shows the totals again: 12 from alice's eGenes, and 0 in
        // textView6.
        assertTrue(bind.isDestroyed());
        assertTrue(bna == host.top());
        // A 32-character key is stored on success.
        assertEquals(32, prefs.getString("bnakey", "").length());
        assertEquals("BNA1001", ServiceFactory.createBNAService(Host.app()).bnaInfo("85212345678").execute().body().uid);
        assertEquals(View.GONE, register.getVisibility());
        assertEquals("12", text(bna, R.id.textView4));
        assertEquals("0", text(bna, R.id.textView6));
    }

    @Test
    public void bindWithAWrongCodeFails() {
        openBna().findViewById(R.id.button).performClick();
        host.settle();
        Activity bind = host.top();
        ((EditText) bind.findViewById(R.id.editText)).setText("alice");
        ((EditText) bind.findViewById(R.id.editText2)).setText("BOB-1357");
        bind.findViewById(R.id.button).performClick();
        host.settle();
        // A wrong code shows the failure alert, keeps the register screen on top and stores no
        // key.
        assertEquals(bind.getString(R.string.activate_alert_fail_text), dialogMessage());
        assertTrue(bind == host.top());
        assertEquals("", prefs.getString("bnakey", ""));
    }

    /**
     * Opens the BNA screen as a user would, through the action_bna menu item, and checks that it
     * arrived.
     */
    private Activity openBna() {
        host.launch(LogoActivity.class, null);
        host.settle();
        host.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_bna));
        host.settle();
        assertEquals(BNAActivity.class, host.top().getClass());
        return host.top();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
