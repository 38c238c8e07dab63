/*
 * Registers a phone number with the BigChat backend and then with a Matrix homeserver. Typed
 * digits are parsed against a region code into phoneNumber on every edit. The region comes from
 * the mobile network or from CountryListActivity. The register button sends that number, and the
 * shared registrationCallback routes the answer either to onRegistrationSuccess or to
 * onRegistrationFailure. On success the returned credentials are stored and the uid is registered
 * on Matrix, falling back to login when the account already exists. A Matrix success opens
 * RegisterNameActivity; failures re-enable the button and hide the progress bar, some only after a
 * dialog is answered.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.net.ApiCallback;
import co.ixmelix.bigchat.bigchat.net.BigChatService;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.matrix.androidsdk.HomeserverConnectionConfig;
import org.matrix.androidsdk.rest.callback.SimpleApiCallback;
import org.matrix.androidsdk.rest.model.MatrixError;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity {
    private TextView intPhoneNumberShowLabel;
    private EditText phoneInputTextField;
    private Button countryListButton;
    private PhoneNumberUtil phoneUtil;
    private Button registerButton;
    /**
     * Last successful parse of the input, or null when the current text does not parse; the
     * register click and reSignUp read it.
     */
    private Phonenumber.PhoneNumber phoneNumber;
    /**
     * Region used to read numbers typed without a leading plus; set from the network ISO code or
     * from the "locale" extra returned by the country list.
     */
    private String countryCode;
    private BigChatService apiService;
    /**
     * Shared by register and reSignUp, so both requests end in the same success and failure
     * handling.
     */
    private retrofit2.Callback<BigChatService.RegisterResponse> registrationCallback;
    private ProgressBar progressBar;
    private static final String LOG_TAG = "RegisterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Get view
        phoneInputTextField = findViewById(R.id.register_phone_number_editText);
        intPhoneNumberShowLabel = findViewById(R.id.register_int_number_textView);
        registerButton = findViewById(R.id.register_phone_button);
        countryListButton = findViewById(R.id.register_country_list_button);
        progressBar = findViewById(R.id.progressBar);

        // Register button click listener
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A number can parse yet still be invalid for its region, so both the null check
                // and isValidNumber are needed before sending.
                if (phoneNumber == null || !phoneUtil.isValidNumber(phoneNumber)) {
                    new AlertDialog.Builder(RegisterActivity.this)
                            .setTitle(R.string.dialog_Warning)
                            .setMessage(R.string.dialog_the_phone_number_is_not_valid)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {}
                            }).show();
                }
                else {

                    // Blocks a second request while this one is pending; only the failure paths
                    // turn it back on, since success leaves this screen.
                    registerButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);

                    // For a number of "GB" this gives country "gb", code 44 and phone in E.164
                    // form, such as "+44" followed by the national digits with no spaces. Country
                    // and code come from the number, which may carry another country's code.
                    String phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    String country = phoneUtil.getRegionCodeForNumber(phoneNumber).toLowerCase();
                    int code = phoneNumber.getCountryCode();

                    Call<BigChatService.RegisterResponse> call = apiService.register(country, code, phone);
                    call.enqueue(registrationCallback);
                }
            }
        });


        // button click listener
        countryListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countryListIntent = new Intent(RegisterActivity.this, CountryListActivity.class);
                // Request code 200 must match the case handled in onActivityResult.
                startActivityForResult(countryListIntent, 200);
            }
        });


        // Must be set before translatePhoneNumber below and before any text change, both of which
        // call into phoneUtil.
        phoneUtil = PhoneNumberUtil.getInstance();
        // detect network country code

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Android returns a lowercase two-letter code such as "gb", or an empty string when the
        // network country is unknown; libphonenumber expects uppercase regions, hence the
        // conversion below.
        countryCode = telManager.getNetworkCountryIso();

        if ((countryCode != null) && !(countryCode.isEmpty())) {

            countryCode = countryCode.toUpperCase();
            String systemLanguage = Locale.getDefault().getISO3Language();

            // Pairs the system language with the network country, so the country name below is
            // shown in the user's language.
            Locale locale = new Locale(systemLanguage, countryCode);

            int code = phoneUtil.getCountryCodeForRegion(countryCode);

            // getCountryCodeForRegion returns 0 for an unknown region, in which case the button
            // keeps its layout text; for "GB" it gives 44 and an English system shows "+44 United
            // Kingdom".
            if (code != 0)
            {
                String status = String.format(locale, "+%d %s", phoneUtil.getCountryCodeForRegion(countryCode), locale.getDisplayCountry());
                countryListButton.setText(status);
                // Clears the label; the empty string then fails to parse, so phoneNumber starts
                // out null.
                translatePhoneNumber("");
            }
        }


        // change the listen of text field
        phoneInputTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                //s contains the current text content
                //start is the number of the first char modified
                //count is the number of chars (old text) removed
                //after is the number of new chars added

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole text is reparsed on each edit, so phoneNumber always reflects the
                // current content rather than the previous one.
                translatePhoneNumber(s.toString());
            }
        });

        // Listeners only run after onCreate returns, so creating the service here still precedes
        // its first use in a click.
        apiService = ServiceFactory.createBigChatService(this);

        registrationCallback = new ApiCallback<BigChatService.RegisterResponse>() {

            @Override
            public void onFailure(Call<BigChatService.RegisterResponse> call, Throwable t) {
                // An ApiError carries the server's JSON body; any other throwable is passed on
                // with a null body, which leads to the generic "Network Error" dialog.
                if (t instanceof ApiError) {
                    RegisterActivity.this.onRegistrationFailure(null, ((ApiError) t).errorBody());
                } else {
                    RegisterActivity.this.onRegistrationFailure(t, null);
                }

            }
            @Override
            public void onSuccess(Call<BigChatService.RegisterResponse> call, Response<BigChatService.RegisterResponse> response) {
                // The body is passed on unchecked and onRegistrationSuccess reads its fields
                // directly.
                RegisterActivity.this.onRegistrationSuccess(response.body());
            }
        };
    }

    /**
     * Translate the input into phone number format
     ** invoked everytime the input string is changed
     ** updating the phoneNumber field
     * @param inputPhoneNumber input number
     */
    private void translatePhoneNumber(String inputPhoneNumber) {

        // Empty input clears the label, then still falls through to the parse, whose failure
        // resets phoneNumber to null.
        if (inputPhoneNumber.equals("")) {
            intPhoneNumberShowLabel.setText("");
        }
        try {
            // Input without a leading plus is read as a national number of countryCode; a "+"
            // prefix overrides it. With "GB", "07911123456" is formatted as "+44 7911 123456".
            phoneNumber = phoneUtil.parse(inputPhoneNumber, countryCode);
            String out = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            intPhoneNumberShowLabel.setText(out);
        }
        catch (Exception e) {
            // Parse failures are expected while the user is typing. The label keeps its last
            // formatted text, but no earlier number stays to be registered.
            phoneNumber = null;
            Log.d(LOG_TAG, e.getMessage(), e);
        }
    }


    /**
     * Rebuilds the same country, code and E.164 phone as the register click from phoneNumber,
     * sends them to the re-signup endpoint and reuses registrationCallback, so its outcome is
     * handled like a first registration.
     */
    private void reSignUp() {
        String phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        String country = phoneUtil.getRegionCodeForNumber(phoneNumber).toLowerCase();
        int code = phoneNumber.getCountryCode();

        Call<BigChatService.RegisterResponse> call = apiService.reSignUp(country, code, phone);
        call.enqueue(registrationCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 200:
                // A cancelled pick leaves countryCode and the button label unchanged.
                if (resultCode == RESULT_OK) {
                    phoneInputTextField.setEnabled(true);
                    // The "locale" extra holds the region code used for parsing, while "code" and
                    // "country" are only shown on the button.
                    countryCode = data.getStringExtra("locale");
                    countryListButton.setText(String.format("+%s %s", data.getStringExtra("code"), data.getStringExtra("country")));
                    // Re-reads the text already typed against the new region, so phoneNumber
                    // matches the country now shown.
                    translatePhoneNumber(phoneInputTextField.getText().toString());
                    Log.d(LOG_TAG, "country: " + data.getStringExtra("country"));
                    Log.d(LOG_TAG, "locale:  " + data.getStringExtra("locale"));
                    Log.d(LOG_TAG, "code:    " + data.getStringExtra("code"));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Persists uid, token, country and name in the private "MyPreferences" file; apply writes them
     * to disk in the background.
     */
    private void onRegistrationSuccess(BigChatService.RegisterResponse response) {
        SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Log.d(LOG_TAG, "uid:     " + response.uid);
        Log.d(LOG_TAG, "country: " + response.country);
        Log.d(LOG_TAG, "phone:   " + response.phone);
        Log.d(LOG_TAG, "name:    " + response.name);
        editor.putString("uid", response.uid);
        editor.putString("token", response.token);
        editor.putString("country", response.country);
        editor.putString("name", response.name);
        editor.apply();

        HomeserverConnectionConfig hsConfig = Matrix.createHomeserverConnectionConfig();
        // The backend uid becomes the Matrix user name for both registration and the login
        // fallback.
        registerMatrix(hsConfig, response.uid);
    }

    private void registerMatrix(final HomeserverConnectionConfig hsConfig, final String uid) {
        Matrix.register(RegisterActivity.this, hsConfig, uid, new SimpleApiCallback<HomeserverConnectionConfig>(RegisterActivity.this) {
            @Override
            public void onSuccess(HomeserverConnectionConfig info) {
                matrixReady(info);
            }

            @Override
            public void onNetworkError(Exception e) {
                // The base callback handles the error first, then the screen is made usable again
                // for another attempt.
                super.onNetworkError(e);
                registerButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                // M_USER_IN_USE means the uid already has a Matrix account, so it logs in with it
                // instead of failing; the button stays disabled while the login runs.
                if (e.errcode.equals("M_USER_IN_USE")) {
                    loginMatrix(hsConfig, uid);
                }
                else {
                    super.onMatrixError(e);
                    registerButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                super.onUnexpectedError(e);
                registerButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same success path as registerMatrix; every failure here runs the base handler and then
     * restores the button and progress bar.
     */
    private void loginMatrix(final HomeserverConnectionConfig hsConfig, final String uid) {
        Matrix.login(RegisterActivity.this, hsConfig, uid, new SimpleApiCallback<HomeserverConnectionConfig>(RegisterActivity.this) {
            @Override
            public void onSuccess(HomeserverConnectionConfig info) {
                matrixReady(info);
            }

            @Override
            public void onNetworkError(Exception e) {
                super.onNetworkError(e);
                registerButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                super.onMatrixError(e);
                registerButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                super.onUnexpectedError(e);
                registerButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Passes the Matrix user id on to the name screen, and finish removes this screen so Back does
     * not return to registration.
     */
    public void matrixReady(HomeserverConnectionConfig info) {
        String matrixId = info.getCredentials().userId;
        Intent i = new Intent(this, RegisterNameActivity.class);
        i.putExtra(RegisterNameActivity.EXTRA_MATRIX_ID, matrixId);
        startActivity(i);
        finish();
    }


    private void onRegistrationFailure(Throwable e, JsonObject errorResponse) {

        // Only this exact server message offers a re-signup; any other error body, or a null one,
        // shows the generic "Network Error" dialog.
        if ((errorResponse != null) && (errorResponse.get("error").getAsString().equals("Cannot Register Phone Number"))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_Warning)
                    .setMessage(R.string.dialog_resignup_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes keeps the button disabled and the progress bar visible, because
                            // reSignUp starts a new request right away.
                            RegisterActivity.this.reSignUp();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            registerButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                    })
                    .create()
                    .show();

        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_Warning)
                    .setMessage("Network Error")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            registerButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                    })
                    .create()
                    .show();
        }
    }
}
