/*
 * Keeps chat history for all chatrooms in one SQLite table, chat_history, reached through a single
 * process-wide helper from getInstance. Writes map ChatMessage fields to columns and by default
 * replace any row with the same msgId. Times pass through the private getDateTime pair as
 * second-precision text. Reads rebuild ChatMessage objects for one chatroom in seqId then time
 * order. deleteMessage keeps the row and only sets ishide, which the read query filters out.
 * insertIgnoringConflict is a static helper that works on whatever database and table it is
 * handed.
 */
package co.ixmelix.bigchat.bigchat.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import co.ixmelix.bigchat.bigchat.ChatMessage;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class SQLiteController extends SQLiteOpenHelper {

    /**
     * The one helper shared by the process; it is created lazily by the first getInstance call and
     * never reset.
     */
    private static SQLiteController mInstance = null;

    // Return a singleton instance of SQLiteController.
    public static synchronized SQLiteController getInstance(Context ctx) {

        // Use the application context, which will ensure that you 
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            // Because the method is synchronized, two threads calling at once still build only one
            // helper, so every caller shares one open database.
            mInstance = new SQLiteController(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Constructor
     * Opens the chat database stored next to the application's files directory.
     * @param context
     */
    private SQLiteController(Context context) {
        // The name is an absolute path, so the file sits in the app's data directory beside files/
        // rather than in the default databases folder. Version 2 makes SQLiteOpenHelper call
        // onCreate for a missing file and onUpgrade for a file still at version 1.
        super(context, context.getFilesDir().getParent() + "/bigchat.db", null, 2);
        Log.d("catjia", "DATABASE created: " + getDatabaseName());
    }
    /**
     * Creates the chat_history table if it does not exist yet.
     * */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Fresh installs get ishide here directly, so onUpgrade only runs for files made at
        // version 1. msgId is the primary key that both the REPLACE and the insertOrThrow paths
        // detect duplicates on.
        String CREATE_CHAT_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS chat_history ("
                + "msgId TEXT PRIMARY KEY NOT NULL,"
                + "seqId INTEGER NOT NULL DEFAULT 0,"
                + "name TEXT NOT NULL DEFAULT '',"
                + "fromUid TEXT,"
                + "avatarUrl TEXT NOT NULL DEFAULT '',"
                + "message TEXT NOT NULL DEFAULT '',"
                + "msgImageId TEXT NOT NULL DEFAULT '',"
                + "imgThumbRaw TEXT NOT NULL DEFAULT '',"
                + "attId TEXT NOT NULL DEFAULT '', "
                + "msgType TEXT NOT NULL DEFAULT '', "
                + "time DATETIME,"
                + "type INTEGER,"
                + "chatroomId TEXT,"
                + "status INTEGER NOT NULL DEFAULT 0,"
                + "ishide INTEGER DEFAULT 0"
                + ")";

        sqLiteDatabase.execSQL(CREATE_CHAT_HISTORY_TABLE);
        Log.d("catjia", CREATE_CHAT_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Keyed on the starting version. A version-1 file gains the ishide column, and its
        // existing rows read the default 0, so they stay visible to getChatRecords.
        switch (oldVersion) {
            case 1:
                String ADD_ISHIDE_COLUMN = "ALTER TABLE chat_history ADD COLUMN ishide INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(ADD_ISHIDE_COLUMN);
                break;
        }
    }

    /**
     * Insert a single ChatMessage into the SQLiteDatabase
     * @param message
     */
    public void insertChatRecord(ChatMessage message, String chatroomId, int status){

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msgId", message.msgId);
        values.put("seqId", message.seqId);
        values.put("name", message.name);
        values.put("fromUid", message.fromUid);
        values.put("avatarUrl", message.avatarUrl);
        values.put("message", message.message);
        values.put("msgImageId", message.msgImageId);
        values.put("imgThumbRaw", message.imgThumbRaw);
        values.put("attId", message.attId);
        values.put("msgType", message.messageType);
        // The time is formatted to whole seconds, so the value read back loses its milliseconds.
        values.put("time", this.getDateTime(message.time));
        values.put("type", message.type);
        values.put("status", status);
        values.put("chatroomId", chatroomId);
        // CONFLICT_REPLACE deletes any row with the same msgId and inserts this one. A column not
        // put here, ishide, therefore falls back to its default 0, and a hidden message shows
        // again. The result is -1 when the insert fails.
        long result = database.insertWithOnConflict("chat_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if(result == -1){

        }
    }

    /**
     * Insert an Array of ChatMessage into the SQLiteDatabase, msgId must be UNIQUE
     * @param messageList
     */
    public void insertChatRecords(ArrayList<ChatMessage> messageList, String chatroomId) {
        // Copies the list into an array and defers to the array form, which replaces rows that
        // share a msgId.
        ChatMessage[] messageListArray = messageList.toArray(new ChatMessage[messageList.size()]);
        this.insertChatRecords(messageListArray, chatroomId);
    }

    public void insertChatRecords(ArrayList<ChatMessage> messageList, String chatroomId, boolean isreplace) {
        ChatMessage[] messageListArray = messageList.toArray(new ChatMessage[messageList.size()]);
        this.insertChatRecords(messageListArray, chatroomId, isreplace);
    }

    public void insertChatRecords(ChatMessage[] messages, String chatroomId) {
        // Replace is the default, so incoming rows overwrite stored ones with the same msgId.
        this.insertChatRecords(messages, chatroomId, true);
    }

    public void insertChatRecords(ChatMessage[] messages, String chatroomId, boolean isreplace) {

        // Each message is a separate insert with no surrounding transaction, so a failure partway
        // through leaves the earlier rows written.
        SQLiteDatabase database = this.getWritableDatabase();
        // fore each ChatMessage, insert into the database
        for (ChatMessage message: messages){
            // status is not put, so every row written here gets status 0. ishide is put as 0, so a
            // replaced message that had been hidden shows again.
            ContentValues values = new ContentValues();
            values.put("msgId", message.msgId);
            values.put("seqId", message.seqId);
            values.put("name", message.name);
            values.put("fromUid", message.fromUid);
            values.put("avatarUrl", message.avatarUrl);
            values.put("message", message.message);
            values.put("msgImageId", message.msgImageId);
            values.put("imgThumbRaw", message.imgThumbRaw);
            values.put("attId", message.attId);
            values.put("msgType", message.messageType);
            values.put("time", this.getDateTime(message.time));
            values.put("type", message.type);
            values.put("chatroomId", chatroomId);
            values.put("ishide", 0);
            long result = -1;
            // Example: "m1" is stored with status 2 and a new "m1" arrives. Replace writes the new
            // row with status 0. insertOrThrow throws on the primary key instead, the exception is
            // dropped, and the stored row stays as it was.
            if(isreplace) {
                result = database.insertWithOnConflict("chat_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            else {
                try{
                    result = database.insertOrThrow("chat_history", null, values);
                }
                catch (Exception ex){

                }
            }

        }

    }

    /**
     * Get chat history from the local SQLiteDatabase
     * @return an ArrayList of ChatMessage from the local SQLiteDatabase
     */
    public ArrayList<ChatMessage> getChatRecords(String chatroomId) throws ParseException {

        // Hidden rows are left out. time is yyyy-MM-dd HH:mm:ss text, so ordering by it as text
        // gives time order among rows with equal seqId. The column order here fixes the indexes
        // read below.
        String selectQuery = "SELECT msgId, seqId, name, fromUid, avatarUrl, message, msgImageId, imgThumbRaw, time, type, status, attId, msgType FROM chat_history WHERE ishide = 0 AND chatroomId = ? ORDER BY seqId, time";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(chatroomId)});
        ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();

        // moveToFirst is false on an empty result, which returns an empty list. The cursor is
        // closed however the read ends.
        try {
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage msg=new ChatMessage();
                    msg.msgId = cursor.getString(0);
                    msg.seqId = cursor.getLong(1);
                    msg.name = cursor.getString(2);
                    msg.fromUid = cursor.getString(3);
                    msg.avatarUrl = cursor.getString(4);
                    msg.message = cursor.getString(5);
                    msg.msgImageId = cursor.getString(6);
                    msg.imgThumbRaw = cursor.getString(7);
                    // The text is parsed back in the default time zone. A stored value that
                    // doesn't match the pattern makes the whole read throw ParseException, after
                    // the cursor has been closed.
                    msg.time = this.getDateTime(cursor.getString(8));
                    msg.type = cursor.getInt(9);
                    // Rows written by the batch inserts always read 0 here. Only insertChatRecord
                    // and setAllSendingMessagesAsFailed store other values.
                    msg.status = cursor.getInt(10);
                    msg.attId = cursor.getString(11);
                    msg.messageType = cursor.getString(12);
                    msgList.add(msg);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return msgList;
    }

    /**
     * Set all ChatMessages still sending (status 1) to failed (status 2)
     */
    public void setAllSendingMessagesAsFailed(){

        // Touches rows of every chatroom, hidden ones included.
        String selectQuery = "UPDATE chat_history SET status = 2 WHERE status = 1";
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL(selectQuery);
    }

    public void deleteMessage(String msgId) {
        // Hides the row rather than deleting it, so getChatRecords stops returning it, while a
        // later insert of the same msgId can bring it back. An unknown msgId changes nothing.
        String selectQuery = "UPDATE chat_history SET ishide = 1 WHERE msgId = ?";
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL(selectQuery, new Object[]{String.valueOf(msgId)});
    }

    // Turn DateTime into a String SQLite can store
    private String getDateTime(Timestamp timestamp){
        // Default time zone, second precision: 12:30:45.789 is stored as 12:30:45. Locale.US keeps
        // ASCII digits, so times sort as text whatever the device locale. A new formatter each call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(timestamp);
    }

    // Turn String from SQLite into Timestamp
    private Timestamp getDateTime(String timestamp) throws ParseException {
        // This is the inverse of the formatter above. The text is read in the device's current
        // default time zone, so if the zone changes, stored times come back shifted by the
        // difference, and the milliseconds are always zero.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date parsedDate = format.parse(timestamp);
        return new Timestamp(parsedDate.getTime());
    }

    /**
     * Inserts values into table and returns the new row id. If the insert throws for any reason,
     * it instead returns idColumn of the row whose columns equal every value given.
     */
    static public long insertIgnoringConflict(SQLiteDatabase db, String table, String idColumn, ContentValues values) {
        long result;

        try {
            result = db.insertOrThrow(table, null, values);
        } catch (Exception ex) {
            // Builds one equality test per entry. For example, values {name: "a", seq: 3} with
            // idColumn "_id" give SELECT _id FROM t WHERE name = ? AND seq = ?. Column and table
            // names go into the SQL text, and only the values are bound.
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            query.append(idColumn);
            query.append(" FROM ");
            query.append(table);
            query.append(" WHERE ");
            Object[] bindArgs = new Object[values.size()];
            int i = 0;
            for(Map.Entry<String, Object> entry : values.valueSet()){
                query.append((i>0)?" AND ":"");
                query.append(entry.getKey());
                query.append(" = ?");
                // The query text and bindArgs are filled in the same pass over valueSet, so the
                // nth placeholder gets the nth value.
                bindArgs[i++] = entry.getValue();
            }
            SQLiteStatement stmt = db.compileStatement(query.toString());
            for(int j = 0; j < bindArgs.length; ++j) {
                // Bind positions start at 1. bindObjectToProgram picks the bind type from the
                // value's Java class.
                DatabaseUtils.bindObjectToProgram(stmt, j + 1, bindArgs[j]);
            }
            try {
                // Returns the first column of the first matching row. If no row matches,
                // simpleQueryForLong throws SQLiteDoneException out of this method. The statement
                // is closed either way.
                result = stmt.simpleQueryForLong();
            } finally {
                stmt.close();
            }
        }
        return result;
    }

}
