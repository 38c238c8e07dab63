/*
 * A finger-drawing surface whose strokes all live in one Path. Touch events append to the path,
 * onDraw paints a white background and then the path with one shared Paint, clearAll resets it,
 * and save renders the view through draw into a bitmap and writes it as a JPEG. Every stroke
 * shares the one Paint, so a setting applies to old and new strokes alike.
 */
package co.ixmelix.bigchat.bigchat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A white canvas the user draws on with a finger, in black strokes.
 */
public class DrawingView extends View {
    private static final String LOG_TAG = "DrawingView";

    /**
     * Each ACTION_DOWN starts a new contour with moveTo, so separate strokes are never joined by a
     * line.
     */
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * The whole path is redrawn with the new width, existing strokes included.
     */
    public void setStrokeWidth(int px) {
        mPaint.setStrokeWidth(px);
        invalidate();
    }

    /**
     * Erases every stroke.
     */
    public void clearAll() {
        mPath.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                // A tap alone leaves a dot.
                mPath.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                break;
            // Other actions, such as a second finger going down or a cancel, are not consumed and
            // trigger no redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Writes what is drawn as a JPEG, then flushes and closes the stream. Returns false if the
     * image could not be written.
     */
    public boolean save(OutputStream out) {
        // A view that is not laid out yet has size 0, which createBitmap refuses; the floor of 1
        // gives a 1x1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        try {
            out.flush();
            // The stream is closed even when compress failed, so the caller must not use it again.
            out.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot write the drawing", e);
            return false;
        }
        return written;
    }
}
