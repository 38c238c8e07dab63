/*
 * Runs the contact sync away from the main thread. start packs the Matrix id into an intent
 * carrying ACTION_SYNC. The IntentService's worker thread then hands that id to
 * ContactManager.syncFriendList, so the contacts query runs on that thread. A null intent, or one
 * with any other action, is ignored.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ContactSyncService extends IntentService {

    private static final String ACTION_SYNC = "co.ixmelix.bigchat.action.CONTACT_SYNC";

    private static final String EXTRA_MATRIX_ID = "matrix_id";
    private static final String TAG = "ContactSyncService";

    public ContactSyncService() {
        // The name passed to IntentService is used for its worker thread.
        super("ContactSyncService");
    }

    public static void start(Context context, String matrixId) {
        Intent intent = new Intent(context, ContactSyncService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_MATRIX_ID, matrixId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SYNC.equals(action)) {
                // If the extra is missing, a null Matrix id is passed on to the sync.
                final String matrixId = intent.getStringExtra(EXTRA_MATRIX_ID);
                handleActionSync(matrixId);
            }
        }
    }

    private void handleActionSync(String matrixId) {
        ContactManager cm = ContactManager.getContactManager();
        cm.syncFriendList(getApplicationContext(), matrixId);
    }

}
