/*
 * Declares the callback an adapter uses to report a tap on a message's error button, passing the
 * message id and the tapped view.
 */
package co.ixmelix.bigchat.bigchat;

import android.view.View;

/*
Chat Adapter Interface
 */

interface ChatAdapterInterface {
    void DidClickErrorButton(int msgid, View v);
}
