/*
 * Sets up the app process: leak detection, crash reporting, the HTTP client and the sticker
 * message type at startup. It also tracks which activity is in the foreground through lifecycle
 * callbacks. The resumed activity is held by a weak reference and cleared only on its own pause,
 * so getCurrentActivity and isInBackground reflect what is on screen. A UI-hidden memory trim also
 * marks the app as in the background. restart schedules LogoActivity and then exits the process.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.ixmelix.bigchat.bigchat.matrix.StickerMessage;
import co.ixmelix.bigchat.bigchat.net.BigChatHttpClient;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.matrix.androidsdk.util.JsonUtils;

public class App extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String LOG_TAG = "App";
    private WeakReference<Activity> mCurrentActivityRef;
    private boolean mIsInBackground = true;

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static App sInstance = null;

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate start");
        super.onCreate();

        sInstance = this;

        // Memory leak detection
        LeakCanary.install(this);
        final Crashlytics crashlytics = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();
        Fabric.with(this, crashlytics);

        BigChatHttpClient.init(this);

        // Maps events of type "bigchat.sticker" to StickerMessage when JSON is parsed.
        JsonUtils.registerCustomMessageClass("bigchat.sticker", StickerMessage.class);

        registerActivityLifecycleCallbacks(this);
    }

    public static App getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return (mCurrentActivityRef != null ? mCurrentActivityRef.get() : null);
    }

    public boolean isInBackground() {
        // Counts as background if the flag is set or the weak reference no longer yields an
        // activity.
        return mIsInBackground || (getCurrentActivity() == null);
    }

    public void updateIconBadge(int badgeValue) {
        ShortcutBadger.applyCount(this, badgeValue);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(LOG_TAG, "onActivityCreated: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(LOG_TAG, "onActivityStarted: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(LOG_TAG, "onActivityResumed: " + activity.getLocalClassName());
        mCurrentActivityRef = new WeakReference<>(activity);
        mIsInBackground = false;
        // The session error listener follows whichever activity was resumed last.
        Matrix.setSessionErrorListener(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(LOG_TAG, "onActivityPaused: " + activity.getLocalClassName());
        if (mCurrentActivityRef != null) {
            Activity currentActivity = mCurrentActivityRef.get();
            // Only the activity recorded as current may clear the reference, so a late pause from
            // another activity cannot mark the app as in the background.
            if (currentActivity == activity) {
                mCurrentActivityRef.clear();
                mCurrentActivityRef = null;
                mIsInBackground = true;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(LOG_TAG, "onActivityStopped: " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(LOG_TAG, "onActivityDestroyed: " + activity.getLocalClassName());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN means all of the app's UI has left the screen.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mIsInBackground = true;
        }
    }

    public void restart() {
        Log.d(LOG_TAG, "restart!");
        Intent mStartActivity = new Intent(this, LogoActivity.class);
        int mPendingIntentId = 314159;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // The alarm relaunches LogoActivity 50 ms later. System.exit then ends this process, and
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same ID.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, mPendingIntent);
        System.exit(0);
    }
}
