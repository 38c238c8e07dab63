package co.ixmelix.bigchat.bigchat.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.ixmelix.bigchat.bigchat.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API clients. The context passed in may not be attached yet (a service's field
 * initialiser), so the base URLs are read from the application context BigChatHttpClient keeps.
 */
public class ServiceFactory {

    // Callbacks run on the main thread, as the screens update their views from them.
    private static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    public static BigChatService createBigChatService(Context context) {
        return create(R.string.bigchat_api_url).create(BigChatService.class);
    }

    public static BNAService createBNAService(Context context) {
        return create(R.string.bna_api_url).create(BNAService.class);
    }

    public static BTCWalletService createBTCWalletService(Context context) {
        return create(R.string.btc_wallet_api_url).create(BTCWalletService.class);
    }

    private static Retrofit create(int baseUrlRes) {
        return new Retrofit.Builder()
                .baseUrl(BigChatHttpClient.getContext().getString(baseUrlRes))
                .client(BigChatHttpClient.getInstance())
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
