/*
 * Lets a newly registered user set their Matrix display name. The Matrix id arrives through
 * EXTRA_MATRIX_ID and selects the session. The field is filled first from the cached user and then
 * from the server if that value differs. The next button is enabled only while the field is
 * non-empty. Next sends the name and, once the server accepts it, opens LogoActivity and finishes.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.MyUser;
import org.matrix.androidsdk.rest.callback.SimpleApiCallback;

public class RegisterNameActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key under which RegisterActivity.matrixReady passes the Matrix user id.
     */
    public static final String EXTRA_MATRIX_ID = "matrix_id";
    private String matrixId;
    private EditText nameEditText;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_name);

        matrixId = getIntent().getStringExtra(EXTRA_MATRIX_ID);

        nameEditText = findViewById(R.id.activity_register_name_nameedittext);
        nextButton = findViewById(R.id.activity_register_name_nextbutton);

        assert nextButton != null;
        nextButton.setOnClickListener(this);

        // load information
        MXSession session = Matrix.getMXSession(this, matrixId);
        final MyUser user = session.getMyUser();

        nameEditText.setText(user.displayname);

        // get the displayname server side
        session.getProfileApiClient().displayname(user.user_id, new SimpleApiCallback<String>(this) {
            @Override
            public void onSuccess(String displayname) {
                // Replaces the shown name only when the server value is present and differs,
                // keeping the cached user object in step with the field.
                if (null !=  displayname && !displayname.equals(user.displayname)) {
                    user.displayname = displayname;
                    nameEditText.setText(displayname);
                }
            }
        });

        // The watcher is added after the first setText, so that text does not change the button
        // state; it stays as the layout sets it until the text next changes.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Set next button enabled if name is non-blank
                nextButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        String newName = nameEditText.getText().toString();
        // Empty names are ignored, even if the click arrives while the button is enabled.
        if (newName.length() > 0) {
            // update the displayname to the server side
            MXSession session = Matrix.getMXSession(this, matrixId);
            final MyUser user = session.getMyUser();

            user.updateDisplayName(newName, new SimpleApiCallback<Void>(this) {
                @Override
                public void onSuccess(Void info) {
                    // Only a successful update moves on; failures are left to the default handling
                    // of SimpleApiCallback and keep this screen open.
                    Intent intent = new Intent(RegisterNameActivity.this, LogoActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

}
