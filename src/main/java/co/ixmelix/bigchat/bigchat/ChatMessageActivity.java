/*
 * Shows one message on its own screen. The text arrives in the launching intent, either as HTML
 * under EXTRA_MESSAGE_HTML or, failing that, as plain text under "msg". It is shown in a single
 * TextView, with an up arrow to go back.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

public class ChatMessageActivity extends BaseActivity {

    public static final String EXTRA_MESSAGE_HTML = "msg_html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);

        Intent intent = getIntent();
        String html = intent.getStringExtra(EXTRA_MESSAGE_HTML);
        Spanned spanned;
        // A missing extra and an empty one both fall through to the plain-text branch.
        if(!TextUtils.isEmpty(html)) {
            // create styled text from html
            spanned = Html.fromHtml(html);
        }
        else {
            // fallback: just create a string
            String markdown = intent.getStringExtra("msg");
            // A missing "msg" extra yields an empty view rather than a null text.
            if(markdown == null) { markdown = ""; }
            spanned = new SpannableString(markdown);
        }
        TextView tv = findViewById(R.id.textView);
        assert tv != null;
        tv.setText(spanned);

        allowActionBarBack();
    }

}
