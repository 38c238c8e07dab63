/*
 * Glide module that registers the loader from UnsafeOkHttpUrlLoaderFactory for GlideUrl to
 * InputStream, so Glide fetches remote images through the app's shared HTTP client.
 */
package co.ixmelix.bigchat.bigchat.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;

public class UnsafeOkHttpGlideModule extends OkHttpGlideModule {

    @Override public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new UnsafeOkHttpUrlLoaderFactory());
    }

}
