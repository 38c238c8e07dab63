package co.ixmelix.bigchat.bigchat;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

/**
 * Terms of agreement, shown by LogoActivity when nobody is signed in. Agreeing opens
 * RegisterActivity and removes this screen, so Back does not return to it.
 */
public class RegisterTOAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_toa);

        // The terms can be longer than the screen, so the text scrolls inside its view.
        TextView toaText = findViewById(R.id.toa_text);
        toaText.setMovementMethod(new ScrollingMovementMethod());

        Button agreeButton = findViewById(R.id.agree_button);
        agreeButton.setOnClickListener(v -> {
            startActivity(new Intent(RegisterTOAActivity.this, RegisterActivity.class));
            finish();
        });
    }
}
