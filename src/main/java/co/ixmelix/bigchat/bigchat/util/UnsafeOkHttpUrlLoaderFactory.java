/*
 * Glide's OkHttp URL loader factory built around the BigChatHttpClient singleton, so image loads
 * share that client and its configuration.
 */
package co.ixmelix.bigchat.bigchat.util;

import co.ixmelix.bigchat.bigchat.net.BigChatHttpClient;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import okhttp3.Call;

public class UnsafeOkHttpUrlLoaderFactory extends OkHttpUrlLoader.Factory  {

    private static Call.Factory getInternalClient() {
        return BigChatHttpClient.getInstance();
    }

    public UnsafeOkHttpUrlLoaderFactory() {
        super(getInternalClient());
    }
}
