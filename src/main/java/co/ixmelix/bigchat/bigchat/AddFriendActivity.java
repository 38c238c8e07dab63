/*
 * Turns a typed phone number into a Matrix user ID and adds that ID to the presence list. Each
 * edit, and each country picked in CountryListActivity, runs translatePhoneNumber. It parses the
 * text against countryCode and stores the result in phoneNumber, which the done action needs. The
 * done action looks up the ID's display name: success sets isExisted and adds the ID, while a
 * Matrix error offers an SMS invite first. sendSMS stores the number and message in fields while a
 * SEND_SMS permission request is pending, and addFriend's callback reads them to decide whether to
 * close.
 */
package co.ixmelix.bigchat.bigchat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.ui.BigChatApiCallback;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.rest.model.MatrixError;

import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164;
import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;

public class AddFriendActivity extends BaseActivity {
    Button countryListButton;
    TextView intPhoneNumberShowLabel;
    PhoneNumberUtil phoneUtil;
    EditText phoneInputTextField;
    AsYouTypeFormatter phoneNumberFormatter;
    String countryCode;
    Context mContext;
    TelephonyManager telManager;
    Phonenumber.PhoneNumber phoneNumber;
    SharedPreferences preferences;
    /**
     * sendSMSPhoneNumber and sendSMSMessage hold an SMS while its permission request is pending. A
     * non-null message stops addFriend's callback from finishing, which leaves closing to
     * onRequestPermissionsResult.
     */
    private String sendSMSPhoneNumber;
    private String sendSMSMessage;
    public static final String EXTRA_MATRIX_ID = "matrix_id";
    private MXSession mSession;
    /**
     * Set to true only when the display name lookup succeeds; addFriend's callback uses it to
     * choose between the confirmation dialog and closing.
     */
    boolean isExisted = false;
    String myName;

