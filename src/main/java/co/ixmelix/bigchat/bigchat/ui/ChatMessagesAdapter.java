/*
 * Keeps a Matrix room timeline as RecyclerView rows and binds each row to a chat cell. Events come
 * in through append or prepend. They are filtered by isDisplayableEvent and checked against an
 * event-id map so that each id gets one row. They are stored in mMessageRows, whose index is the
 * adapter position. getItemViewType returns a layout resource id, and onCreateViewHolder and
 * onBindViewHolder switch on that id to build and fill message cells or notice cells. Message
 * cells show an image, sticker, audio clip or text, then a status line and an avatar. Audio is
 * fetched with OkHttp into a local file and played through one MediaPlayer that all cells share. A
 * typing-user list is also kept, and a change to it triggers a full refresh.
 */
package co.ixmelix.bigchat.bigchat.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.ChatMessageActivity;
import co.ixmelix.bigchat.bigchat.ImageViewerActivity;
import co.ixmelix.bigchat.bigchat.R;
import co.ixmelix.bigchat.bigchat.matrix.StickerMessage;
import co.ixmelix.bigchat.bigchat.net.ApiCallHandler;
import co.ixmelix.bigchat.bigchat.net.BigChatHttpClient;
import co.ixmelix.bigchat.bigchat.util.AudioPlayer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.adapters.MessageRow;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.AudioMessage;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.ImageInfo;
import org.matrix.androidsdk.rest.model.ImageMessage;
import org.matrix.androidsdk.rest.model.Message;
import org.matrix.androidsdk.rest.model.RoomMember;
import org.matrix.androidsdk.util.ContentManager;
import org.matrix.androidsdk.util.EventDisplay;
import org.matrix.androidsdk.util.JsonUtils;

