/*
 * Reads phone numbers from the device contacts, keeps only those libphonenumber accepts as valid,
 * and normalizes them to E.164. The list can be returned as is, as a JSON array, or as Base64 of
 * that JSON's UTF-8 bytes. The singleton instance also maps each number to a Matrix user id on a
 * fixed server and passes the ids to the session's presence API through modifyPresenceList. The
 * outcome of that call is only logged.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import co.ixmelix.bigchat.bigchat.util.Charsets;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

import org.json.JSONArray;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.MatrixError;

public class ContactManager {
    private static ContactManager contactManager;

    private ContactManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public synchronized static ContactManager getContactManager() {
        if (contactManager == null) {
            contactManager = new ContactManager();
        }
        return contactManager;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Singleton: non clone-able
        throw new CloneNotSupportedException();
    }

    public static ArrayList<String> getContacts(Context ctx) {
        ArrayList<String> phoneNumbers = new ArrayList<>();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Reads every phone row. A contact with several numbers contributes each one, and a number
        // stored twice appears twice, since nothing removes duplicates.
        Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                try {
                    // Numbers without a leading + are parsed as Hong Kong numbers; numbers with a
                    // + keep their own country code.
                    Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, "HK");
                    // Invalid numbers and parse failures are dropped without logging. If valid, a
                    // local entry such as 2345 6789 is formatted as +85223456789.
                    if (phoneUtil.isValidNumber(number)) {
                        String e164 = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                        phoneNumbers.add(e164);
                    }
                } catch (Exception e) {
                }
            }
            phones.close();
        }
        return phoneNumbers;
    }

    public static JSONArray getContactsInJSONArray(Context ctx) {
        return new JSONArray(getContacts(ctx));
    }

    public static String getContactsInJSONArrayWithBase64(Context ctx) {
        JSONArray json = getContactsInJSONArray(ctx);
        // Base64.DEFAULT inserts line breaks every 76 output characters and at the end, so the
        // result is multi-line for longer lists.
        return Base64.encodeToString(json.toString().getBytes(Charsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * Turns each contact number into a user id, e.g. "+85212345678" becomes
     * "@.85212345678:matrix.messenger.example". Contacts are read on the calling thread.
     */
    public void syncFriendList(Context context, String matrixId) {
        ArrayList<String> phonesE164 = getContacts(context);
        ArrayList<String> userIDs = new ArrayList<>();
        for (String phoneE164 : phonesE164) {
            String phone = phoneE164;
            // E.164 output always starts with +, so every number loses it here before the id is
            // built.
            if (phone.startsWith("+")) {
                phone = phone.substring(1);
            }
            String userID = String.format("@.%s:%s", phone, "matrix.messenger.example");
            userIDs.add(userID);
        }

        MXSession session = Matrix.getMXSession(context, matrixId);
        // The results are only logged: nothing is retried and the caller is not told whether the
        // sync worked.
        session.getPresenceApiClient().modifyPresenceList(userIDs, null, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                Log.d("ContactManager", "sync complete");
            }

            @Override
            public void onNetworkError(Exception e) {
                Log.w("ContactManager", "failed to sync", e);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Log.w("ContactManager", "failed to sync: " + e.error);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                Log.w("ContactManager", "failed to sync", e);
            }
        });
    }

}
