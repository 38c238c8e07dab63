package co.ixmelix.bigchat.bigchat.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.ixmelix.bigchat.bigchat.App;
import co.ixmelix.bigchat.bigchat.ChatActivity;
import co.ixmelix.bigchat.bigchat.Matrix;
import co.ixmelix.bigchat.bigchat.R;
import co.ixmelix.bigchat.bigchat.matrix.ViewedRoomTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.listeners.IMXEventListener;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.util.EventDisplay;

/**
 * Runs the event streams of the accounts and listens to them: a message from someone else in a
 * room that is not on screen is notified, and every message the account sends is counted into
 * "message_count" of the "MyPreferences" file.
 */
public class EventStreamService extends Service {
    private static final String LOG_TAG = "EventStreamService";

    public static final String EXTRA_MATRIX_IDS = "org.matrix.console.services.EventStreamService.EXTRA_MATRIX_IDS";
    public static final String EXTRA_STREAM_ACTION = "org.matrix.console.services.EventStreamService.EXTRA_STREAM_ACTION";

    private static final String NOTIFICATION_CHANNEL_ID = "messages";

    /**
     * Sent as its ordinal in EXTRA_STREAM_ACTION.
     */
    public enum StreamAction {
        START
    }

    /**
     * Null while the service is not running.
     */
    private static EventStreamService sInstance = null;

    /**
     * The sessions this service listens to, keyed by Matrix id, with their listeners.
     */
    private final HashMap<String, MXSession> mSessions = new HashMap<>();
    private final HashMap<String, IMXEventListener> mListeners = new HashMap<>();

    public static EventStreamService getInstance() {
        return sInstance;
    }

    /**
     * Starts the service with every live account, or has the running one start any account it
     * does not stream yet.
     */
    public static void resumeEventStream(Context context) {
        ArrayList<String> matrixIds = new ArrayList<>();
        for (MXSession session : Matrix.getMXSessions(context)) {
            if (session.isAlive()) {
                matrixIds.add(session.getCredentials().userId);
            }
        }

        if (sInstance == null) {
            Intent intent = new Intent(context, EventStreamService.class);
            intent.putExtra(EXTRA_MATRIX_IDS, matrixIds.toArray(new String[matrixIds.size()]));
            intent.putExtra(EXTRA_STREAM_ACTION, StreamAction.START.ordinal());
            context.startService(intent);
        } else {
            sInstance.startAccounts(matrixIds);
        }
    }

    /**
     * Removes the message notification of that room of that account.
     */
    public static void cancelNotificationsForRoomId(String matrixId, String roomId) {
        Context context = App.getInstance();
        if (context != null && roomId != null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(matrixId, notificationId(roomId));
        }
    }

    /**
     * One notification per room, replaced by the room's next message.
     */
    private static int notificationId(String roomId) {
        return roomId.hashCode();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Restarted by the system after its process was killed: every account is resumed.
            resumeEventStream(this);
        } else {
            int action = intent.getIntExtra(EXTRA_STREAM_ACTION, StreamAction.START.ordinal());
            String[] matrixIds = intent.getStringArrayExtra(EXTRA_MATRIX_IDS);
            if (StreamAction.values()[action] == StreamAction.START && matrixIds != null) {
                startAccounts(Arrays.asList(matrixIds));
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (String matrixId : mSessions.keySet()) {
            MXSession session = mSessions.get(matrixId);
            if (session.isAlive()) {
                session.getDataHandler().removeListener(mListeners.get(matrixId));
            }
        }
        mSessions.clear();
        mListeners.clear();
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Listens to each account not handled yet and starts its event stream, unless its initial
     * sync is already done, which means its stream runs already.
     */
    public void startAccounts(List<String> matrixIds) {
        for (String matrixId : matrixIds) {
            MXSession session = Matrix.getMXSession(this, matrixId);
            if (session == null || !session.isAlive() || mSessions.containsKey(matrixId)) {
                continue;
            }

            IMXEventListener listener = new SessionListener(session);
            mSessions.put(matrixId, session);
            mListeners.put(matrixId, listener);
            session.getDataHandler().addListener(listener);

            if (!session.getDataHandler().isInitialSyncComplete()) {
                Log.d(LOG_TAG, "start the event stream of " + matrixId);
                session.startEventStream(null);
            }
        }
    }

    private class SessionListener extends MXEventListener {
        private final MXSession mSession;

        SessionListener(MXSession session) {
            mSession = session;
        }

        @Override
        public void onLiveEvent(Event event, RoomState roomState) {
            if (!Event.EVENT_TYPE_MESSAGE.equals(event.type)) {
                return;
            }
            // The account's own messages come back as their live echo.
            if (mSession.getCredentials().userId.equals(event.getSender())) {
                countSentMessage();
            } else {
                notifyMessage(mSession, event, roomState);
            }
        }
    }

    private void countSentMessage() {
        SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        preferences.edit().putLong("message_count", preferences.getLong("message_count", 0) + 1).apply();
    }

    /**
     * Skipped while the chat of that room is on screen. A tap opens that chat.
     */
    private void notifyMessage(MXSession session, Event event, RoomState roomState) {
        String matrixId = session.getCredentials().userId;
        ViewedRoomTracker tracker = ViewedRoomTracker.getInstance();
        if (event.roomId.equals(tracker.getViewedRoomId()) && matrixId.equals(tracker.getMatrixId())
                && !App.getInstance().isInBackground()) {
            return;
        }

        Room room = session.getDataHandler().getRoom(event.roomId);
        String title = (room != null) ? room.getName(matrixId) : event.getSender();
        CharSequence text = new EventDisplay(this, event, roomState).getTextualDisplay();

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_MATRIX_ID, matrixId);
        intent.putExtra(ChatActivity.EXTRA_ROOM_ID, event.roomId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId(event.roomId), intent, pendingFlags);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(matrixId, notificationId(event.roomId), nb.build());
    }
}
