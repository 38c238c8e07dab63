/*
 * Tests the chat screen end to end against the Matrix homeserver in HomeServer, with this account
 * signed in and a second session, Bob, acting as the other side. Rooms and messages are set up
 * through Host helpers and Bob's session, and then open walks from LogoActivity through the room
 * list into ChatActivity. The checks read the RecyclerView's children, so only rows laid out on
 * screen count. drag feeds synthetic touches to page through history, and host.settle or idle lets
 * queued work and server replies land before each assert.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.ui.CallViewActivity;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.Event;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat of a room, opened from the room list: history, sending, receiving, paging and the room menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    @Rule
    public final Host host = new Host();
    private String me;
    private MXSession bob;

    @Before
    public void setUp() {
        // The signed-in account's id, which appears in the expected row texts such as me + "
        // joined".
        me = Host.signIn("85212345678");
        bob = Host.otherUser(".85290000002");
        // The display name is set so that the expected texts can say Bob.
        bob.getMyUser().updateDisplayName("Bob", new Host.Succeeds<>());
    }

    @Test
    public void historyShowsAndScrollingToTheTopLoadsOlder() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        HomeServer server = HomeServer.getInstance();
        String token = bob.getCredentials().accessToken;
        // The topic is set straight on the server with Bob's token, so it sits in the history
        // between the joins and m1.
        server.call(new Host.Succeeds<>(), () -> server.sendEvent(token, alpha, Event.EVENT_TYPE_STATE_ROOM_TOPIC, "",
                JsonParser.parseString("{\"topic\": \"Plans\"}")));
        for (int i = 1; i <= 25; i++) {
            Host.say(bob, alpha, "m" + i);
        }
        ChatActivity chat = open();
        // 25 messages were sent, but only the rows laid out on screen are children of the list:
        // the newest four.
        assertEquals(Arrays.asList("m22", "m23", "m24", "m25"), rows(chat));
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        drag(list, 2000);
        // One drag reaches the top of what was loaded; m6 there means the first load held the
        // latest 20 messages, m6 to m25.
        assertEquals("m6", rows(chat).get(0));
        // At the top of what is loaded, the next drag brings the older history.
        drag(list, 2000);
        assertEquals(Arrays.asList("Bob joined", "Bob changed the room name to Alpha", "Bob invited " + me,
                me + " joined", "Bob changed the topic to: Plans", "m1"), rows(chat));
    }

    @Test
    public void typedTextShowsAtOnceAndIsMarkedSentWhenTheServerTakesIt() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        ChatActivity chat = open();
        View row = send(chat, "hello Bob");
        assertEquals("Sending...", ((TextView) row.findViewById(R.id.textView)).getText().toString());

        // Once the send completes, the status line ends with the sender, and Bob's own store has
        // the text as the room's latest event, so it went through the server.
        host.settle();
        assertEquals(Arrays.asList(me + " joined", "hello Bob"), lastRows(chat));
        row = lastRow(chat);
        assertTrue(((TextView) row.findViewById(R.id.textView)).getText().toString().endsWith(" - " + me));
        assertEquals("hello Bob", bob.getDataHandler().getStore().getSummary(alpha).getLatestEvent()
                .getContentAsJsonObject().get("body").getAsString());
    }

    @Test
    public void aSendTheServerRefusesKeepsTheRowAndTellsTheUser() {
        Host.roomWith(bob, "Alpha", true);
        ChatActivity chat = open();
        // The account is signed out on the server: its token is refused from now on.
        HomeServer.getInstance().logout(Matrix.getInstance(chat).getDefaultSession().getCredentials().accessToken);
        // The refused send keeps the row, marks it Undeliverable and shows a toast joining
        // unable_to_send_message with the server's error text.
        send(chat, "hello Bob");
        host.settle();
        assertEquals(Arrays.asList(me + " joined", "hello Bob"), lastRows(chat));
        assertEquals("Undeliverable", ((TextView) lastRow(chat).findViewById(R.id.textView)).getText().toString());
        assertEquals(chat.getString(R.string.unable_to_send_message) + ": Unrecognised access token.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMessageFromTheOtherUserArrivesLiveAndIsRead() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        ChatActivity chat = open();
        Host.say(bob, alpha, "are you there?");
        host.settle();
        assertEquals(Arrays.asList(me + " joined", "are you there?"), lastRows(chat));
        // No notification is posted while this room's chat is on screen.
        assertEquals(0, shadowOf(Host.app().getSystemService(NotificationManager.class)).size());

        chat.onBackPressed();
        host.settle();
        TextView count = host.top().findViewById(R.id.textView3);
        // Back on the room list, the count shown for the room is 0 once the chat has shown the
        // message.
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void tappingATextMessageOpensIt() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        Host.say(bob, alpha, "see this");
        ChatActivity chat = open();
        lastRow(chat).findViewById(R.id.chatMessageContainer).performClick();
        host.settle();
        ChatMessageActivity message = (ChatMessageActivity) host.top();
        // trim allows for whitespace around the text on the message screen.
        assertEquals("see this", ((TextView) message.findViewById(R.id.textView)).getText().toString().trim());
    }

    @Test
    public void leavingAfterTheConfirmationClosesTheChatAndTheRoomLeavesTheList() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        MXSession carol = Host.otherUser(".85290000003");
        // Carol joins so that someone still in the room can see this account's membership after it
        // has left.
        bob.getDataHandler().getRoom(alpha).invite(carol.getMyUserId(), new Host.Succeeds<>());
        // Each idle lets the invite land in Carol's session before she joins.
        idle();
        carol.getDataHandler().getRoom(alpha).join(new Host.Succeeds<>());
        idle();
        leave(open());
        assertEquals("leave", carol.getDataHandler().getRoom(alpha).getMember(me).membership);
    }

    @Test
    public void aFailedHistoryRequestIsMadeAgainOnTheNextDrag() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        for (int i = 1; i <= 25; i++) {
            Host.say(bob, alpha, "m" + i);
        }
        ChatActivity chat = open();
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        drag(list, 2000);
        // The homeserver no longer takes this device's access token, so history requests fail.
        HomeServer.getInstance().logout(session().getCredentials().accessToken);
        drag(list, 2000);
        // With the token refused, the history request fails and its error text is shown as a
        // toast.
        assertEquals("Unrecognised access token.", ShadowToast.getTextOfLatestToast());
        int failures = ShadowToast.shownToastCount();
        drag(list, 2000);
        // A failed request does not stop paging: the next drag asks again and fails again, adding
        // one more toast.
        assertEquals(failures + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void aLimitedSyncLoadsTheHistoryAgain() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        Host.say(bob, alpha, "hello");
        ChatActivity chat = open();
        List<String> shown = rows(chat);
        // The sync skipped events, so the SDK has the screen rebuild its timeline.
        MXEventListener listener = ReflectionHelpers.getField(chat, "mRoomEventListener");
        listener.onRoomSyncWithLimitedTimeline(alpha);
        host.settle();
        // The rebuilt timeline shows exactly the rows that were shown before.
        assertEquals(shown, rows(chat));
    }

    @Test
    public void editNameRenamesTheRoom() {
        Host.roomWith(bob, "Alpha", true);
        ChatActivity chat = open();
        shadowOf(chat).clickMenuItem(R.id.action_edit_chatroom_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Weekend plans");
        // The dialog's view is its text field, and the positive button applies the new name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Weekend plans", chat.getSupportActionBar().getTitle());
        // The rename also shows as the newest row.
        assertEquals(me + " changed the room name to Weekend plans", lastRows(chat).get(1));
    }

    @Test
    public void addFriendInvitesTheTappedFriendAndTheRedPocketNeedsARoomOfTwo() {
        String solo = myRoom(false);
        // Bob is put on this account's presence list so that he is the first entry of the friend
        // list.
        session().getPresenceApiClient().modifyPresenceList(Arrays.asList(bob.getMyUserId()), null, new Host.Succeeds<>());
        idle();
        ChatActivity chat = open();
        // A room of one hides the red pocket; inviting Bob makes it two, and then the item shows.
        assertFalse(item(chat, R.id.action_red_pocket).isVisible());
        shadowOf(chat).clickMenuItem(R.id.action_add_friend_to_chatroom);
        host.settle();
        FriendListActivity friends = (FriendListActivity) host.top();
        // FriendListActivity serves both the friend picker and the member list, and the title
        // tells them apart.
        assertEquals(chat.getString(R.string.Add_Friend), friends.getTitle());
        ListView list = friends.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        // Picking a friend returns straight to the chat, with the invite as the newest row and Bob
        // invited in the room.
        assertEquals(chat, host.top());
        assertEquals(me + " invited Bob", lastRows(chat).get(1));
        assertEquals("invite", bob.getDataHandler().getRoom(solo).getMember(bob.getMyUserId()).membership);
        assertTrue(item(chat, R.id.action_red_pocket).isVisible());
    }

    @Test
    public void aTapOnTheToolbarListsTheMembers() {
        Host.roomWith(bob, "Alpha", true);
        ChatActivity chat = open();
        chat.findViewById(R.id.toolbar).performClick();
        host.settle();
        FriendListActivity members = (FriendListActivity) host.top();
        assertEquals(chat.getString(R.string.room_member_list), members.getTitle());
        ListView list = members.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        }
        // Bob comes first, then this account, shown by its number in the +852 form.
        assertEquals(Arrays.asList("Bob", "+852 12345678"), names);
    }

    @Test
    public void voiceAndVideoCallsOpenTheCallScreenWhichHangsUp() {
        Host.roomWith(bob, "Alpha", true);
        ChatActivity chat = open();
        // Voice and video go through the same steps, and kinds holds the text each call screen
        // must show.
        int[] items = {R.id.action_voice_call, R.id.action_video_call};
        int[] kinds = {R.string.call_voice, R.string.call_video};
        for (int i = 0; i < items.length; i++) {
            assertTrue(item(chat, items[i]).isEnabled());
            shadowOf(chat).clickMenuItem(items[i]);
            host.settle();
            CallViewActivity call = (CallViewActivity) host.top();
            assertEquals("Alpha", ((TextView) call.findViewById(R.id.callRoomName)).getText().toString());
            assertEquals(chat.getString(kinds[i]), ((TextView) call.findViewById(R.id.callType)).getText().toString());
            String callId = call.getIntent().getStringExtra(CallViewActivity.EXTRA_CALL_ID);
            call.findViewById(R.id.hangupButton).performClick();
            host.settle();
            assertEquals(chat, host.top());
            // After hang-up the chat is back on top and the calls manager no longer knows the call
            // id.
            assertNull(session().mCallsManager.getCallWithCallId(callId));
        }
    }

    @Test
    public void aRoomThatCannotPlaceACallDisablesTheCallItems() {
        // Bob is invited but has not joined: a room of two, with one member to call.
        myRoom(true);
        ChatActivity chat = open();
        assertTrue(item(chat, R.id.action_red_pocket).isVisible());
        // An invite is enough to make the room two for the red pocket, but not enough to enable
        // the call items.
        assertFalse(item(chat, R.id.action_voice_call).isEnabled());
        assertFalse(item(chat, R.id.action_video_call).isEnabled());
    }

    /**
     * The default session of the app's Matrix, which is this account.
     */
    private static MXSession session() {
        return Matrix.getInstance(Host.app()).getDefaultSession();
    }

    /**
     * Runs the main looper's queued tasks, so the Host.Succeeds callbacks have run before their
     * results are read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A room this account made earlier, alone in it or with Bob invited. */
    private String myRoom(boolean inviteBob) {
        Host.Succeeds<String> made = new Host.Succeeds<>();
        // made.result holds the new room's id only after idle has run its callback.
        session().createRoom("Solo", null, "private", null, "forbidden", made);
        idle();
        if (inviteBob) {
            session().getDataHandler().getRoom(made.result).invite(bob.getMyUserId(), new Host.Succeeds<>());
            idle();
        }
        return made.result;
    }

    /** The item of the chat's menu as the toolbar holds it. */
    private static MenuItem item(ChatActivity chat, int id) {
        // The item is read from the toolbar's own menu, where the chat's visibility and enabled
        // settings show.
        return ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Leaves the room through the menu and its confirmation; the room list is back, without it. */
    private void leave(ChatActivity chat) {
        shadowOf(chat).clickMenuItem(R.id.action_dismiss_chatroom);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.dialog_dismiss_chatroom), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(chat.isDestroyed());
        // The room list is empty afterwards, because the room left was this account's only room in
        // these tests.
        assertEquals(0, ((ListView) ((ChatRoomListActivity) host.top()).findViewById(R.id.listView)).getChildCount());
    }

    private ChatActivity open() {
        host.launch(LogoActivity.class, null);
        host.settle();
        ListView listView = host.top().findViewById(R.id.listView);
        // The list is laid out at 480 by 800 so that it has children; without this getChildAt(0)
        // would have no row to tap. The first row is the only room in these tests.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        host.settle();
        return (ChatActivity) host.top();
    }

    /** Types the text, taps send and returns its row as it shows before the server answers. */
    private static View send(ChatActivity chat, String text) {
        EditText field = chat.findViewById(R.id.editText);
        field.setText(text);
        chat.findViewById(R.id.button_send).performClick();
        // The field is emptied as soon as send is tapped.
        assertEquals("", field.getText().toString());
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // A fresh measure and layout at the list's current size make the new row a child before it
        // is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(text, ((TextView) lastRow(chat).findViewById(R.id.textView2)).getText().toString());
        return lastRow(chat);
    }

    private static View lastRow(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // The newest row is the last child, because the list shows the end of the timeline.
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** The rows on screen: a message's text, or a time cell's. */
    private static List<String> rows(ChatActivity chat) {
        RecyclerView rv = chat.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView body = row.findViewById(R.id.textView2);
            // Message rows hold their text in textView2, and there textView is the status line;
            // rows without textView2, such as time cells, use textView.
            rows.add(((TextView) (body != null ? body : row.findViewById(R.id.textView))).getText().toString());
        }
        return rows;
    }

    private static List<String> lastRows(ChatActivity chat) {
        List<String> rows = rows(chat);
        // The last two rows; this fails when fewer than two are on screen.
        return rows.subList(rows.size() - 2, rows.size());
    }

    /** A finger drags the list by dy pixels (down: towards older rows). */
    private void drag(RecyclerView rv, int dy) {
        long t = SystemClock.uptimeMillis();
        // The finger starts a quarter of the way down the list and moves in ten steps of dy/10,
        // which is 200 px each for dy 2000, then lifts at y + dy 200 ms later.
        float x = rv.getWidth() / 2f;
        float y = rv.getHeight() / 4f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        // settle lets any history request the drag started finish before the caller checks.
        host.settle();
    }
}
