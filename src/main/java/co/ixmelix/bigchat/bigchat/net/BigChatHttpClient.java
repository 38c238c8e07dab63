package co.ixmelix.bigchat.bigchat.net;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client (API calls, Glide loads, audio downloads) and the application context
 * the API clients read their settings from.
 */
public class BigChatHttpClient {
    private static Context sContext;
    private static OkHttpClient sClient;

    /** Called once from Application.onCreate. */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    static Context getContext() {
        return sContext;
    }

    public static synchronized OkHttpClient getInstance() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }
}
