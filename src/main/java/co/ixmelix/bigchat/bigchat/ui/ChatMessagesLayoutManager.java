/*
 * Linear layout for chat messages whose smooth scrolls move at a fixed pace of 50 ms per inch of
 * screen. One reusable LinearSmoothScroller asks this manager for the scroll direction of each
 * target.
 */
package co.ixmelix.bigchat.bigchat.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class ChatMessagesLayoutManager extends LinearLayoutManager {
    private static final float MILLISECONDS_PER_INCH = 50f;
    private final LinearSmoothScroller mSmoothScroller;

    public ChatMessagesLayoutManager(Context context) {
        super(context);
        mSmoothScroller = new LinearSmoothScroller(context) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return ChatMessagesLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel. At 480 dpi this is 50 / 480 ≈ 0.104 ms per
                // pixel, so a 1000-pixel scroll takes about 104 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        // The same scroller instance serves every call, and each new target position replaces the
        // previous one before scrolling starts.
        mSmoothScroller.setTargetPosition(position);
        startSmoothScroll(mSmoothScroller);
    }
}
