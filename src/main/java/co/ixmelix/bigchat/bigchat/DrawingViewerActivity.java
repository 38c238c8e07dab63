/*
 * Shows a square drawing canvas and, when the save button is pressed, writes the drawing to a
 * fixed JPEG file under the public Pictures/BigChat directory, then returns that path to the
 * caller. On success the caller gets RESULT_OK with the path in the "data" extra. If the directory
 * cannot be made or the file cannot be opened, the activity stays open and no result is set. The
 * options menu offers a clear-all action on the same canvas.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.ui.DrawingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DrawingViewerActivity extends BaseActivity {

    DrawingView drawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawing_viewer);

        drawingView = findViewById(R.id.drawing_view);

        allowActionBarBack();

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                finishDrawing();
            }
        });

        drawingView.setStrokeWidth(pxFromDp(5));

        // Runs on every layout pass and sets the height to the measured width, so the canvas stays
        // square. For example, a width of 1080 px gives a height of 1080 px. Only a change is set:
        // setLayoutParams requests another layout pass.
        drawingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int size = drawingView.getMeasuredWidth();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)drawingView.getLayoutParams();
                if (lp.height != size) {
                    lp.height = size;
                    drawingView.setLayoutParams(lp);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.drawing_activity_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears the canvas in place; the activity stays open and nothing is saved.
        if (id == R.id.action_clear_all) {
            drawingView.clearAll();
            return true;
        }
        // Any other item goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void finishDrawing() {

        Intent data = new Intent();
        OutputStream fout = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "BigChat");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Toast toast = Toast.makeText(getBaseContext(), "Failed to create directory.", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
        }

        // Every save writes to the same file name, so a new drawing replaces the previous one on
        // disk.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                +"/BigChat/BigChat-Drawing.jpg";

        Log.d("devlog", filePath);
        try {
            fout = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // A null stream means the open above failed, and the method returns without setting a
        // result or finishing.
        if (fout == null) {
            Log.d("devlog", "Error output file");
            return;
        }

        drawingView.save(fout);

        // The caller reads the saved file's path from the "data" extra.
        data.putExtra("data", filePath);

        setResult(RESULT_OK, data);
        finish();
    }
}
