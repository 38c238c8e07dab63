/*
 * Shared base for the app's screens. It turns on the action bar's up arrow and subtitle when an
 * action bar exists, and closes the screen when up is tapped. It also converts dp to pixels, reads
 * the stored API token, and checks runtime permissions before and after a request.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;

public class BaseActivity extends AppCompatActivity {


    /**
     * Works with onOptionsItemSelected: the up arrow reports android.R.id.home, which finishes the
     * screen.
     */
    public void allowActionBarBack() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setSubtitle(String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    int pxFromDp(float dp) {
        // The cast truncates: at density 1.5, 3dp gives 4.5 and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public String apiToken() {
        SharedPreferences p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        // Returns an empty string, never null, when no token has been saved.
        return p.getString("token", "");
    }

    /**
     * Returns the first permission, in array order, that is not granted; null means all are
     * granted, and is also the result for an empty array.
     */
    protected String hasNonGrantedPermissions(String[] permission) {

        for (String p : permission) {
            int result = ActivityCompat.checkSelfPermission(this,p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return p;
            }
        }
        return null;
    }

    protected boolean isAllGranted(int[] result) {
        int i = 0;
        for (int r : result) {
            if ( r == PackageManager.PERMISSION_GRANTED ) {
                i += 1;
            }
        }
        // Requiring i > 0 makes an empty result array, as delivered for an interrupted request,
        // count as not granted.
        if (i > 0 && i == result.length){
            return true;
        }
        return false;
    }

}
