/*
 * Tests the single sign-on screen that another installed app starts for a result. Without a linked
 * BNA key the screen prompts to link one or cancel. With a key, a known caller gets a token that
 * BackendServer maps to the linked account, while an unknown caller sees an error and a disabled
 * login button. The @Before method signs in as ME, and linkBna must run before startFrom so the
 * key is stored when the screen starts.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.sso.BigChatSSOAuthActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SsoTest {
    private static final String ME = "85212345678";
    @Rule
    public final Host host = new Host();

    @Before
    public void signedIn() {
        Host.signIn(ME);
    }

    @Test
    public void withoutBnaKeyThePromptLinksOrCancels() {
        // No bnakey is stored here, so the screen opens the link prompt instead of its own text.
        Activity sso = startFrom("com.example.ssodemo", "cafebabe");
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(BNARegisterActivity.class, host.top().getClass());

        // Finishing the registration screen returns to the SSO screen, where prompt() requires the
        // link prompt to be showing again.
        host.top().finish();
        host.settle();
        assertTrue(sso == host.top());
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(sso.isDestroyed());
        // Cancelling finishes the screen with RESULT_CANCELED and no token.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sso).getResultCode());
    }

    @Test
    public void knownAppGetsAToken() {
        linkBna();
        Activity sso = startFrom("com.example.ssodemo", "cafebabe");
        // The prompt names the caller by a display name, not by its package.
        assertEquals("Allow SSO Demo to sign in with your BigChat account?", text(sso));
        sso.findViewById(R.id.loginButton).performClick();
        host.settle();
        assertTrue(sso.isDestroyed());
        assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());
        String token = shadowOf(sso).getResultIntent().getStringExtra("co.bigchat.sso.AuthToken");
        // The token must resolve to the account bound in linkBna.
        assertEquals("BNA1001", BackendServer.get().ssoTokenAccount(token));
    }

    @Test
    public void unknownAppIsRefused() {
        linkBna();
        Activity sso = startFrom("com.example.unknown", "0badc0de");
        // The text doubles as the assertion message, so a failure shows what the screen said.
        assertTrue(text(sso), text(sso).startsWith("Could not check the app:"));
        assertFalse(sso.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void startedWithoutResultKeepsLoginDisabled() {
        linkBna();
        // The screen is launched directly rather than through startFrom, so it has no calling
        // activity.
        Activity sso = host.launch(BigChatSSOAuthActivity.class, null);
        host.settle();
        assertFalse(sso.findViewById(R.id.loginButton).isEnabled());
    }

    private void linkBna() {
        // bindAccount returns the key that links ME to the account, and the key is stored under
        // bnakey.
        String key = BackendServer.get().bindAccount(ME, "alice", "ALICE-2468");
        Host.app().getSharedPreferences("MyPreferences", 0).edit().putString("bnakey", key).apply();
    }

    /** The installed app pkg, signed with signature, starts the SSO screen for a result. */
    private Activity startFrom(String pkg, String signature) {
        PackageInfo caller = new PackageInfo();
        caller.packageName = pkg;
        caller.signatures = new Signature[]{new Signature(signature)};
        // The package manager can now report this caller's package and signature.
        shadowOf(Host.app().getPackageManager()).installPackage(caller);
        ActivityController<BigChatSSOAuthActivity> c = Robolectric.buildActivity(BigChatSSOAuthActivity.class,
                new Intent(Host.app(), BigChatSSOAuthActivity.class));
        // This is set before setup so the activity already has a caller when it is created.
        shadowOf(c.get()).setCallingActivity(new ComponentName(pkg, pkg + ".MainActivity"));
        // Registering the controller with host lets host.top() return this activity.
        host.stack.add(c);
        c.setup();
        host.settle();
        return c.get();
    }

    private static AlertDialog prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Checking the message keeps a different dialog from passing as the prompt.
        assertEquals(Host.app().getString(R.string.bna_link_prompt), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static String text(Activity sso) {
        TextView view = sso.findViewById(R.id.textView);
        // The view must be visible, so text from a hidden view cannot pass.
        assertTrue(view.isShown());
        return view.getText().toString();
    }
}
