package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.HomeserverConnectionConfig;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.client.LoginRestClient;
import org.matrix.androidsdk.rest.model.MatrixError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import standin.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part under Robolectric, which starts nothing by itself: it runs the
 * main looper, starts the activities and services the app asks for, answers permission requests
 * as a user tapping Allow (or Deny), hands results back to the caller and keeps the back stack.
 * As a test's @Rule it gives each test fresh servers and ends the services the test started.
 */
public class Host extends ExternalResource {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    public boolean allowPermissions = true;
    /** False: a denial is for good, as when the user ticks "don't ask again". */
    public boolean askAgain = true;
    private final Map<Activity, Integer> requestCodes = new IdentityHashMap<>();
    private final Map<Activity, Activity> callers = new IdentityHashMap<>();
    private int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh backend and homeserver, as on a new install with nobody registered. */
    public static void freshServers() {
        BackendServer.start().reset();
        HomeServer.getInstance().reset();
    }

    /**
     * Signs this install in as the chat account of a backend uid, the way RegisterActivity
     * does once the backend has registered the phone. Returns the Matrix user id.
     */
    public static String signIn(String uid) {
        app().getSharedPreferences("MyPreferences", 0).edit().putString("uid", uid).apply();
        Matrix.register(app(), Matrix.createHomeserverConnectionConfig(), uid, new Succeeds<>());
        shadowOf(Looper.getMainLooper()).idle();
        return Matrix.defaultMatrixId(app());
    }

    /** Another user of the homeserver, on another device: a live session of their own. */
    public static MXSession otherUser(String userName) {
        HomeserverConnectionConfig config = Matrix.createHomeserverConnectionConfig();
        new LoginRestClient(config).register(userName, "secret", new Succeeds<>());
        shadowOf(Looper.getMainLooper()).idle();
        MXSession session = new MXSession(config, app());
        session.startEventStream(null);
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        if (intent == null) {
            intent = new Intent(app(), cls);
        }
        Activity top = top();
        if (top != null) {
            controllerOf(top).pause().stop();
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
        return c.get();
    }

    /** The activity on screen: the newest one that has not finished. */
    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Runs everything the app has queued until nothing happens for quietMillis. */
    public void settle(long quietMillis) {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return;
            } else {
                sleep(20);
            }
        }
    }

    public void settle() {
        settle(400);
    }

    private boolean step() {
        boolean acted = false;
        Activity top = top();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            acted = true;
            Integer code = null;
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadowOf(top).getNextStartedActivityForResult();
                code = forResult.requestCode;
            }
            if (top != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // One answer a step, so an app that keeps asking still lets settle end.
                answerPermissions(top, next);
                return true;
            }
            Class<? extends Activity> cls = ownClass(next, Activity.class);
            if (cls == null) {
                outside.add(next);
                continue;
            }
            Activity started = launch(cls, next);
            if (code != null) {
                requestCodes.put(started, code);
                callers.put(started, top);
            }
            top = started;
        }
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            acted = true;
            Class<? extends Service> cls = ownClass(next, Service.class);
            if (cls == null) {
                outside.add(next);
                continue;
            }
            Service running = null;
            for (Service s : services) {
                if (s.getClass() == cls) {
                    running = s;
                }
            }
            if (running == null) {
                running = Robolectric.buildService(cls, next).create().get();
                services.add(running);
            }
            running.onStartCommand(next, 0, ++startId);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                acted = true;
                boolean wasTop = i == stack.size() - 1;
                c.pause().stop().destroy();
                stack.remove(i);
                Activity caller = callers.remove(a);
                if (caller != null && !caller.isDestroyed()) {
                    shadowOf(caller).callOnActivityResult(requestCodes.remove(a),
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                Activity below = top();
                if (wasTop && below != null) {
                    controllerOf(below).restart().resume();
                }
            }
        }
        return acted;
    }

    /**
     * The system's permission dialog: the user taps Allow (or Deny) for each permission, and the
     * answer goes back through the platform's result path. A denied permission then asks for a
     * rationale, as Android's does after a first denial, unless it was denied for good.
     */
    private void answerPermissions(Activity requester, Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (allowPermissions) {
            shadowOf(app()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            for (String name : names) {
                shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(name, askAgain);
            }
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> ownClass(Intent intent, Class<T> base) {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app().getPackageName())) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(cn.getClassName());
            return base.isAssignableFrom(cls) ? (Class<? extends T>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == a) {
                return c;
            }
        }
        throw new IllegalStateException("not on the stack: " + a);
    }

    /** A callback for the fixtures' own calls: any failure fails the test. */
    public static class Succeeds<T> implements ApiCallback<T> {
        public T result;

        @Override
        public void onSuccess(T info) {
            result = info;
        }

        @Override
        public void onNetworkError(Exception e) {
            throw new AssertionError(e);
        }

        @Override
        public void onMatrixError(MatrixError e) {
            throw new AssertionError(e.errcode);
        }

        @Override
        public void onUnexpectedError(Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A room the other user made (named, or unnamed with a null name) and invited this install's
     * account to, joined by it when join is true. Returns the room id.
     */
    public static String roomWith(MXSession other, String name, boolean join) {
        Succeeds<String> created = new Succeeds<>();
        other.createRoom(name, null, "private", null, "forbidden", created);
        shadowOf(Looper.getMainLooper()).idle();
        String me = Matrix.defaultMatrixId(app());
        other.getDataHandler().getRoom(created.result).invite(me, new Succeeds<>());
        shadowOf(Looper.getMainLooper()).idle();
        if (join) {
            String token = Matrix.getInstance(app()).getDefaultSession().getCredentials().accessToken;
            HomeServer.getInstance().call(new Succeeds<>(), () -> HomeServer.getInstance().join(token, created.result));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return created.result;
    }

    /** The user sends a text message into the room from their own device. */
    public static void say(MXSession user, String roomId, String text) {
        org.matrix.androidsdk.rest.model.Message message = new org.matrix.androidsdk.rest.model.Message();
        message.msgtype = org.matrix.androidsdk.rest.model.Message.MSGTYPE_TEXT;
        message.body = text;
        sleep(2);
        user.getDataHandler().getRoom(roomId).sendEvent(new org.matrix.androidsdk.rest.model.Event(message, user.getMyUserId(), roomId), new Succeeds<>());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    protected void before() {
        freshServers();
    }

    /**
     * Ends the started services, as the end of the process would, since a service's static
     * instance (EventStreamService) outlives the test otherwise.
     */
    @Override
    protected void after() {
        for (Service s : services) {
            s.onDestroy();
        }
        services.clear();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
