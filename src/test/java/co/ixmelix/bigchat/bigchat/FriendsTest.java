/*
 * Exercises the friend screens end to end against the server reached through
 * HomeServer.getInstance(). It covers the friend list with its search filter and row avatars,
 * adding a friend by phone number with an optional SMS invitation, picking friends for a group
 * chat, and inviting into a room. A @Before method signs in as one number, creates two other
 * accounts with display names, clears the last SMS record and sets the network country. Helpers
 * walk the UI from the logo screen through the room list to the screen under test, and each step
 * is followed by host.settle() so queued main-thread work runs before state is read.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.rest.model.User;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Full ids of the accounts users() makes from the user names .85290000002 and .85290000003;
     * presence-list calls take ids in this form.
     */
    private static final String BOB = "@.85290000002:matrix.messenger.example";
    private static final String CAROL = "@.85290000003:matrix.messenger.example";
    @Rule
    public final Host host = new Host();
    private String me;
    private MXSession bob;
    private MXSession carol;

    @Before
    public void users() {
        me = Host.signIn("85290000001");
        bob = named(".85290000002", "Bob");
        carol = named(".85290000003", "Carol");
        // The shadow SMS manager keeps the last sent message, so clearing it lets a test assert
        // that nothing was sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The network country lets numbers typed without a country code, such as "6123 4567", be
        // read as 852 numbers, as the expected ids show.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("hk");
    }

    @Test
    public void friendListShowsFiltersAndOpensTheRoomOfTheTwo() {
        bob.getMyUser().updateAvatarUrl("mxc://matrix.messenger.example/bob", new Host.Succeeds<>());
        // Four ids go on the signed-in user's presence list: both named accounts, the user's own
        // id and an id with no account; the expected names show only Carol and Bob, with Carol
        // first.
        session().getPresenceApiClient().modifyPresenceList(Arrays.asList(BOB, CAROL, me,
                "@.85290000009:matrix.messenger.example"), null, new Host.Succeeds<>());
        FriendListActivity list = friendList();
        assertEquals(list.getString(R.string.Friends), list.getTitle());
        assertEquals(Arrays.asList("Carol", "Bob"), names(list));
        // Row 1 is Bob, so his avatar URL must reach that row's user object.
        assertEquals("mxc://matrix.messenger.example/bob", list.adapter.getItem(1).user.getAvatarUrl());

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("bo", false);
        host.settle();
        // The query "bo" applies without being submitted and keeps only Bob, now at position 0.
        assertEquals(Arrays.asList("Bob"), names(list));
        String roomId = tap(list, 0).getStringExtra(ChatActivity.EXTRA_ROOM_ID);
        // Bob's own session knows the room the chat opened, so tapping a friend yields a room
        // shared with them.
        assertNotNull(bob.getDataHandler().getRoom(roomId));

        host.top().onBackPressed();
        host.settle();
        // Back returns to the room list, which friendList() reuses; the list it opens is
        // unfiltered again.
        FriendListActivity again = friendList();
        assertEquals(Arrays.asList("Carol", "Bob"), names(again));
        // Tapping Bob again, now at position 1, must give the same room id, not a new room.
        assertEquals(roomId, tap(again, 1).getStringExtra(ChatActivity.EXTRA_ROOM_ID));
    }

    @Test
    public void aRecycledRowDropsTheAvatarLoadOfItsEarlierFriend() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small PNG is enough to give Bob a real uploaded avatar that the row can load.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        String avatar = HomeServer.getInstance().upload(bob.getCredentials().accessToken, png.toByteArray(), "image/png");
        bob.getMyUser().updateAvatarUrl(avatar, new Host.Succeeds<>());
        session().getPresenceApiClient().modifyPresenceList(Arrays.asList(BOB, CAROL), null, new Host.Succeeds<>());
        FriendListActivity list = friendList();
        ListView listView = list.findViewById(R.id.listView);
        // Bob's row starts loading his avatar, then is reused for Carol, who has none.
        View recycled = list.adapter.getView(1, null, listView);
        // Drawing Carol at position 0 into the view that held Bob must drop the pending load
        // tagged on its image view.
        list.adapter.getView(0, recycled, listView);
        // A fresh view for Bob starts its own load, whose Glide Request is kept as the image
        // view's tag.
        ImageView bobs = list.adapter.getView(1, null, listView).findViewById(R.id.imageView);
        // Waits up to 100 rounds of 50 ms, so a late callback from the earlier load would also
        // have had its chance to land.
        for (int i = 0; i < 100 && !((Request) bobs.getTag()).isComplete(); i++) {
            host.settle(50);
        }
        assertTrue(((Request) bobs.getTag()).isComplete());
        // Bob's picture has arrived, and no load of it is left on Carol's row.
        assertNull(recycled.findViewById(R.id.imageView).getTag());
    }

    @Test
    public void registeredNumberIsAddedAndShownAsFriend() {
        AddFriendActivity add = addFriend();
        // "9000 0002" is Bob's number without its country code, so his account is found and the
        // added dialog appears.
        typeAndDone(add, "9000 0002");
        AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.dialog_friend_added), shadowOf(added).getMessage().toString());
        // Confirming the dialog leaves the friend list on top, now holding Bob.
        added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList("Bob"), names((FriendListActivity) host.top()));
    }

    @Test
    public void unregisteredNumberInPickedCountryGetsAnSmsInvitation() {
        AddFriendActivity add = addFriend();
        ((Button) add.findViewById(R.id.register_country_list_button)).performClick();
        host.settle();
        CountryListActivity countries = (CountryListActivity) host.top();
        ListView rows = (ListView) countries.findViewById(R.id.listView);
        // Scans the country rows for the GB locale and clicks it; add is still used afterwards for
        // typing.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("GB".equals(((CountryItem) rows.getAdapter().getItem(i)).locale)) {
                rows.performItemClick(null, i, i);
            }
        }
        host.settle();
        // A UK number written with its leading zero; with GB picked it must become +44 7911
        // 123456.
        typeAndDone(add, "07911 123456");
        // The positive button of the not-registered dialog accepts the invitation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+44 7911 123456", sms.getDestinationAddress());
        // The invitation is the sms_invite_download string formatted with an empty argument.
        assertEquals(Host.app().getString(R.string.sms_invite_download, ""), sms.getText());
        assertEquals(Arrays.asList("@.447911123456:matrix.messenger.example"), presenceIds());
        // Even without an account, the number's id goes on the presence list and the add screen
        // closes.
        assertTrue(add.isDestroyed());
    }

    @Test
    public void unregisteredNumberWithoutInvitationIsAdded() {
        AddFriendActivity add = addFriend();
        typeAndDone(add, "6123 4567");
        // The negative button declines the SMS, yet the number is still added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(Arrays.asList("@.85261234567:matrix.messenger.example"), presenceIds());
        assertTrue(add.isDestroyed());
    }

    @Test
    public void unparsableNumberDoesNothingOnDone() {
        AddFriendActivity add = addFriend();
        // Bob's number is typed first, then edited into something unparsable.
        ((EditText) add.findViewById(R.id.register_phone_number_editText)).setText("9000 0002");
        // "abc" replaces the earlier text, so done must act on the field's current value, not on
        // Bob's number.
        typeAndDone(add, "abc");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(add, host.top());
        // Neither a dialog, a new screen nor a presence-list entry results.
        assertEquals(new ArrayList<String>(), presenceIds());
    }

    @Test
    public void newGroupChatInvitesTheTickedFriends() {
        session().getPresenceApiClient().modifyPresenceList(Arrays.asList(BOB, CAROL), null, new Host.Succeeds<>());
        ChatRoomListActivity rooms = roomList();
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_chat));
        host.settle();
        FriendListActivity list = (FriendListActivity) host.top();
        // Reached from the room list's new-chat action, the same activity opens in choose mode
        // with its own title.
        assertEquals(list.getString(R.string.Choose_Friends), list.getTitle());
        ListView listView = (ListView) list.findViewById(R.id.listView);
        for (int i = 0; i < 2; i++) {
            // Each tap must tick that row's checkbox, checked by drawing the row again.
            listView.performItemClick(list.adapter.getView(i, null, listView), i, i);
            assertTrue(((CheckBox) list.adapter.getView(i, null, listView).findViewById(R.id.checkBox)).isChecked());
        }
        // Done with both rows ticked opens a chat whose room both friends' sessions hold.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        host.settle();
        Activity chat = host.top();
        assertEquals(ChatActivity.class, chat.getClass());
        String roomId = chat.getIntent().getStringExtra(ChatActivity.EXTRA_ROOM_ID);
        assertNotNull(bob.getDataHandler().getRoom(roomId));
        assertNotNull(carol.getDataHandler().getRoom(roomId));
    }

    @Test
    public void invitingIntoAMissingRoomSaysInvalidRoom() {
        session().getPresenceApiClient().modifyPresenceList(Arrays.asList(BOB), null, new Host.Succeeds<>());
        Intent i = new Intent(Host.app(), FriendListActivity.class);
        // Launched straight into ADDFRIEND mode with a room id no session knows, so the tap cannot
        // invite anyone.
        i.putExtra("type", FriendListActivity.ADDFRIEND);
        i.putExtra("MATRIX_ID", me);
        i.putExtra("ROOM_ID", "!gone:matrix.messenger.example");
        FriendListActivity list = host.launch(FriendListActivity.class, i);
        host.settle();
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The toast text is matched as a literal rather than read from resources.
        assertEquals("Invalid room!", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    private static MXSession named(String userName, String displayName) {
        MXSession session = Host.otherUser(userName);
        session.getMyUser().updateDisplayName(displayName, new Host.Succeeds<>());
        return session;
    }

    private static MXSession session() {
        // The app's default session is the signed-in user, and presence-list changes go through
        // it.
        return Matrix.getInstance(Host.app()).getDefaultSession();
    }

    /**
     * Reads the signed-in user's presence list straight from the server, in the order it returns,
     * so tests check what was stored rather than what a screen shows; ContactSyncTest uses it too.
     */
    static List<String> presenceIds() {
        List<String> ids = new ArrayList<>();
        for (User user : HomeServer.getInstance().getPresenceList(session().getCredentials().accessToken)) {
            ids.add(user.user_id);
        }
        return ids;
    }

    private ChatRoomListActivity roomList() {
        // With a signed-in user, launching LogoActivity ends with the room list on top, as the
        // cast requires.
        host.launch(LogoActivity.class, null);
        host.settle();
        return (ChatRoomListActivity) host.top();
    }

    private FriendListActivity friendList() {
        Activity top = host.top();
        (top instanceof ChatRoomListActivity ? top : roomList()).onOptionsItemSelected(new RoboMenuItem(R.id.action_friend_list));
        host.settle();
        return (FriendListActivity) host.top();
    }

    private AddFriendActivity addFriend() {
        friendList().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        host.settle();
        return (AddFriendActivity) host.top();
    }

    private void typeAndDone(AddFriendActivity add, String number) {
        ((EditText) add.findViewById(R.id.register_phone_number_editText)).setText(number);
        // Done is sent as an options-menu item, the way the action bar delivers it.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        host.settle();
    }

    /** The names the rows show, as the adapter draws them. */
    static List<String> names(FriendListActivity list) {
        ListView listView = (ListView) list.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // Each row is drawn fresh with no recycled view, so the names follow the adapter's
            // current items in order.
            View row = list.adapter.getView(i, null, listView);
            names.add(((TextView) row.findViewById(R.id.textView1)).getText().toString());
        }
        return names;
    }

    private Intent tap(FriendListActivity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // The helper fails unless ChatActivity is on top after the click, and it returns that
        // activity's intent so callers can read the room id.
        listView.performItemClick(list.adapter.getView(position, null, listView), position, position);
        host.settle();
        assertEquals(ChatActivity.class, host.top().getClass());
        return host.top().getIntent();
    }
}
