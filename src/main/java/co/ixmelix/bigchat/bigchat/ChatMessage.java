/*
 * Plain serializable holder for one chat message. Its direction is in type, its delivery state is
 * in status, and the remaining fields carry sender, text and image data.
 */
package co.ixmelix.bigchat.bigchat;

import java.io.Serializable;
import java.sql.Timestamp;

public class ChatMessage implements Serializable {
    /**
     * Expected to hold SEND, RECEIVE or OTHER.
     */
    public int type;
    public static final int SEND = 1;
    public static final int RECEIVE = 2;
    public static final int OTHER = 3;

    /**
     * A new message starts at 0, which is STATUS_SUCCESS, until status is set to sending or error.
     */
    public int status;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_ERROR = 2;

    public Timestamp time;

    public String message;
    public String attId; // attach
    public String fromUid;
    public String name;
    public String avatarUrl = "";
    public String msgId;
    public long seqId;
    public String messageType;
    public String msgImageId = "";
    public String imgThumbRaw = "";

    public ChatMessage(){

    }
}
