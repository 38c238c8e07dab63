/*
 * Stand-in for the Matrix Android SDK's MXLatestChatMessageCache: the unsent draft of each room,
 * kept in the app's SharedPreferences.
 */
package org.matrix.androidsdk.db;

import android.content.Context;

public class MXLatestChatMessageCache {
    private static final String PREFS = "MXLatestChatMessageCache";

    /**
     * The draft of the room, or "" when there is none.
     */
    public String getLatestText(Context context, String roomId) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(roomId, "");
    }
}