    /**
     * Matched in onRequestPermissionsResult to resume a deferred SMS.
     */
    private final static int PERM_REQ_SEND_SMS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);

        allowActionBarBack();
        mContext = this;

        phoneUtil = PhoneNumberUtil.getInstance();
        preferences = getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);
        myName = preferences.getString("name", "");


        // The session is chosen by the matrix ID passed in the starting intent's EXTRA_MATRIX_ID.
        mSession = Matrix.getMXSession(this, getIntent().getStringExtra(EXTRA_MATRIX_ID));

        this.phoneInputTextField = findViewById(R.id.register_phone_number_editText);
        this.intPhoneNumberShowLabel = findViewById(R.id.register_int_number_textView);
        assert (intPhoneNumberShowLabel != null);
        intPhoneNumberShowLabel.setText("");

        this.countryListButton = findViewById(R.id.register_country_list_button);
        assert (countryListButton != null);
        countryListButton.setOnClickListener(v -> {
            Intent i = new Intent(mContext, CountryListActivity.class);
            // Request code 200 is matched in onActivityResult to read the chosen country.
            startActivityForResult(i, 200);
        });

        telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Upper-casing gives the region form the parser takes, e.g. "us" becomes "US"; an empty
        // string means no network country is known.
        this.countryCode = telManager.getNetworkCountryIso().toUpperCase();


        /* use the network country if known, otherwise let the user pick one */
        if (!countryCode.equals("")) {

            //get the default language
            String systemLanguage = Locale.getDefault().getISO3Language();
            //create the correct locale

            Locale locale = new Locale(systemLanguage, countryCode);
            // 0 means the region has no calling code. For "US" the code is 1, so the button reads
            // "+1 " followed by the country name.
            int code = phoneUtil.getCountryCodeForRegion(countryCode);
            /* a calling code exists for this region */
            if (code != 0) {

                String desc = "+" + phoneUtil.getCountryCodeForRegion(countryCode) + " " + locale.getDisplayCountry();
                countryListButton.setText(desc);
                // Clears the label; parsing an empty string throws, so phoneNumber stays null
                // until something is typed.
                translatePhoneNumber("");
            }
            else {
                // Input stays disabled until a country is picked; onActivityResult enables it
                // again.
                phoneInputTextField.setEnabled(false);
            }
        }
        else
            countryListButton.setEnabled(true);

        phoneNumberFormatter = phoneUtil.getAsYouTypeFormatter(countryCode);

        this.phoneInputTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole text is parsed again on every edit, so phoneNumber always matches the
                // current input or is null.
                translatePhoneNumber(s.toString());
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_friend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        // Without a parsed number, the done item falls through to the superclass like any other
        // item.
        if (item.getItemId() == R.id.action_done && this.phoneNumber != null) {

            // E.164 always starts with '+', which substring(1) drops. For example, +14155550100
            // becomes "@.14155550100:matrix.messenger.example".
            String e164 = this.phoneUtil.format(this.phoneNumber, E164);
            final String userID = String.format("@.%s:%s", e164.substring(1), "matrix.messenger.example");
            // The display name request serves as an existence test: a successful reply means the
            // ID has a profile.
            mSession.getProfileApiClient().displayname(userID, new BigChatApiCallback<String>(this) {
                @Override
                public void onSuccess(String displayName) {
                    isExisted = true;
                    addFriend(userID);
                }

                @Override
                public void onMatrixError(MatrixError matrixError) {
                    // Any Matrix error is treated as the number not being on the service. Both
                    // buttons still add the ID; yes also sends an invite first.
                    new AlertDialog.Builder(AddFriendActivity.this)
                            .setMessage(getString(R.string.dialog_phone_not_in_bigchat, phoneUtil.format(phoneNumber, INTERNATIONAL)))
                            .setTitle(R.string.dialog_Warning)
                            .setPositiveButton(R.string.yes, (dialog, id) -> {
                                // sendSMS may only store the message and ask for permission.
                                // addFriend then runs at once, and its callback will not finish
                                // while the message is still pending.
                                sendSMS(phoneUtil.format(phoneNumber, INTERNATIONAL),
                                        getString(R.string.sms_invite_download, myName));
                                dialog.dismiss();
                                addFriend(userID);
                            })
                            .setNegativeButton(R.string.no, (dialog, id) -> {
                                dialog.dismiss();
                                addFriend(userID);
                            })
                            .create()
                            .show();
                }
            });


            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200 && resultCode == RESULT_OK) {
            phoneInputTextField.setEnabled(true);
            // The picked region replaces countryCode, and the current text is parsed again under
            // it, so a number typed earlier is reinterpreted.
            this.countryCode = data.getStringExtra("locale");
            String countryDesc = "+" + data.getStringExtra("code") + " " + data.getStringExtra("country");
            countryListButton.setText(countryDesc);
            translatePhoneNumber(phoneInputTextField.getText().toString());
            Log.d("devlog", data.getStringExtra("country"));
            Log.d("devlog", data.getStringExtra("locale"));
            Log.d("devlog", data.getStringExtra("code"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case PERM_REQ_SEND_SMS:
                // An empty result array means the request was interrupted. In every case the
                // screen finishes here, because addFriend left closing to this point.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        realSendSMS(sendSMSPhoneNumber, sendSMSMessage);
                        sendSMSPhoneNumber = null;
                        sendSMSMessage = null;
                }
                finish();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Updates phoneNumber and the label from the input. If parsing throws, phoneNumber becomes
     * null and the label keeps its previous text.
     */
    private void translatePhoneNumber(String inputPhoneNumber) {
        // Empty input clears the label but still goes on to parse; that throws and sets
        // phoneNumber to null.
        if (inputPhoneNumber.equals(""))
            this.intPhoneNumberShowLabel.setText("");
        try {
            // National numbers are read in countryCode's region, while a leading '+' overrides it.
            // For example, "4155550100" under "US" is shown as "+1 415-555-0100".
            this.phoneNumber = this.phoneUtil.parse(inputPhoneNumber, this.countryCode);
            String out = this.phoneUtil.format(this.phoneNumber, INTERNATIONAL);
            Log.d("devlog", out);

            this.intPhoneNumberShowLabel.setText(out);
        } catch (Exception e) {
            this.phoneNumber = null;
            Log.d("devlog", e.getMessage());
        }
    }

    final void sendSMS(String phoneNumber, String message) {
        Log.d("phoneNumber", phoneNumber);
        Log.d("Message", message);
        // Without the permission, the arguments are stored for onRequestPermissionsResult rather
        // than sent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            // keep the message until the permission result arrives
            this.sendSMSPhoneNumber = phoneNumber;
            this.sendSMSMessage = message;
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.SEND_SMS }, PERM_REQ_SEND_SMS);

        }
        else
            realSendSMS(phoneNumber, message);
    }

    private void realSendSMS(String phoneNumber, String message) {
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, null, null);
    }

    /**
     * Adds the ID to the presence list. The confirmation dialog is shown only for IDs found to
     * exist; otherwise the screen closes, or once an SMS waiting for the permission is handled.
     */
    final void addFriend(String userID) {
        ArrayList<String> userIDs = new ArrayList<>();
        // The presence API takes a list, so the single ID is wrapped in one.
        userIDs.add(userID);
        mSession.getPresenceApiClient().modifyPresenceList(userIDs, null, new BigChatApiCallback<Void>(this) {
            @Override
            public void onSuccess(Void aVoid) {
                // For an ID that exists, the dialog's OK button closes the screen. Otherwise the
                // screen closes at once unless an SMS is still waiting for permission.
                if (isExisted)
                    new AlertDialog.Builder(AddFriendActivity.this)
                            .setMessage(R.string.dialog_friend_added)
                            .setPositiveButton(R.string.ok, (dialog, id) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .create()
                            .show();
                else if (sendSMSMessage == null)
                    finish();
            }
        });

    }
}
