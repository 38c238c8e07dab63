/*
 * Covers the local chat-history store and the list adapter that draws chat messages. One test
 * writes records for two rooms through each insert form, deletes one, marks sending ones failed
 * and reads a room back. The other loads a date row and a received message as history, appends a
 * message being sent, and checks each row's text before and after the send is confirmed. Every
 * message comes from message(), which sets one sender name, one timestamp and type SEND, so each
 * test changes only the fields it needs.
 */
package co.ixmelix.bigchat.bigchat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.util.SQLiteController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** SQLiteController and ChatAdapter, which the app keeps for its old chat history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * One fixed moment for every message, so the expected date and time strings can be formatted
     * from it.
     */
    private static final Timestamp TIME = Timestamp.valueOf("2024-02-10 09:30:15");

    @Test
    public void sqliteControllerStoresAndReadsHistory() throws Exception {
        // getInstance returns the database the app itself uses.
        SQLiteController db = SQLiteController.getInstance(Host.app());
        // Inserted out of seq order, yet the read-back is expected in seq order.
        db.insertChatRecords(new ArrayList<>(Arrays.asList(
                message("m3", 3, "third"), message("m1", 1, "first"), message("m2", 2, "second"))), "room");
        // Same id m1 again; the expected text shows this array form replaces the stored message.
        db.insertChatRecords(new ChatMessage[]{message("m1", 1, "first, edited")}, "room");
        // With the trailing false, the expected "second" shows that m2 is left as it was.
        db.insertChatRecords(new ArrayList<>(Collections.singletonList(message("m2", 2, "second again"))), "room", false);
        db.insertChatRecord(message("m4", 4, "fourth"), "room", ChatMessage.STATUS_SENDING);
        db.insertChatRecord(message("x1", 1, "elsewhere"), "other", ChatMessage.STATUS_SENDING);
        // Deleting m3 leaves three of the four room messages.
        db.deleteMessage("m3");
        // m4 and x1 were both saved as sending, in different rooms, and both must read back as
        // STATUS_ERROR.
        db.setAllSendingMessagesAsFailed();

        List<ChatMessage> room = db.getChatRecords("room");
        assertEquals(3, room.size());
        assertEquals("first, edited", room.get(0).message);
        assertEquals("second", room.get(1).message);
        assertEquals("fourth", room.get(2).message);
        assertEquals(ChatMessage.STATUS_ERROR, room.get(2).status);
        // The timestamp must survive the round trip exactly.
        assertEquals(TIME, room.get(2).time);
        assertEquals(ChatMessage.STATUS_ERROR, db.getChatRecords("other").get(0).status);
    }

    @Test
    public void chatAdapterShowsHistoryThenLiveMessages() {
        ChatAdapter adapter = new ChatAdapter(Host.app());
        // The chat screen that used it keeps delayed sends on this handler.
        adapter.setDelayHandler(new Handler(Looper.getMainLooper()));
        // A blank message of type OTHER makes the date separator row.
        ChatMessage day = message("d", 0, "");
        day.type = ChatMessage.OTHER;
        ChatMessage received = message("r", 1, "Hi Ann");
        received.type = ChatMessage.RECEIVE;
        received.name = "Bob";
        adapter.setHistoryMessages(Arrays.asList(day, received));
        ChatMessage sending = message("s", 2, "Hello Bob");
        sending.status = ChatMessage.STATUS_SENDING;
        adapter.addChatMessage(sending);

        assertEquals(3, adapter.getCount());
        ListView list = new ListView(Host.app());
        Locale locale = Host.app().getResources().getConfiguration().locale;
        // The expected strings use the app's configured locale, so the test holds for whatever
        // locale it runs in.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(TIME);
        // The separator shows the full date.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL, locale).format(TIME), text(adapter.getView(0, null, list), R.id.textView));
        View receive = adapter.getView(1, null, list);
        // Received rows read "name - time".
        assertEquals("Bob - " + time, text(receive, R.id.textView));
        assertEquals("Hi Ann", text(receive, R.id.textView2));
        View send = adapter.getView(2, null, list);
        // While sending, the status line shows send_sending instead of the time.
        assertEquals(Host.app().getString(R.string.send_sending), text(send, R.id.textView));
        assertEquals("Hello Bob", text(send, R.id.textView2));

        ChatMessage sent = message("s", 2, "Hello Bob");
        // A message with the same id and no sending status confirms the row; redrawn into its old
        // view, it reads "time - name".
        adapter.updateSentMessageItem(sent);
        assertEquals(time + " - Ann", text(adapter.getView(2, send, list), R.id.textView));
    }

    private static ChatMessage message(String id, long seq, String text) {
        ChatMessage m = new ChatMessage();
        m.msgId = id;
        m.seqId = seq;
        m.message = text;
        m.name = "Ann";
        m.fromUid = "85212345678";
        m.time = TIME;
        m.type = ChatMessage.SEND;
        m.messageType = "text";
        return m;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
