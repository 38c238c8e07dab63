/*
 * Checks that the phone-contact sync turns numbers from the device address book into presence-list
 * entries and friend-list rows. A fake content provider serves a static list of numbers. A @Before
 * method clears that list, registers the provider and signs in. Each test fills the list, then
 * startAndSync launches the app and polls until the sync service stops itself. Assertions read the
 * server-side presence list and, in one case, the rendered friend list.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.MXSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    @Rule
    public final Host host = new Host();

    /** Starts the app, then waits for ContactSyncService's worker to finish the sync. */
    private void startAndSync() {
        host.launch(LogoActivity.class, null);
        host.settle();
        for (Service s : host.services) {
            // Polls only ContactSyncService instances, every 20 ms for at most 500 rounds, so a
            // sync that never calls stopSelf ends the wait after about 10 seconds instead of
            // hanging the test.
            for (int i = 0; s instanceof ContactSyncService && !shadowOf(s).isStoppedBySelf() && i < 500; i++) {
                Host.sleep(20);
            }
        }
        // A second settle runs whatever main-thread work the finished sync posted before the
        // assertions read state.
        host.settle();
    }

    /** The phone's contacts: the phone rows ContactManager reads. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the tests reach the
         * rows only through this shared list; phone() clears it so numbers do not carry over
         * between tests.
         */
        static final List<String> numbers = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any other URI yields null, so only the phone-number table looks populated.
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return null;
            }
            // One NUMBER column, with each string becoming one row in list order.
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String number : numbers) {
                rows.addRow(new Object[] {number});
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void phone() {
        Contacts.numbers.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Host.signIn("85290000001");
    }

    @Test
    public void contactsBecomeFriends() {
        MXSession bob = Host.otherUser(".85291234567");
        bob.getMyUser().updateDisplayName("Bob", new Host.Succeeds<>());
        // A local number with no country code and a foreign one in international form; the
        // expected ids show the first gaining 852 in front and spaces and plus signs being
        // dropped.
        Contacts.numbers.addAll(Arrays.asList("9123 4567", "+44 7911 123456"));
        startAndSync();
        assertEquals(Arrays.asList("@.85291234567:matrix.messenger.example", "@.447911123456:matrix.messenger.example"),
                FriendsTest.presenceIds());

        host.top().onOptionsItemSelected(new RoboMenuItem(R.id.action_friend_list));
        host.settle();
        // Both numbers are on the presence list, but only Bob has an account made in this test,
        // and only his row is shown.
        assertEquals(Arrays.asList("Bob"), FriendsTest.names((FriendListActivity) host.top()));
    }

    @Test
    public void contactWithAnInvalidNumberIsSkipped() {
        // "12" is too short to be a phone number, so the expected presence list holds only the
        // second number.
        Contacts.numbers.addAll(Arrays.asList("12", "+852 6123 4568"));
        startAndSync();
        assertEquals(Arrays.asList("@.85261234568:matrix.messenger.example"), FriendsTest.presenceIds());
    }
}
