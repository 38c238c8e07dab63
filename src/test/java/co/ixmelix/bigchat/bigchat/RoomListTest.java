/*
 * Tests the room list reached through LogoActivity by a signed-in user. It checks that rooms are
 * ordered newest first with unread counts and that the launcher badge carries the total unread
 * count. It also checks that invitations without messages sort last, that opening a chat clears
 * its count, and that a message arriving while the list is on screen posts a notification that
 * opens the chat. Before each test, a signed-in user and Bob are set up, along with a launcher
 * receiver for the badge broadcast, so the app has a receiver to address.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.RoomSummary;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The room list the app reaches when signed in, its icon badge, its menu and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {
    /**
     * The broadcast action whose "badge_count" extra badge() reads.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Rule
    public final Host host = new Host();
    private MXSession bob;

    @Before
    public void setUp() {
        Host.signIn("85212345678");
        bob = Host.otherUser(".85290000002");
        // The home screen of this device is a launcher that shows the badge broadcasts.
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = "com.example.launcher";
        receiver.name = "com.example.launcher.BadgeReceiver";
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        pm.addOrUpdateReceiver(receiver);
        pm.addIntentFilterForReceiver(new ComponentName(receiver.packageName, receiver.name), new IntentFilter(BADGE));
    }

    @Test
    public void roomsShowNewestFirstWithUnreadCountsAndTheBadgeTotal() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        String beta = Host.roomWith(bob, "Beta", true);
        Host.say(bob, alpha, "one");
        Host.say(bob, beta, "two");
        Host.say(bob, beta, "three");
        ChatRoomListActivity list = start();
        // Beta has the newest message and moves to the top; the counts are 2 and 1, so the badge
        // total is 1 + 2 = 3.
        assertEquals(Arrays.asList("Beta 2", "Alpha 1"), rows(list));
        assertEquals(3, badge());

        Host.say(bob, alpha, "four");
        host.settle();
        // A new message in Alpha moves it above Beta and raises its count to 2, so the badge
        // becomes 2 + 2 = 4.
        assertEquals(Arrays.asList("Alpha 2", "Beta 2"), rows(list));
        assertEquals(4, badge());
    }

    @Test
    public void manyRoomsListTheInvitationsWithoutMessagesLast() {
        // Joined rooms bring their latest event, invitations none; the sync gives them in turn.
        for (int i = 0; i < 16; i++) {
            Host.roomWith(bob, "Joined " + i, true);
            Host.roomWith(bob, "Invited " + i, false);
        }
        List<RoomSummary> order = start().adapter.getRoomSummaryList();
        assertEquals(32, order.size());
        for (int i = 0; i < order.size(); i++) {
            // The first 16 entries must have a latest event and the last 16 none, so all
            // invitations sort below the joined rooms.
            assertEquals(i < 16, order.get(i).getLatestEvent() != null);
        }
    }

    @Test
    public void aTapOpensTheChatAndClearsItsCount() {
        String alpha = Host.roomWith(bob, "Alpha", true);
        Host.say(bob, alpha, "one");
        ChatRoomListActivity list = start();
        assertEquals(Arrays.asList("Alpha 1"), rows(list));
        ListView listView = list.findViewById(R.id.listView);
        // rows(list) has already laid out the list, which is why getChildAt(0) returns a row here.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        host.settle();
        ChatActivity chat = (ChatActivity) host.top();
        assertEquals("Alpha", chat.getSupportActionBar().getTitle());

        chat.onBackPressed();
        host.settle();
        assertEquals(list, host.top());
        // Returning to the list shows the room's count at 0, and the badge total drops to 0.
        assertEquals(Arrays.asList("Alpha 0"), rows(list));
        assertEquals(0, badge());
    }

    @Test
    public void aMessageInARoomNotOnScreenIsNotifiedAndTheNotificationOpensIt() throws Exception {
        String alpha = Host.roomWith(bob, "Alpha", true);
        // The list is on screen rather than the chat, so Bob's message must raise a notification.
        start();
        Host.say(bob, alpha, "are you there?");
        host.settle();
        ShadowNotificationManager notifications = shadowOf(Host.app().getSystemService(NotificationManager.class));
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Alpha", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("are you there?", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the notification's intent opens the chat, and the notification is then removed.
        posted.contentIntent.send();
        host.settle();
        ChatActivity chat = (ChatActivity) host.top();
        assertEquals("Alpha", chat.getSupportActionBar().getTitle());
        assertEquals(0, notifications.size());
    }

    private ChatRoomListActivity start() {
        host.launch(LogoActivity.class, null);
        host.settle();
        return (ChatRoomListActivity) host.top();
    }

    /** Each row on screen as "name count". */
    private static List<String> rows(ChatRoomListActivity list) {
        ListView listView = list.findViewById(R.id.listView);
        // A ListView creates its child rows only during layout, so measuring and laying it out at
        // 480x800 is needed before getChildCount counts anything.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textView1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textView3)).getText());
        }
        return rows;
    }

    /** The count of the launcher's latest badge broadcast. */
    private static int badge() {
        // Scans from the newest broadcast backwards, so the first BADGE intent found is the latest
        // one.
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        // Returns -1 when no badge broadcast was sent, which never matches an expected count.
        return -1;
    }
}
