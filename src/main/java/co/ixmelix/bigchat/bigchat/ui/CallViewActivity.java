package co.ixmelix.bigchat.bigchat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.Matrix;
import co.ixmelix.bigchat.bigchat.R;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.call.IMXCall;
import org.matrix.androidsdk.data.Room;

/**
 * The screen of one call: the room called, whether it is a video call, and a hang-up button.
 * The call is looked up by id in the calls manager of the session it belongs to.
 */
public class CallViewActivity extends AppCompatActivity {
    private static final String LOG_TAG = "CallViewActivity";

    public static final String EXTRA_MATRIX_ID = "matrix_id";
    public static final String EXTRA_CALL_ID = "call_id";

    /**
     * The call on screen. Set in onCreate, cleared on hang-up and when its screen is destroyed.
     */
    private static IMXCall sActiveCall = null;

    private IMXCall mCall;

    /**
     * Returns null when no call is on screen.
     */
    public static IMXCall getActiveCall() {
        return sActiveCall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_view);

        Intent intent = getIntent();
        String matrixId = intent.getStringExtra(EXTRA_MATRIX_ID);
        String callId = intent.getStringExtra(EXTRA_CALL_ID);

        MXSession session = Matrix.getMXSession(this, matrixId);
        if (session != null) {
            mCall = session.mCallsManager.getCallWithCallId(callId);
        }

        // An unknown or already ended call has nothing to show.
        if (mCall == null) {
            Log.e(LOG_TAG, "no call " + callId + " for " + matrixId);
            finish();
            return;
        }
        sActiveCall = mCall;

        TextView roomNameTextView = findViewById(R.id.callRoomName);
        TextView callTypeTextView = findViewById(R.id.callType);
        Button hangupButton = findViewById(R.id.hangupButton);

        Room room = mCall.getRoom();
        roomNameTextView.setText(room != null ? room.getName(matrixId) : "");
        callTypeTextView.setText(mCall.isVideo() ? R.string.call_video : R.string.call_voice);

        hangupButton.setOnClickListener(v -> {
            mCall.hangup(null);
            if (sActiveCall == mCall) {
                sActiveCall = null;
            }
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Only this screen's own call is cleared, so a newer call screen keeps its call.
        if (mCall != null && sActiveCall == mCall) {
            sActiveCall = null;
        }
        super.onDestroy();
    }
}
