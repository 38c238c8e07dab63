/*
 * Tests the red pocket screen opened from a two-person chat. Depending on which accounts
 * BackendServer has bound and how many pockets were already sent, the screen either sends the
 * pocket, redirects the user to register, or returns to the chat with a dialog. openRedPocket
 * signs in, creates Bob's invitation, opens that room from the list and picks the red pocket menu
 * item. It keeps the chat screen in a field so later checks can compare identity and search its
 * views for text.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.ixmelix.bigchat.bigchat.net.BTCWalletService;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedPocketTest {
    private static final String ME = "85212345678";
    private static final String BOB = "85290000002";
    @Rule
    public final Host host = new Host();
    /**
     * A fresh BackendServer reference is taken before each test.
     */
    private BackendServer backend;
    private Activity chat;

    @Before
    public void servers() {
        backend = BackendServer.get();
    }

    @Test
    public void redPocketIsSentAndShownInTheChat() {
        // The expected IDs show the first bound account holding BNA1001 and the second holding
        // BNA1002.
        backend.bindAccount(ME, "alice", "ALICE-2468");
        backend.bindAccount(BOB, "bob", "BOB-1357");
        Activity pocket = openRedPocket();
        pocket.findViewById(R.id.redPocketFiveButton).performClick();
        ((EditText) pocket.findViewById(R.id.messageEdit)).setText("Happy new year");
        pocket.findViewById(R.id.button).performClick();
        host.settle();

        // A reference comparison: the same chat instance must be back on top, not a newly started
        // one.
        assertTrue(chat == host.top());
        assertEquals(1, backend.sentRedPockets().size());
        BackendServer.RedPocket sent = backend.sentRedPockets().get(0);
        // Joining the four fields into one string checks them in a single assert; the amount 5.0
        // comes from the five button.
        assertEquals("BNA1001 BNA1002 5.0 Happy new year", sent.fromID + " " + sent.toID + " " + sent.amount + " " + sent.message);
        assertTrue(chatShows("Sent a red pocket of 5: Happy new year"));
    }

    @Test
    public void senderWithoutAccountIsSentToRegister() {
        // Only Bob is bound, so the sender has no account and the screen shows the no_bna_id
        // dialog.
        backend.bindAccount(BOB, "bob", "BOB-1357");
        openRedPocket();
        answerDialog(R.string.no_bna_id);
        assertEquals(BNARegisterActivity.class, host.top().getClass());
    }

    @Test
    public void recipientWithoutAccountGetsAskedToGetBna() {
        backend.bindAccount(ME, "alice", "ALICE-2468");
        // Only the sender is bound, so pressing send leads to the recipient_no_bna dialog, and no
        // pocket is recorded.
        openRedPocket().findViewById(R.id.button).performClick();
        host.settle();
        answerDialog(R.string.recipient_no_bna);
        assertTrue(chat == host.top());
        assertTrue(backend.sentRedPockets().isEmpty());
        assertTrue(chatShows("Get BNA!"));
    }

    @Test
    public void usedUpCountClosesTheScreen() throws Exception {
        backend.bindAccount(ME, "alice", "ALICE-2468");
        backend.bindAccount(BOB, "bob", "BOB-1357");
        BTCWalletService wallet = ServiceFactory.createBTCWalletService(Host.app());
        BTCWalletService.SendRedPocketBody body = new BTCWalletService.SendRedPocketBody();
        body.fromID = "BNA1001";
        body.toID = "BNA1002";
        body.amount = "1.0";
        // Sending RED_POCKETS_PER_DAY pockets directly through the wallet service uses up the
        // day's count before the screen opens.
        for (int i = 0; i < BackendServer.RED_POCKETS_PER_DAY; i++) {
            assertTrue(wallet.sendRedPocket(body).execute().isSuccessful());
        }
        openRedPocket();
        answerDialog(R.string.red_pocket_hit_max);
        assertTrue(chat == host.top());
        // The count stays at the limit, so the screen added no pocket after the red_pocket_hit_max
        // dialog.
        assertEquals(BackendServer.RED_POCKETS_PER_DAY, backend.sentRedPockets().size());
    }

    /** Bob invites me to a chat of two; I open it from the room list and pick the red pocket. */
    private Activity openRedPocket() {
        Host.signIn(ME);
        Host.roomWith(Host.otherUser("." + BOB), null, false);
        host.launch(LogoActivity.class, null);
        host.settle();
        // Bob's invitation is the only room, so it sits at position 0 of the room list.
        shadowOf((ListView) host.top().findViewById(R.id.listView)).performItemClick(0);
        host.settle();
        chat = host.top();
        assertEquals(ChatActivity.class, chat.getClass());
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_red_pocket));
        host.settle();
        assertEquals(RedPocketActivity.class, host.top().getClass());
        return host.top();
    }

    private void answerDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Matches the dialog message against the string resource, so a different dialog fails the
        // test.
        assertEquals(Host.app().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private boolean chatShows(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText finds every view whose text contains the given string, ignoring case,
        // anywhere in the chat's window.
        chat.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
