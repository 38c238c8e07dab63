/*
 * Parses the sticker asset once, on the first getInstance call, into an unmodifiable list of
 * StickerInfo per pack, and serves those lists by pack id. The constructor reads through App's
 * asset manager, so App must exist before the first call. An asset that cannot be opened or read
 * is logged and leaves no packs, so every getPack call then returns an empty list.
 */
package co.ixmelix.bigchat.bigchat.model;

import android.util.Log;

import co.ixmelix.bigchat.bigchat.App;
import co.ixmelix.bigchat.bigchat.util.Charsets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sticker packs, read once from the asset stickers.json, which maps each pack id to its
 * sticker ids, e.g. {"default":["sticker01",...]}.
 */
public class StickerModel {
    private static final String LOG_TAG = "StickerModel";
    private static final String PACKS_ASSET = "stickers.json";

    public static class StickerInfo {
        public String stickerId;
    }

    private static StickerModel sInstance = null;

    private final Map<String, List<StickerInfo>> mPacks = new HashMap<>();

    /**
     * Synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized StickerModel getInstance() {
        if (sInstance == null) {
            sInstance = new StickerModel();
        }
        return sInstance;
    }

    private StickerModel() {
        Reader reader = null;
        try {
            reader = new InputStreamReader(App.getInstance().getAssets().open(PACKS_ASSET), Charsets.UTF_8);
            Map<String, List<String>> packs = new Gson().fromJson(reader,
                    new TypeToken<Map<String, List<String>>>(){}.getType());
            for (Map.Entry<String, List<String>> pack : packs.entrySet()) {
                List<StickerInfo> stickers = new ArrayList<>();
                for (String id : pack.getValue()) {
                    StickerInfo info = new StickerInfo();
                    info.stickerId = id;
                    stickers.add(info);
                }
                // Unmodifiable, so callers of getPack cannot change the shared lists.
                mPacks.put(pack.getKey(), Collections.unmodifiableList(stickers));
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot read " + PACKS_ASSET, e);
        } finally {
            // reader stays null when opening fails, so only a stream that was opened gets closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Cannot close " + PACKS_ASSET, e);
                }
            }
        }
    }

    /**
     * Returns the stickers of the pack, in the file's order; an unknown pack is empty.
     */
    public List<StickerInfo> getPack(String id) {
        List<StickerInfo> pack = mPacks.get(id);
        // An empty list instead of null lets callers loop over any pack id without a check;
        // getPack("none") gives size 0.
        return pack != null ? pack : Collections.<StickerInfo>emptyList();
    }
}
