/*
 * Gets a GCM token for this app instance and registers it with the app's backend under the current
 * user's uid, together with the device model and "android". onHandleIntent runs on the
 * IntentService worker thread and fetches the token synchronously. sendRegistrationIdToBackend
 * then queues the HTTP call. The token is saved only when the server answers successfully, and it
 * is stored with the app's versionCode in private shared preferences. A failed token fetch or
 * request is only logged, and nothing is stored.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import co.ixmelix.bigchat.bigchat.net.ApiCallback;
import co.ixmelix.bigchat.bigchat.net.BigChatService;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class GcmRegistrationIntentService extends IntentService {

    private static final String TAG = "GcmRegIntentService";

    /**
     * Preference key under which the registered token is stored.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Built when the service instance is constructed, with the service itself passed as the
     * context.
     */
    private final BigChatService apiService = ServiceFactory.createBigChatService(this);

    public GcmRegistrationIntentService() {
        super("GcmRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // Blocking network call, which is allowed here because onHandleIntent runs off the
            // main thread. An IOException means there is no token, so nothing is sent.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationIdToBackend(token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendRegistrationIdToBackend(final String token) {
        // TextUtils.isEmpty covers both null and empty, so without a uid nothing is sent and
        // nothing is stored.
        String uid = Matrix.matrixUserIdToUid(Matrix.defaultMatrixId(this));
        if (!TextUtils.isEmpty(uid)) {
            // The call is asynchronous, so its callback may run after onHandleIntent has returned
            // and the service has stopped; that is why the application context is passed on for
            // storing.
            apiService.registerGCM(uid, token, Build.MODEL, "android").enqueue(new ApiCallback<Void>() {
                @Override
                public void onSuccess(Call<Void> call, Response<Void> response) {
                    // Store this reg ID on local SharedPreferences
                    storeRegistrationId(getApplicationContext(), token);
                }
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.d(TAG, "Failed to send GCM token to server", t);
                }
            });
        }
    }



    /**
     * The file is named after LogoActivity's simple class name, so values written here land in
     * that activity's preference file.
     */
    private SharedPreferences getGCMPreferences() {
        return getSharedPreferences(LogoActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        // Keeps the versionCode of the installed package at the time of saving beside the token;
        // apply writes both to disk in the background.
        int appVersion = getAppVersion(context);
        Log.i("appdev", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Looks up this app's own package, so the not-found branch only wraps the checked exception in
     * a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
