package co.ixmelix.bigchat.bigchat.matrix;

import org.matrix.androidsdk.rest.model.Message;

/**
 * A sticker from a sticker pack, sent as a message of the app's own "bigchat.sticker" type.
 * JsonUtils parses that type into this class once App has registered it.
 */
public class StickerMessage extends Message {
    public String sticker_id;

    public StickerMessage() {
        msgtype = "bigchat.sticker";
    }
}