public class ChatMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = "ChatMessagesAdapter";
    /**
     * Bytes read per chunk while an audio download is written to its local file.
     */
    private static final int BUFFER_SIZE = 4096;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Rows in display order: the index in this list is the RecyclerView position, so every insert
     * or removal must be followed by the matching notify call.
     */
    private final ArrayList<MessageRow> mMessageRows = new ArrayList<>();
    /**
     * Maps an event id to its row, for duplicate checks and id changes; rows whose event has a
     * null id are never put here, and clear() empties it.
     */
    private final HashMap<String, MessageRow> mEventRowMap = new HashMap<>();

    /**
     * The last typing list given to setTypingUsers, which replaces this reference rather than
     * copying into it.
     */
    private ArrayList<String> mTypingUsers = new ArrayList<>();

    /**
     * One player serves every audio cell, so starting or stopping any clip affects whatever
     * another cell was playing.
     */
    final MediaPlayer mPlayer = new MediaPlayer();

    final MXSession mSession;
    /**
     * Compared with each message sender to choose the sent or received layout.
     */
    private final String mMyUserId;

    /**
     * Long date format, added to the status line only for messages older than one day.
     */
    private final DateFormat mDateFormat;
    private final DateFormat mTimeFormat;

    /**
     * Only its path field is read here, as the directory prefix for cached audio files.
     */
    private final AudioPlayer mAudioPlayer;

    /**
     * Client for the audio downloads started from audio cells.
     */
    final OkHttpClient mOkHttpClient;

    public ChatMessagesAdapter(Context context, MXSession session) {
        mContext       = context;
        mLayoutInflater = LayoutInflater.from(context);

        mSession  = session;
        mMyUserId = session.getCredentials().userId;

        // The formats follow the locale of the resource configuration at construction time; a
        // later locale change does not update them.
        Locale locale = mContext.getResources().getConfiguration().locale;
        mDateFormat   = DateFormat.getDateInstance(DateFormat.FULL, locale);
        mTimeFormat   = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

        mAudioPlayer  = new AudioPlayer(context);

        mOkHttpClient = BigChatHttpClient.getInstance();
    }
    
    /**
     * Releases the shared player; the adapter plays nothing afterwards.
     */
    public void onDestroy() {
        mPlayer.release();
    }

    /**
     * Room messages are shown when their body is non-empty; image, audio and video messages are
     * shown even without a body, and any other msgtype needs a body. Member and third-party-invite
     * events are shown only if EventDisplay can render text for them, name and topic changes
     * always, and call invites when isCallEvent holds. Every other event type is dropped.
     */
    private boolean isDisplayableEvent(Event event, RoomState roomState) {
        boolean displayable;
        switch (event.type) {
            case Event.EVENT_TYPE_MESSAGE: {
                Message message = JsonUtils.toMessage(event.content);
                String msgType = message.msgtype;
                boolean emptyBody = message.body == null || message.body.equals("");
                displayable = !emptyBody
                        || msgType.equals(Message.MSGTYPE_IMAGE)
                        || msgType.equals(Message.MSGTYPE_AUDIO)
                        || msgType.equals(Message.MSGTYPE_VIDEO);
                break;
            }
            case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
            case Event.EVENT_TYPE_STATE_ROOM_THIRD_PARTY_INVITE:
                EventDisplay display = new EventDisplay(mContext, event, roomState);
                displayable = display.getTextualDisplay() != null;
                break;
            case Event.EVENT_TYPE_STATE_ROOM_NAME:
            case Event.EVENT_TYPE_STATE_ROOM_TOPIC:
                displayable = true;
                break;
            case Event.EVENT_TYPE_CALL_INVITE:
                displayable = event.isCallEvent();
                break;
            default:
                displayable = false;
                break;
        }
        return displayable;
    }

    /**
     * Adds only displayable events whose id has no row yet. For a duplicate whose stored event has
     * age Long.MAX_VALUE, the stored event is swapped for the incoming one, but no row is added
     * and no notify call is made. A null id never matches, because null is never used as a key.
     */
    private boolean shouldAddRow(Event event, RoomState roomState) {
        Boolean isAdd = isDisplayableEvent(event, roomState);
        if (isAdd) {
            MessageRow currRow = mEventRowMap.get(event.eventId);
            if (currRow != null) {
                isAdd = false;
                if (currRow.getEvent().getAge() == Long.MAX_VALUE) {
                    currRow.updateEvent(event);
                }
            }
        }
        return isAdd;
    }

    /**
     * Puts the row last and reports the insert at the new last index, for example position 3 when
     * the list grows from 3 rows to 4.
     */
    public void append(Event event, RoomState roomState, boolean shouldRefresh) {
        if (shouldAddRow(event, roomState)) {
            MessageRow row = new MessageRow(event, roomState);
            mMessageRows.add(row);
            if (event.eventId != null) {
                mEventRowMap.put(event.eventId, row);
            }
            notifyItemInserted(mMessageRows.size() - 1);
        }
    }

    /**
     * Inserting at index 0 moves every existing row down by one position, and
     * notifyItemInserted(0) tells the RecyclerView so.
     */
    public void prepend(Event event, RoomState roomState) {
        if (shouldAddRow(event, roomState)) {
            MessageRow row = new MessageRow(event, roomState);
            mMessageRows.add(0, row);
            if (event.eventId != null) {
                mEventRowMap.put(event.eventId, row);
            }
            notifyItemInserted(0);
        }
    }

    /**
     * Empties the rows and the id map together so the map never points at rows that are no longer
     * shown.
     */
    public void clear() {
        mMessageRows.clear();
        mEventRowMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Finds the row through the map and its position through indexOf, then removes it and reports
     * that single position. An unknown id does nothing.
     */
    public void removeEventById(String eventId) {
        MessageRow row = mEventRowMap.get(eventId);
        if (row != null) {
            int pos = mMessageRows.indexOf(row);
            if (pos >= 0) {
                mMessageRows.remove(pos);
                notifyItemRemoved(pos);
            }
        }
    }

    /**
     * Handles an event whose id changed. If no row is stored under the new id, the row under
     * oldEventId is moved to the new key and its position is refreshed; the row's own event object
     * is not replaced here. For example, with rows keyed "a" and "b", a call with new id "c" and
     * old id "b" leaves keys "a" and "c" and refreshes position 1. If a row already exists under
     * the new id, the row for the old id is removed so only one remains. If neither id is known,
     * nothing changes.
     */
    public void updateEventById(Event event, String oldEventId) {
        MessageRow row = mEventRowMap.get(event.eventId);
        if (row == null) {
            row = mEventRowMap.get(oldEventId);
            if (row != null) {
                int pos = mMessageRows.indexOf(row);
                mEventRowMap.remove(oldEventId);
                mEventRowMap.put(event.eventId, row);
                notifyItemChanged(pos);
            }
        } else {
            removeEventById(oldEventId);
        }
    }

    @Override
    public int getItemCount() {
        return mMessageRows.size();
    }

    /**
     * Layout ids double as view types, so onCreateViewHolder can inflate viewType directly. Room
     * messages are split by whether the sender equals the own user id; every other displayable
     * event uses the notice layout.
     */
    @Override
    public int getItemViewType(int position) {
        MessageRow row = mMessageRows.get(position);
        Event event = row.getEvent();
        if (event.type.equals(Event.EVENT_TYPE_MESSAGE)) {
            if (event.getSender().equals(mMyUserId)) {
                return R.layout.chat_send_cell;
            }   else {
                return R.layout.chat_receive_cell;
            }
        }   else {
            return R.layout.chat_time_cell;
        }
    }

    /**
     * Only the three layout ids from getItemViewType reach here; any other value would return
     * null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case R.layout.chat_send_cell:
            case R.layout.chat_receive_cell:
                vh = onCreateMessageViewHolder(parent, viewType);
                break;
            case R.layout.chat_time_cell:
                vh = onCreateTimeViewHolder(parent, viewType);
                break;
        }
        return vh;
    }

    private RecyclerView.ViewHolder onCreateMessageViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(viewType, parent, false);
        return new MessageCellViewHolder(v);
    }

    private RecyclerView.ViewHolder onCreateTimeViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(viewType, parent, false);
        return new TimeCellViewHolder(v);
    }

    /**
     * Dispatches on the holder's own view type, so the holder cast matches the class that
     * onCreateViewHolder built for it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        int itemViewType = vh.getItemViewType();
        if (itemViewType == R.layout.chat_send_cell || itemViewType == R.layout.chat_receive_cell) {
            onBindMessageViewHolder((MessageCellViewHolder) vh, position);
        } else if (itemViewType == R.layout.chat_time_cell) {
            onBindTimeViewHolder((TimeCellViewHolder) vh, position);
        }
    }

    /**
     * Holders are recycled, so the previous click listener is cleared first. Each branch then sets
     * the visibility of the text and image views for its own kind of message. After that, every
     * message gets the status line and the avatar.
     */
    private void onBindMessageViewHolder(final MessageCellViewHolder vh, int position) {
        // cleanup
        vh.messageContainer.setOnClickListener(null);
        MessageRow row = mMessageRows.get(position);

        Event event = row.getEvent();
        RoomState roomState = row.getRoomState();

        // The msgtype is read straight from the JSON content to choose a branch before any typed
        // message is built.
        final String msgType = JsonUtils.getMessageMsgType(event.content);

        // display an image
        if (Message.MSGTYPE_IMAGE.equals(msgType)) {
            handleImageMessage(vh, event);
        } else if ("bigchat.sticker".equals(msgType)) {
            // The cast requires JsonUtils.toMessage to return a StickerMessage for this msgtype;
            // otherwise it throws ClassCastException.
            StickerMessage message = (StickerMessage) JsonUtils.toMessage(event.content);

            vh.messageImageView.setVisibility(View.VISIBLE);
            vh.messageImageViewContainer.setVisibility(View.VISIBLE);
            vh.messageProgressBar.setVisibility(View.GONE);
            vh.message.setVisibility(View.GONE);

            // The sticker image URL is built from the sticker id alone, and only the source data
            // is kept in the disk cache.
            Glide.with(vh.messageImageView.getContext()).load(ApiCallHandler.getStickerUrl(message.sticker_id))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(vh.messageImageView);
        }
        else if (Message.MSGTYPE_AUDIO.equals(msgType)) {
            handleAudioMessage(vh, event);
        }
        else {
            // display text
            Message message = JsonUtils.toMessage(event.content);

            // Text is taken from EventDisplay unless the format is org.matrix.custom.html and
            // formatted_body is present, in which case that HTML is parsed. If the format is HTML
            // but formatted_body is null, the display text is used, and a null display text
            // becomes an empty string.
            vh.messageImageViewContainer.setVisibility(View.GONE);

            EventDisplay display = new EventDisplay(mContext, event, roomState);
            CharSequence text = display.getTextualDisplay();

            String formattedBody = null;
            if (TextUtils.equals("org.matrix.custom.html", message.format)) {
                formattedBody = message.formatted_body;
            }

            final Spanned body = formattedBody != null ? Html.fromHtml(formattedBody) : new SpannableString(text != null ? text : "");

            vh.message.setVisibility(View.VISIBLE);
            vh.message.setText(body);

            // Html.toHtml converts the shown body back to HTML, so ChatMessageActivity gets HTML
            // even when the message was plain text.
            vh.messageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ChatMessageActivity.class);
                    intent.putExtra(ChatMessageActivity.EXTRA_MESSAGE_HTML, Html.toHtml(body));
                    mContext.startActivity(intent);
                }
            });
        }

        String sender = event.getSender();
        // For a sent message, the line is the time and the sender's display name, with the full
        // date in front once the message is at least one day old. For example, a message 25 hours
        // old differs from now by 90,000,000 ms, which is not below 86,400,000, so the date is
        // added. The other send states show fixed labels.
        switch (event.mSentState) {
            case SENT: {
                Date date = new Date(event.originServerTs);
                String strTime = mTimeFormat.format(date);

                if (System.currentTimeMillis() - event.originServerTs < 24 * 3600 * 1000) { // less 1 day
                    vh.name.setText(
                            String.format("%s - %s", strTime, getUserDisplayName(sender, row.getRoomState())));
                } else {
                    String strDate = mDateFormat.format(date);
                    vh.name.setText(String.format("%s %s - %s", strDate, strTime,
                            getUserDisplayName(sender, row.getRoomState())));
                }
                break;
            }
            case UNSENT:
                vh.name.setText("Unsent");
                break;
            case SENDING:
                vh.name.setText("Sending...");
                break;
            case WAITING_RETRY:
                vh.name.setText("Retrying...");
                break;
            case UNDELIVERABLE:
                vh.name.setText("Undeliverable");
                break;
        }

        // display the avatar
        // get the room member linked to the event sender
        String url = null;

        // The avatar URL is looked for in this order: an avatar_url in the event content (a JSON
        // null counts as absent), then the room member's avatarUrl, then an identicon URL for the
        // sender.
        JsonObject contentObj = event.getContentAsJsonObject();
        if (contentObj.has("avatar_url")) {
            JsonElement avatar_url = contentObj.get("avatar_url");
            if (avatar_url == JsonNull.INSTANCE) {
                url = null;
            } else {
                url = contentObj.get("avatar_url").getAsString();
            }
        }

        if (TextUtils.isEmpty(url)) {
            RoomMember roomMember = roomState.getMember(sender);
            if (roomMember != null) {
                url = roomMember.avatarUrl;
            }

            if (TextUtils.isEmpty(url) && sender != null) {
                url = ContentManager.getIdenticonURL(sender);
            }
        }
        Log.d(LOG_TAG, "avatarUrl: " + (url != null ? url : "(null)"));

        // The placeholder is set before the asynchronous load so a recycled holder does not keep
        // showing the previous sender's avatar while Glide fetches the new one.
        vh.avatar.setImageResource(R.drawable.anonymous);
        if (!TextUtils.isEmpty(url)) {
            String thumbUrl;
            if (url.startsWith("mxc://")) {
                thumbUrl = mSession.getContentManager().getDownloadableUrl(url);
            } else {
                thumbUrl = url;
            }

            Glide.with(vh.avatar.getContext()).load(thumbUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.anonymous)
                    .centerCrop()
                    .into(vh.avatar);
        }
    }

    /**
     * Loads the thumbnail if there is one and otherwise the full image URL, shows the body as a
     * caption, and makes the cell open the full image only when the message carries an info block.
     */
    private void handleImageMessage(MessageCellViewHolder vh, Event event) {
        final ImageMessage imageMessage = JsonUtils.toImageMessage(event.content);
        imageMessage.checkMediaUrls();

        String thumbUrl = imageMessage.thumbnailUrl;
        if (thumbUrl == null) {
            thumbUrl = imageMessage.url;
        }

        int rotationAngle = imageMessage.getRotation();
        ImageInfo imageInfo = imageMessage.info;
        int w = -1, h = -1;

        if (imageInfo != null) {
            if ((null != imageInfo.w) && (null != imageInfo.h)) {
                w = imageInfo.w;
                h = imageInfo.h;
            }

            if (null != imageInfo.orientation) {
                rotationAngle = imageInfo.orientation;
            }
        }

        // The caption is hidden for an empty or null body, so no blank line is shown under the
        // image.
        if (TextUtils.isEmpty(imageMessage.body)) {
            vh.message.setVisibility(View.GONE);
        } else {
            vh.message.setVisibility(View.VISIBLE);
            vh.message.setText(imageMessage.body);
        }

        // Clearing the drawable keeps a recycled cell from briefly showing the previous image.
        vh.messageImageView.setImageDrawable(null);
        vh.messageImageView.setVisibility(View.VISIBLE);
        vh.messageImageViewContainer.setVisibility(View.VISIBLE);
        vh.messageProgressBar.setVisibility(View.GONE);

        if (null != thumbUrl) {
            // the image is downloading
            String url;
            if (thumbUrl.startsWith("mxc://")) {
                url = mSession.getContentManager().getDownloadableUrl(thumbUrl);
            } else {
                url = thumbUrl;
            }

            Glide.with(vh.messageImageView.getContext()).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .fitCenter()
                    .into(vh.messageImageView);
        }

        // The viewer gets the full image URL, and a file name made from its last path part plus
        // the extension for the mimetype. For example, a URL ending in "/abcd" with mimetype
        // image/png gives "abcd.png".
        if (null != imageInfo) {
            final String url = imageMessage.url;

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = mime.getExtensionFromMimeType(imageInfo.mimetype);
            final String filename = url.substring(url.lastIndexOf('/') + 1) + "." + extension;

            vh.messageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImageViewerActivity.class);
                    intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, url);
                    intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_FILENAME, filename);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * A file: URI is played from its own path. Any other URI maps to a cache file named after its
     * last path segment, inside the audio player's directory, so a clip downloaded once is
     * replayed from disk.
     */
    private void handleAudioMessage(final MessageCellViewHolder vh, Event event) {
        final AudioMessage message = JsonUtils.toAudioMessage(event.content);
        message.checkMediaUrls();

        final Uri url = Uri.parse(message.url);

        vh.messageImageView.setImageResource(R.drawable.play);
        vh.messageImageView.setVisibility(View.VISIBLE);
        vh.messageImageViewContainer.setVisibility(View.VISIBLE);
        vh.message.setVisibility(View.GONE);

        final File soundFile;
        if (url.getScheme().equals("file")) {
            soundFile = new File(url.getPath());
        } else {
            soundFile = new File(mAudioPlayer.path + lastSegmentName(url));
        }

        vh.messageImageView.setAlpha(0.35f);
        vh.messageProgressBar.setVisibility(View.GONE);
        vh.messageImageView.setAlpha(1.0f);

        // One tap stops the shared player if it is playing anything, even a clip from another
        // cell, and resets this cell's icon. Otherwise it plays the local file if it exists, or
        // downloads a remote clip first and then plays it.
        vh.messageContainer.setOnClickListener(new View.OnClickListener() {
            // reset() puts the shared player back into its idle state, which setDataSource needs.
            // prepare() is synchronous. The completion listener sets this cell's icon back to
            // play. Any failure is only logged, and the icon stays on play.
            void play() {
                try {
                    mPlayer.reset();
                    mPlayer.setDataSource(soundFile.getAbsolutePath());
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            vh.messageImageView.setImageResource(R.drawable.play);
                        }
                    });
                    mPlayer.prepare();
                    mPlayer.start();

                    vh.messageImageView.setImageResource(R.drawable.stop);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "play audio error");
                }
            }

            @Override
            public void onClick(View view) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                    vh.messageImageView.setImageResource(R.drawable.play);
                } else {
                    if (soundFile.exists()) {
                        play();
                    } else {
                        // only remote files can be downloaded
                        if (!url.getScheme().equals("file")) {
                            // Progress runs from 10 when the request starts to 50 once a
                            // successful response arrives, then 50 plus half the downloaded
                            // fraction. For example, 2048 of 8192 bytes gives 0.25 and a bar value
                            // of 62.
                            vh.messageProgressBar.setVisibility(View.VISIBLE);
                            vh.messageProgressBar.setProgress(10);
                            String uri = mSession.getContentManager().getDownloadableUrl(message.url);
                            Request req = new Request.Builder().url(uri).build();
                            Call call = mOkHttpClient.newCall(req);
                            // OkHttp calls back on a background thread, so each view change below
                            // is posted to the UI thread through View.post.
                            call.enqueue(new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        vh.messageProgressBar.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                vh.messageProgressBar.setProgress(50);
                                            }
                                        });

                                        InputStream in = response.body().byteStream();
                                        final long total = response.body().contentLength();

                                        FileOutputStream out = new FileOutputStream(soundFile);
                                        boolean complete = false;

                                        try {
                                            byte[] buf = new byte[BUFFER_SIZE];
                                            int length = 0;
                                            int downloaded = 0;

                                            // Reading stops at the end of the stream or when the
                                            // thread is interrupted. Only a read that returned -1
                                            // counts as complete.
                                            while ((length = in.read(buf)) != -1 && !Thread.currentThread().isInterrupted()) {
                                                downloaded += length;
                                                out.write(buf, 0, length);

                                                // The fraction is captured in a final local so each
                                                // posted Runnable shows the value from its own
                                                // chunk.
                                                final float progress = (float) downloaded / total;
                                                vh.messageProgressBar.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        vh.messageProgressBar.setProgress((int)(50 + 50 * progress));
                                                    }
                                                });
                                            }
                                            complete = length == -1;
                                        } finally {
                                            // The streams are closed even if a read or write
                                            // throws. A download cut off midway is deleted, so a
                                            // later tap downloads it again.
                                            in.close();
                                            out.flush();
                                            out.close();
                                            if (!complete) {
                                                soundFile.delete();
                                                hideProgress();
                                            }
                                        }

                                        // Runs after the copy finishes: it hides the bar, restores
                                        // full opacity and starts playback of the saved file on
                                        // the UI thread.
                                        vh.messageProgressBar.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(LOG_TAG, "success");
                                                vh.messageProgressBar.setVisibility(View.GONE);
                                                vh.messageImageView.setAlpha(1.0f);
                                                play();
                                            }
                                        });
                                    } else {
                                        // A non-success response is closed without any file being
                                        // written, and the bar is hidden.
                                        Log.d(LOG_TAG, "download audio failed: " + response.message());
                                        response.close();
                                        hideProgress();
                                    }
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.d(LOG_TAG, "Fail");
                                    hideProgress();
                                }

                                // Hides the bar through a post, because it is called from OkHttp's
                                // background thread.
                                private void hideProgress() {
                                    vh.messageProgressBar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            vh.messageProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Reduces the URI's last path segment to a bare file name with File.getName. For example, the
     * decoded segment "a/b" gives "b". It returns null when the URI has no path segments.
     */
    private static String lastSegmentName(Uri uri) {
        String segment = uri.getLastPathSegment();
        return segment != null ? new File(segment).getName() : null;
    }

    /**
     * Notice cells show only the EventDisplay text, such as member, name, topic and call events.
     */
    private void onBindTimeViewHolder(TimeCellViewHolder vh, int position) {
        MessageRow row = mMessageRows.get(position);
        Event event = row.getEvent();
        RoomState roomState = row.getRoomState();

        EventDisplay display = new EventDisplay(mContext, event, roomState);
        CharSequence text = display.getTextualDisplay();

        vh.title.setText(text);
    }

    /**
     * Uses the room's member name when a state is available and falls back to the raw user id
     * otherwise.
     */
    private String getUserDisplayName(String userId, RoomState roomState) {
        return roomState != null ? roomState.getMemberName(userId) : userId;
    }

    /**
     * Binds views by id, and both the sent and the received layouts are inflated into this class,
     * so both must define these ids. The avatar listener is set without a null check, so both
     * layouts need the avatar view.
     */
    static class MessageCellViewHolder extends RecyclerView.ViewHolder {
        View messageContainer;
        TextView name;
        TextView message;
        FrameLayout messageImageViewContainer;
        ImageView messageImageView;
        ProgressBar messageProgressBar;
        RoundedImageView avatar;
        ImageButton buttonError;

        public MessageCellViewHolder(View view) {
            super(view);
            messageContainer     = view.findViewById(R.id.chatMessageContainer);
            name                 = view.findViewById(R.id.textView);
            message              = view.findViewById(R.id.textView2);
            messageImageViewContainer = view.findViewById(R.id.messageImageViewContainer);
            messageImageView     = view.findViewById(R.id.messageImageView);
            messageProgressBar   = view.findViewById(R.id.progressbar);
            avatar               = view.findViewById(R.id.imageView);
            buttonError          = view.findViewById(R.id.button_error);

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAvatarClick(view);
                }
            });
        }

        final void onAvatarClick(View view) {

        }
    }

    /**
     * Holds the single text view of the notice layout.
     */
    private static class TimeCellViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public TimeCellViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textView);
        }
    }

    /**
     * A null list counts as empty. If the previous list held only the own user, the new list is
     * stored with no refresh. Otherwise a change is found by a size difference, or, for lists of
     * equal size, by an old user missing from the new list. For example, old [x, y] and new [y, z]
     * count as changed. Duplicates can hide a change: old [x, x] and new [x, y] count as
     * unchanged. Only a change calls onTypingUsersUpdate.
     */
    public void setTypingUsers(ArrayList<String> typingUsers) {
        if (null == typingUsers) {
            typingUsers = new ArrayList<>();
        }

        boolean hasChanged = mTypingUsers.size() != typingUsers.size();

        // only the own user was typing: store the new list without refreshing
        if ((mTypingUsers.size() == 1) && TextUtils.equals(mTypingUsers.get(0), mSession.getMyUserId())) {
            mTypingUsers = typingUsers;
            return;
        }

        // check if there is any change
        if (!hasChanged && (mTypingUsers.size() != 0)) {
            for (String typingUser : mTypingUsers) {
                if (typingUsers.indexOf(typingUser) < 0) {
                    hasChanged = true;
                    break;
                }
            }
        }

        mTypingUsers = typingUsers;

        if (hasChanged) {
            onTypingUsersUpdate();
        }
    }

    /**
     * A hook that subclasses can override. By default it redraws all rows, since no single
     * position stands for the typing state.
     */
    protected void onTypingUsersUpdate() {
        notifyDataSetChanged();
    }
}
