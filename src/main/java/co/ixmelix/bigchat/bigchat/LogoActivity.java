/*
 * Splash screen that decides where the app starts. onCreate asks the server for a required version
 * code and blocks with an update dialog when the installed code is lower. On a newer build, or on
 * a network failure, startApp requests five runtime permissions, looping through
 * onRequestPermissionsResult until all are granted or the activity closes. It then routes either
 * to registration or to loggedIn. loggedIn opens every Matrix session, starts contact sync and the
 * event stream, and waits on a lock-guarded map of pending initial syncs before finishIfReady
 * opens the room list. Separately, each onResume uploads a stored key with the message count.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.net.ApiCallback;
import co.ixmelix.bigchat.bigchat.net.BigChatService;
import co.ixmelix.bigchat.bigchat.net.BigChatService.GetVersionResponse;
import co.ixmelix.bigchat.bigchat.net.ServiceFactory;
import co.ixmelix.bigchat.bigchat.service.EventStreamService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.listeners.IMXEventListener;
import org.matrix.androidsdk.listeners.MXEventListener;

import retrofit2.Call;
import retrofit2.Response;

// Logo activity Class
public class LogoActivity extends Activity {

    /**
     * Created in onCreate and used only for the version request.
     */
    private BigChatService apiService;
    /**
     * Assigned in onCreate, which Android runs before onResume, so updategenes can read it.
     */
    private SharedPreferences preferences;
    private static final String LOG_TAG = "LogoActivity";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code go to the
     * superclass.
     */
    private static final int PERM_REQUEST = 2;
    public static final String EXTRA_MESSAGE = "message";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String room_id; //if open room sent by Notification
    private String sender_id; //if open the room sent by a notification, this variable hold the sender id
    private boolean openedFromGCM = false;

    /**
     * Null until loggedIn fills it from Matrix.
     */
    private ArrayList<MXSession> mSessions;
    /**
     * Maps each session that still had a pending initial sync to the listener added for it, so
     * onDestroy can remove them; stays null if loggedIn never ran.
     */
    private HashMap<MXSession, IMXEventListener> mDoneSyncListeners;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_logo);

        //check if new version or not.

        final Intent intent = getIntent();
        // Defaults to false when the launching intent has no "gcm" extra.
        openedFromGCM = intent.getBooleanExtra("gcm", false);
        room_id = intent.getStringExtra("room_id");
        sender_id = intent.getStringExtra("sender_id");

        preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        apiService = ServiceFactory.createBigChatService(this);
        // The request runs asynchronously, so the rest of startup waits for one of the two
        // callbacks below.
        Call<GetVersionResponse> call = apiService.getVersion();
        call.enqueue(new ApiCallback<GetVersionResponse>() {
            @Override
            public void onSuccess(Call<GetVersionResponse> call, Response<GetVersionResponse> response) {
                try {
                    // A reply without a body skips the version check, as a network failure does.
                    if (response.body() != null && getAppVersionCode(LogoActivity.this) < response.body().version) {
                        // Example: installed version code 12 and server version 14 shows this
                        // dialog; a server version of 12 or lower goes to startApp.
                        AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
                        builder.setMessage(R.string.dialog_need_update).setTitle(R.string.dialog_Warning);
                        // Choosing OK opens the update page in a browser and closes this activity,
                        // so the outdated build does not continue.
                        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                            dialog.dismiss();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-updates.example"));
                            startActivity(browserIntent);
                            finish();
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // check permissions

                        startApp();
                    }
                } catch (Exception exp) {
                    // If anything in the check throws, including getAppVersionCode, the exception
                    // is only logged and startApp is not reached on this path.
                    Log.w(LOG_TAG, "get version error", exp);
                }
            }

            @Override
            public void onFailure(Call<GetVersionResponse> call, Throwable t) {
                // A network error still lets the app start, after a short notice.
                Toast.makeText(getApplicationContext(), R.string.dialog_network_error, Toast.LENGTH_SHORT).show();
                startApp();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity comes to the foreground, not only on first creation.
        updategenes();
    }

    /**
     * Returns the permissions not yet granted, in input order, or null when every one is granted,
     * so callers never see an empty array.
     */
    private String[] checkPermissions(String[] perms) {
        ArrayList<String> notGranted = new ArrayList<>();
        for (String perm : perms) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(perm);
            }
        }

        if (notGranted.size() > 0) {
            return notGranted.toArray(new String[notGranted.size()]);
        }
        return null;
    }

    /**
     * Reached from both version callbacks and again after each permission result.
     */
    final void startApp() {
        // start Register Activity or Room List Activity depending if the use is register or not
        String[] perms = new String[] {android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS, android.Manifest.permission.CAMERA};

        String[] pendingPermissions = checkPermissions(perms);
        if (pendingPermissions != null && pendingPermissions.length > 0) {
            // The rationale is judged from the first missing permission only, but OK requests all
            // missing ones. The dialog can't be cancelled, so the user must pick OK or Cancel, and
            // Cancel closes the activity.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    pendingPermissions[0])) {
                new AlertDialog.Builder(this)
                        .setMessage("Parley requires access to your contacts to connect with your friends.")
                        .setPositiveButton(android.R.string.ok,
                                (dialog, whichButton) -> ActivityCompat.requestPermissions(LogoActivity.this, pendingPermissions, PERM_REQUEST))
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, which) -> finish())
                        .setCancelable(false)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this, pendingPermissions, PERM_REQUEST);
            }
        } else {
            hasPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              @NonNull String[] permissions,
                                              @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERM_REQUEST:
                // A permission denied for good ("never ask again") is denied again at once on
                // every request, so the activity closes, as the rationale's cancel does.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        finish();
                        return;
                    }
                }
                // Otherwise startApp checks again and asks for whatever is still missing, so the
                // flow moves on only once all are granted or cancel closes the activity.
                startApp();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs once all permissions are granted: a default session leads to loggedIn, otherwise
     * registration opens and this activity finishes so Back does not return here.
     */
    private void hasPermissions() {
        if (hasCredentials()) {
            loggedIn();
        } else {
            Intent i = new Intent(LogoActivity.this, RegisterTOAActivity.class);
            startActivity(i);
            finish();
        }
    }

    // Check the device to make sure it has the Google Play Services APK.
    private boolean checkPlayServices() {
        // The result only decides whether GCM registration starts in loggedIn; startup continues
        // either way.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            //no google play but still register
            return false;
        }
        return true;
    }

    /**
     * Throws a RuntimeException if the app's own package cannot be found.
     */
    static int getAppVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Any exception from the session lookup counts as no credentials. A logout is posted to the UI
     * thread and its own errors are ignored, and false leads to the registration screen.
     */
    private boolean hasCredentials() {
        try {
            return Matrix.getInstance(this).getDefaultSession() != null;
        } catch(Exception e) {
            this.runOnUiThread(() -> {
                try {
                    Matrix.logout(LogoActivity.this);
                } catch(Exception e2) {}
            });
        }
        return false;
    }

    private void loggedIn() {
            // register with Google here
            if (checkPlayServices()) {
               // Started only when Play Services are available.
               Intent intent = new Intent(this, GcmRegistrationIntentService.class);
               startService(intent);
            }

            // read all sessions
            mSessions = Matrix.getInstance(getApplicationContext()).getSessions();

            // should not happen but we never know
            if (mSessions == null) {
                // Without sessions there is nothing to wait for, so the activity closes.
                Log.e(LOG_TAG, "onCreate no Sessions???");
                finish();
                return;
            }

        final ArrayList<String> matrixIds = new ArrayList<>();
        final HashMap<MXSession, IMXEventListener> initSyncListeners = new HashMap<>();

        // Recreated on each call, so only listeners from the latest loggedIn run are removed in
        // onDestroy.
        mDoneSyncListeners = new HashMap<>();
        // wait that the init sync are done before opening the app
        for (MXSession session : mSessions) {
            // Each session's store is opened whether or not its sync is done.
            session.getDataHandler().getStore().open();
            // Sessions that already finished their initial sync get no listener and are not
            // counted as pending.
            if (!session.getDataHandler().isInitialSyncComplete()) {
                // When this session's initial sync completes, it leaves the pending map, and the
                // last one to finish calls finishIfReady.
                IMXEventListener eventListener = new MXEventListener() {
                    @Override
                    public void onInitialSyncComplete() {
                        super.onInitialSyncComplete();
                        Log.d(LOG_TAG, "Session " + session.getCredentials().userId + " is initialized");

                        boolean allDone;

                        // Sync callbacks can arrive off the UI thread, so the pending map is
                        // changed under the same lock that is used further down.
                        synchronized (LogoActivity.this) {
                            initSyncListeners.remove(session);
                            // all session are initialized
                            allDone = initSyncListeners.isEmpty();
                        }

                        // it was the last session to init
                        if (allDone) {
                            finishIfReady();
                        }
                    }
                };
                // The entry is stored before addListener, so a completion that fires right after
                // registration finds it to remove; the reverse order could leave the map non-empty
                // and startup stuck.
                synchronized (this) {
                    initSyncListeners.put(session, eventListener);
                    // Kept here too, so onDestroy removes it even while its sync is pending.
                    mDoneSyncListeners.put(session, eventListener);
                }
                session.getDataHandler().addListener(eventListener);
                session.setFailureCallback(new ErrorListener(session, this));
                // By default only sessions still syncing are passed to the event stream.
                matrixIds.add(session.getCredentials().userId);
            }

            // Contact sync starts for every session, synced or not.
            ContactSyncService.start(getApplicationContext(), session.getCredentials().userId);
        }

        // After a disconnection every session's id is passed instead, and the flag is reset so
        // later runs go back to pending sessions only.
        if (Matrix.getInstance(this).mHasBeenDisconnected) {
            matrixIds.clear();
            for (MXSession session : mSessions) {
                matrixIds.add(session.getCredentials().userId);
            }

            Matrix.getInstance(this).mHasBeenDisconnected = false;
        }

        // A running stream service is handed the ids directly; otherwise it is started with them
        // as an array and the START action's ordinal.
        if (EventStreamService.getInstance() == null) {
            Intent intent = new Intent(this, EventStreamService.class);
            intent.putExtra(EventStreamService.EXTRA_MATRIX_IDS, matrixIds.toArray(new String[matrixIds.size()]));
            intent.putExtra(EventStreamService.EXTRA_STREAM_ACTION, EventStreamService.StreamAction.START.ordinal());
            startService(intent);
        } else {
            EventStreamService.getInstance().startAccounts(matrixIds);
        }

        boolean allDone;
        // If no session was pending the app goes on at once; otherwise the last listener to
        // complete calls finishIfReady. Example: two sessions with one still syncing leave one
        // entry, so this path waits.
        synchronized (this) {
            allDone = initSyncListeners.isEmpty();
        }

        if (allDone) {
            finishIfReady();
            return;
        }
    }

    /**
     * Opens the room list and closes this activity, unless a live store is corrupted, in which
     * case the user is logged out and no room list opens.
     */
    private void finishIfReady() {
        if(!hasCorruptedStore()) {
            startActivity(new Intent(this, ChatRoomListActivity.class));
            finish();
        } else {
            // log out
            Matrix.logout(this);
        }
    }

    /**
     * ORs isCorrupted over live sessions only; no live sessions gives false.
     */
    private boolean hasCorruptedStore() {
        boolean hasCorruptedStore = false;

        ArrayList<MXSession> sessions = Matrix.getMXSessions(this);

        for (MXSession session : sessions) {
            if (session.isAlive()) {
                hasCorruptedStore |= session.getDataHandler().getStore().isCorrupted();
            }
        }

        return hasCorruptedStore;
    }

    /**
     * Does nothing until a non-empty "bnakey" is stored.
     */
    private void updategenes() {
        // if the key is set
        if(!preferences.getString("bnakey", "").isEmpty()) {
            String key = preferences.getString("bnakey", "");
            // Locale.US keeps the digits ASCII whatever the device language; a stored count of 42
            // is sent as "42".
            String count = String.format(Locale.US, "%d", preferences.getLong("message_count", 0));
            // The user id comes from the default Matrix id through the Matrix helper.
            String mobile = Matrix.matrixUserIdToUid(Matrix.defaultMatrixId(this));

            // update it in the server
            Call<Void> resp = ServiceFactory.createBNAService(this).updateEGenes("gAAAAABU_GqBQKGUfkEigal8UyyEDMn9ljrr0ze4mrXWZ2rLyH6R3y1Zli5bZi6axW3uw6YuQNWGCxFqo5MXbeG3KYD7hZMDwW-cD8ZoOLPir4W0NERMAC-QOMTMFeHnsccOmlvjsX6-27MQ1T7UH6nSNZu0GYRxz9tFpVu-qnSwEqkg3qVz34w=", key, count, mobile);
            resp.enqueue(new ApiCallback<Void>() {
                @Override
               public void onSuccess(Call<Void> call, Response<Void> response) {
                    // On success the counter is reset to 0; on failure it is left unchanged, so
                    // the same count is sent on the next resume.
                    Log.d(LOG_TAG, "Update eGenes success");
                    try {
                        // clear message counter
                        preferences.edit().putLong("message_count", 0).apply();
                    } catch(Exception exp) {
                        Log.d(LOG_TAG, "Update eGenes failed", exp);
                    }
                }
                @Override
               public void onFailure(Call<Void> call, Throwable t) {
                    Log.e(LOG_TAG, "Update eGenes failed", t);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Null when loggedIn never ran, for example after the update dialog or the registration
        // route.
        if (null != mDoneSyncListeners) {
            Collection<MXSession> sessions = mDoneSyncListeners.keySet();

            for (MXSession session : sessions) {
                if (session.isAlive()) {
                    // Every listener added in loggedIn is removed, whether its sync completed or
                    // not; dead sessions are skipped.
                    session.getDataHandler().removeListener(mDoneSyncListeners.get(session));
                }
            }
        }

        super.onDestroy();
    }
}
