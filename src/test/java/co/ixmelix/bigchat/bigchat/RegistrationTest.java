/*
 * Covers signing up: it accepts the terms, enters a phone number, picks a country from a
 * searchable list and registers, which creates or logs into the chat account and opens the name
 * screen. The tests check the number label for each country, the country filter by name and by
 * dialing-code prefix, and the warning for an invalid number. They also check the sign-up-again
 * question for a known number, reuse of an existing chat account, and the name screen prefilled
 * from the server. The telephony country is set to "hk" before each test, so Hong Kong (+852) is
 * the starting country.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrix.androidsdk.HomeServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration (terms, phone, country list, chat account) and the display-name screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * UID is the dialing code 852 followed by the typed local number 51234567.
     */
    private static final String UID = "85251234567";
    /**
     * The chat id built from UID, which the register flow is expected to set as the default.
     */
    private static final String ME = "@.85251234567:matrix.messenger.example";
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        // Setting the network country to "hk" is what makes +852 the preselected country.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("hk");
    }

    @Test
    public void termsPhoneAndCountryRegisterTheChatAccountAndOpenTheNameScreen() {
        host.launch(LogoActivity.class, null);
        host.settle();
        host.top().findViewById(R.id.agree_button).performClick();
        host.settle();
        RegisterActivity register = (RegisterActivity) host.top();
        Button country = register.findViewById(R.id.register_country_list_button);
        assertTrue(country.getText().toString(), country.getText().toString().startsWith("+852 "));
        type(register, "7400123456");
        // Under +852 the ten digits are shown as typed, with no grouping.
        assertEquals("+852 7400123456", label(register));

        country.performClick();
        host.settle();
        search("kingdom");
        tap("GB");
        assertEquals("+44 United Kingdom", country.getText().toString());
        // After switching to GB, the same digits are grouped as "7400 123456" after +44.
        assertEquals("+44 7400 123456", label(register));

        register.findViewById(R.id.register_phone_button).performClick();
        host.settle();
        assertEquals(RegisterNameActivity.class, host.top().getClass());
        // The id is built from the GB dialing code 44 plus the typed digits, 447400123456.
        String me = "@.447400123456:matrix.messenger.example";
        assertEquals(me, Matrix.defaultMatrixId(Host.app()));
        assertEquals(me, host.top().getIntent().getStringExtra(RegisterNameActivity.EXTRA_MATRIX_ID));
        // The saved token must be the one BackendServer issued for that full number, and the saved
        // country code is lowercase.
        assertEquals(BackendServer.get().tokenOf("447400123456"), prefs().getString("token", null));
        assertEquals("gb", prefs().getString("country", null));
    }

    @Test
    public void countryListFiltersByNameAndCodePrefixAndReturnsTheTappedCountry() {
        RegisterActivity register = host.launch(RegisterActivity.class, null);
        Button country = register.findViewById(R.id.register_country_list_button);
        country.performClick();
        host.settle();

        // The unfiltered count is taken first, so the check that the search narrows the list has a
        // baseline.
        int all = shown().size();
        search("LAND");
        assertTrue(shown().size() < all);
        List<String> names = new ArrayList<>();
        for (CountryItem item : shown()) {
            // Names are lowercased before the check, so "LAND" matches "Switzerland" and
            // "Iceland"; the name search ignores case.
            assertTrue(item.name, item.name.toLowerCase().contains("land"));
            names.add(item.name);
        }
        assertTrue(names.toString(), names.contains("Switzerland") && names.contains("Iceland"));

        search("85");
        List<String> regions = new ArrayList<>();
        for (CountryItem item : shown()) {
            assertTrue(item.code, item.code.startsWith("85"));
            regions.add(item.locale);
        }
        // "85" filters on the start of the code: HK (852) and MO (853) appear, while WS, whose
        // code 685 only contains "85", does not.
        assertTrue(regions.toString(), regions.contains("HK") && regions.contains("MO") && !regions.contains("WS"));

        String hongKong = tap("HK");
        assertEquals(RegisterActivity.class, host.top().getClass());
        // The button shows the tapped row's own name after "+852 ", so the expected label comes
        // from the row and not a fixed string.
        assertEquals("+852 " + hongKong, country.getText().toString());
    }

    @Test
    public void invalidNumberShowsTheWarningAndSendsNothing() {
        RegisterActivity register = host.launch(RegisterActivity.class, null);
        // With +852, the input "1234" is the full number 8521234, which must get no token.
        type(register, "1234");
        Button button = register.findViewById(R.id.register_phone_button);
        button.performClick();
        host.settle();
        answer(R.string.dialog_the_phone_number_is_not_valid, AlertDialog.BUTTON_POSITIVE);
        // After the warning is dismissed, the button is enabled again and the progress bar is
        // hidden, so the user can retry.
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, register.findViewById(R.id.progressBar).getVisibility());
        assertNull(BackendServer.get().tokenOf("8521234"));
        assertNull(Matrix.defaultMatrixId(Host.app()));
    }

    @Test
    public void registeredNumberAsksToSignUpAgainNoThenYes() throws Exception {
        // Registering the number beforehand makes it known to BackendServer; its token is kept to
        // compare with the one issued later.
        String oldToken = ServiceFactory.createBigChatService(Host.app()).register("hk", 852, "+" + UID).execute().body().token;
        RegisterActivity register = host.launch(RegisterActivity.class, null);
        type(register, "51234567");
        Button button = register.findViewById(R.id.register_phone_button);
        button.performClick();
        host.settle();
        // Answering No leaves the user on the register screen with the button usable.
        answer(R.string.dialog_resignup_question, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(button.isEnabled());

        button.performClick();
        host.settle();
        // Answering Yes registers again; the stored token must be a new one.
        answer(R.string.dialog_resignup_question, AlertDialog.BUTTON_POSITIVE);
        assertEquals(RegisterNameActivity.class, host.top().getClass());
        assertEquals(ME, Matrix.defaultMatrixId(Host.app()));
        String token = prefs().getString("token", null);
        assertEquals(BackendServer.get().tokenOf(UID), token);
        assertNotEquals(oldToken, token);
    }

    @Test
    public void existingChatAccountIsLoggedIntoInstead() {
        // An earlier install made the chat account and named it; this install starts over.
        Host.signIn(UID);
        Matrix.getInstance(Host.app()).getDefaultSession().getMyUser().updateDisplayName("Old Name", new Host.Succeeds<>());
        shadowOf(Looper.getMainLooper()).idle();
        Matrix.logout(Host.app());

        RegisterActivity register = host.launch(RegisterActivity.class, null);
        type(register, "51234567");
        register.findViewById(R.id.register_phone_button).performClick();
        host.settle();
        assertEquals(RegisterNameActivity.class, host.top().getClass());
        assertEquals(ME, Matrix.defaultMatrixId(Host.app()));
        // The name field shows the display name already on the server, which confirms the flow
        // logged into the existing account.
        assertEquals("Old Name", ((EditText) host.top().findViewById(R.id.activity_register_name_nameedittext)).getText().toString());
    }

    @Test
    public void displayNameIsPrefilledFromTheServerStoredAndLeadsToTheRoomList() {
        Host.signIn(UID);
        // Named on the server, e.g. from another device; this session has not seen it.
        HomeServer.getInstance().setDisplayName(Matrix.getInstance(Host.app()).getDefaultSession().getCredentials().accessToken, "Alice");
        Intent intent = new Intent(Host.app(), RegisterNameActivity.class).putExtra(RegisterNameActivity.EXTRA_MATRIX_ID, ME);
        RegisterNameActivity screen = host.launch(RegisterNameActivity.class, intent);
        host.settle();
        EditText name = screen.findViewById(R.id.activity_register_name_nameedittext);
        assertEquals("Alice", name.getText().toString());

        name.setText("Alice Chan");
        screen.findViewById(R.id.activity_register_name_nextbutton).performClick();
        host.settle();
        assertEquals("Alice Chan", HomeServer.getInstance().getDisplayName(ME));
        assertEquals(ChatRoomListActivity.class, host.top().getClass());
    }

    private static SharedPreferences prefs() {
        // "MyPreferences" is the file in which registration stores "token" and "country".
        return Host.app().getSharedPreferences("MyPreferences", 0);
    }

    private static void type(Activity register, String digits) {
        ((EditText) register.findViewById(R.id.register_phone_number_editText)).setText(digits);
    }

    private static String label(Activity register) {
        return ((TextView) register.findViewById(R.id.register_int_number_textView)).getText().toString();
    }

    private void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    private void search(String query) {
        ((SearchView) host.top().findViewById(R.id.searchView)).setQuery(query, false);
        host.settle();
    }

    /**
     * Reads every adapter item, including rows off screen, so filter checks do not depend on
     * layout.
     */
    private List<CountryItem> shown() {
        ListView list = host.top().findViewById(R.id.listView);
        List<CountryItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((CountryItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** Taps the shown row of that region and returns the name it shows. */
    private String tap(String region) {
        ListView list = host.top().findViewById(R.id.listView);
        List<CountryItem> items = shown();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).locale.equals(region)) {
                // The row is built through the adapter's getView so its displayed name can be read
                // without laying out the list.
                View row = list.getAdapter().getView(i, null, list);
                String name = ((TextView) row.findViewById(R.id.normal_list_cell_first_line)).getText().toString();
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                host.settle();
                return name;
            }
        }
        // Fails the test when the region is not among the filtered items.
        throw new AssertionError(region + " not shown");
    }
}
