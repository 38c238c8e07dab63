/*
 * Backs a chat list with two message lists, history first and then live chat messages, which are
 * counted and indexed as one sequence. getView sends OTHER items to date-header cells and every
 * other item to message cells. A message cell fills in the sender line, an Ion avatar and one of
 * several bodies: a Glide image, an audio clip that is downloaded with OkHttp and played by one
 * shared MediaPlayer, a card parsed from JSON, or plain text. A long press opens a dialog built
 * for that item, whose options copy, magnify or share the message, or send it to the two handlers
 * the owner supplies through setDelayHandler and setRemoveMsgHandler. The mutators lock mLock,
 * track latestSeq and refresh the list only while mNotifyOnChange is set.
 */
package co.ixmelix.bigchat.bigchat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.ixmelix.bigchat.bigchat.net.ApiCallHandler;
import co.ixmelix.bigchat.bigchat.net.BigChatHttpClient;
import co.ixmelix.bigchat.bigchat.util.AudioPlayer;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter implements ChatAdapterInterface {
    /**
     * Holds the date text view of a time cell and is stored as the cell view's tag.
     */
    private static class TimeCellViewHolder {
        TextView title;
    }

    /**
     * Caches the views of one inflated message cell so recycled cells skip findViewById;
     * avatarFuture keeps the pending Ion load so a rebind can cancel it.
     */
    static class MessageCellViewHolder {
        TextView name;
        TextView message;
        ImageView messageImageView;
        FrameLayout messageImageViewContainer;
        ProgressBar messageProgressBar;
        RoundedImageView avatar;
        Future<?> avatarFuture;
        ImageButton buttonError;

        private MessageCellViewHolder() {}
    }

    /**
     * Guards both lists and latestSeq inside the mutators; notifyDataSetChanged is called after
     * the lock is released.
     */
    private final Object mLock = new Object();
    /**
     * When false, the mutators change the lists without refreshing the list view; see
     * notifyDataSetChanged for how it turns back on.
     */
    private boolean mNotifyOnChange = true;
    /**
     * History items take positions 0 to size-1, and chat items follow them.
     */
    private List<ChatMessage> mHistoryMessages = new ArrayList<>();
    private List<ChatMessage> mChatMessages = new ArrayList<>();

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * A single player shared by every audio cell, so starting one clip resets whatever another
     * cell was playing; it is released in onDestroy.
     */
    final MediaPlayer mPlayer = new MediaPlayer();

    /**
     * Holds pending delayed messages keyed by (int) seqId; createDialog asks it whether a sent
     * item is still pending.
     */
    private Handler mDelayHandler;
    /**
     * Receives removal requests whose what is the seqId and whose data bundle carries the item
     * under "msg".
     */
    private Handler mRemoveMsgHandler;

    private final DateFormat mDateFormat;
    private final DateFormat mTimeFormat;

    final AudioPlayer mAudioPlayer;



    /**
     * Highest seqId the adapter has seen; add and update raise it with max, and setHistoryMessages
     * sets it only while it is still zero.
     */
    public long latestSeq = 0;

    /**
     * Chunk size in bytes for copying an audio download to disk.
     */
    private static final int BUFFER_SIZE = 4096;

    public ChatAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Locale locale = mContext.getResources().getConfiguration().locale;

        // Both formats follow the configuration locale: a full date for time cells and a short
        // time for the sender line.
        mDateFormat = DateFormat.getDateInstance(DateFormat.FULL, locale);
        mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        mAudioPlayer = new AudioPlayer(mContext);
    }

    /**
     * After this the shared player can no longer play, and removeDelayMsg and removeMsgHistory do
     * nothing because both handlers are null.
     */
    public void onDestroy() {
        mPlayer.release();
        mDelayHandler = null;
        mRemoveMsgHandler = null;
    }


    public void setDelayHandler(Handler h) {
        mDelayHandler = h;
    }

    public void setRemoveMsgHandler(Handler h) {
        mRemoveMsgHandler = h;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mHistoryMessages.size() + mChatMessages.size();
    }

    @Override
    public ChatMessage getItem(int i) {
        int histSz = mHistoryMessages.size();
        // With 3 history and 2 chat messages, position 4 maps to chat index 4 - 3 = 1.
        return i < histSz ? mHistoryMessages.get(i) : mChatMessages.get(i - histSz);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it shifts whenever history is replaced or a message is
        // removed.
        return i;
    }

    /**
     * Maps RECEIVE to view type 0 and SEND to view type 1. Every other type, including time cells
     * (OTHER), shares view type 2. Results must stay below getViewTypeCount(), and
     * recycled views are only handed back for the same view type.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage item = getItem(position);

        // The default value of 1 is what SEND items get.
        int type = 1;
        if (item.type == ChatMessage.RECEIVE) {
            type = 0;
        } else if (item.type != ChatMessage.SEND) {
            type = 2;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values getItemViewType returns.
        return 3;
    }

    private View getMessageView(final int position, View convertView, ViewGroup parent, final ChatMessage item) {

        final MessageCellViewHolder vh;

        if (convertView == null) {

            // SEND gets the send layout and every other type the receive layout; the view-type
            // mapping keeps send and receive cells from being recycled into each other.
            if (item.type == ChatMessage.SEND) {
                convertView = mInflater.inflate(R.layout.chat_send_cell, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.chat_receive_cell, parent, false);
            }

            vh = new MessageCellViewHolder();
            vh.name = convertView.findViewById(R.id.textView);
            vh.message = convertView.findViewById(R.id.textView2);
            vh.messageImageView = convertView.findViewById(R.id.messageImageView);
            vh.messageImageViewContainer = convertView.findViewById(R.id.messageImageViewContainer);
            vh.messageProgressBar = convertView.findViewById(R.id.progressbar);
            vh.avatar = convertView.findViewById(R.id.imageView);
            vh.buttonError = convertView.findViewById(R.id.button_error);
            convertView.setTag(vh);

            vh.messageImageView.setAlpha(1.0f);
        } else {
            vh = (MessageCellViewHolder)convertView.getTag();
        }

        // Cancels the avatar load started for the item this cell showed before, so a late result
        // cannot land on this item's avatar.
        if (vh.avatarFuture != null && !vh.avatarFuture.isDone())
            vh.avatarFuture.cancel();

        // Clears state left over from the previous item: the Glide request, click listeners, image
        // alpha and progress bar.
        Glide.clear(vh.messageImageView);
        vh.messageImageView.setOnClickListener(null);
        vh.messageImageView.setAlpha(1.0f);
        vh.messageProgressBar.setVisibility(View.GONE);
        convertView.setOnLongClickListener(null);
        convertView.setOnClickListener(null);

        String formattedTime = mTimeFormat.format(item.time);


        if (item.type == ChatMessage.SEND) {

            // STATUS_SENDING shows the sending text, STATUS_ERROR shows the error text and the retry
            // button, and any other status shows time and sender.
            if (item.status == ChatMessage.STATUS_SENDING) {
                vh.name.setText(mContext.getString(R.string.send_sending));
            } else if (item.status == ChatMessage.STATUS_ERROR) {
                vh.name.setText(mContext.getString(R.string.send_error));
            } else {
                vh.name.setText(formattedTime + " - " + item.name);
            }

            // findViewById returns null when the inflated layout has no button_error, so the check
            // lets such a layout bind without it.
            if (vh.buttonError != null) {
                if (item.status == ChatMessage.STATUS_ERROR) {
                    vh.buttonError.setVisibility(View.VISIBLE);
                    // The listener captures this position and passes it to DidClickErrorButton,
                    // which has an empty body in this class.
                    vh.buttonError.setOnClickListener((View view)->{DidClickErrorButton(position, view);});
                } else {
                    vh.buttonError.setVisibility(View.GONE);
                }
            }

        } else if (item.type == ChatMessage.RECEIVE) {
            // Receive cells put the name before the time, the reverse of the order used for sent
            // messages.
            vh.name.setText(item.name + " - " + formattedTime);
        }
        vh.message.setText(item.message);

        // Loads the sender's profile image by fromUid, showing the anonymous drawable both while
        // loading and on error.
        vh.avatarFuture = Ion.with(vh.avatar)
                .placeholder(R.drawable.anonymous)
                .error(R.drawable.anonymous)
                .load(ApiCallHandler.getProfileImageUrl(item.fromUid));

        // An image item shows its text only when it has a caption.
        if (item.msgImageId != null && !item.msgImageId.isEmpty()) {
            if (item.message != null && !item.message.isEmpty())
                vh.message.setVisibility(View.VISIBLE);
            else
                vh.message.setVisibility(View.GONE);

            vh.messageImageView.setVisibility(View.VISIBLE);
            vh.messageImageViewContainer.setVisibility(View.VISIBLE);
            String realURL;
            // Stickers use the sticker URL; other images request the chat image at size "s", the
            // small variant also used when magnifyPic is not called.
            if (item.messageType != null && item.messageType.equals("sticker")) {
                realURL = ApiCallHandler.getStickerUrl(item.msgImageId);
            } else {
                realURL = ApiCallHandler.getChatImageUrl(item.msgImageId, "s");
            }
            DrawableRequestBuilder<String> builder;
            // An inline base64 thumbnail is decoded into a bitmap and shown as the placeholder
            // until Glide has loaded the URL.
            if (item.imgThumbRaw != null && !item.imgThumbRaw.isEmpty()) {

                byte[] decodedString = Base64.decode(item.imgThumbRaw, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                BitmapDrawable base64img = new BitmapDrawable(mContext.getResources(), decodedByte);
                builder = Glide.with(vh.messageImageView.getContext())
                                .load(realURL)
                                .placeholder(base64img);
            } else {
                builder = Glide.with(vh.messageImageView.getContext())
                                .load(realURL);
            }
            builder.into(vh.messageImageView);
            vh.messageProgressBar.setVisibility(View.GONE);
        } else if (item.messageType != null && !item.messageType.isEmpty() && item.messageType.equals("audio")) {
            Log.d("chatlog", "attach id " + item.attId);
            vh.messageImageView.setImageResource(R.drawable.play);
            vh.messageImageView.setVisibility(View.VISIBLE);
            vh.messageImageViewContainer.setVisibility(View.VISIBLE);
            vh.message.setVisibility(View.GONE);

            // The local copy is named by appending attId to the audio folder path string.
            final File soundFile = new File(mAudioPlayer.path + item.attId);
            // Dimmed to 0.35 until the clip exists on disk, then shown at full alpha.
            vh.messageImageView.setAlpha(0.35f);
            if (soundFile.exists()) {
                vh.messageProgressBar.setVisibility(View.GONE);
                vh.messageImageView.setAlpha(1.0f);
            }
            // A tap plays or stops the clip when it is cached and downloads it otherwise.
            vh.messageImageView.setOnClickListener((View v)->{
                // Returns before any playback or download when the file's canonical path lies
                // outside the audio folder, for example when attId contains "../".
                if (!isInAudioFolder(soundFile)) {
                    Log.d("chatlog", "play audio error");
                    return;
                }
                if (soundFile.exists()) {
                    // Because the player is shared, this stops whichever clip is playing, even one
                    // started from another cell, and resets only this cell's icon.
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                        vh.messageImageView.setImageResource(R.drawable.play);
                    } else {
                        try {
                            // reset returns the shared player to its idle state so setDataSource
                            // is accepted whatever state the last clip left it in; prepare runs
                            // synchronously on the UI thread.
                            mPlayer.reset();
                            mPlayer.setDataSource(mAudioPlayer.path + item.attId);
                            mPlayer.setOnCompletionListener((MediaPlayer mp)->{vh.messageImageView.setImageResource(R.drawable.play);});
                            mPlayer.prepare();
                            mPlayer.start();
                            vh.messageImageView.setImageResource(R.drawable.stop);
                        } catch (Exception e) {
                            Log.d("chatlog", "play audio error");
                        }
                    }
                } else {
                    vh.messageProgressBar.setVisibility(View.VISIBLE);
                    // Progress goes to 10 when the request starts, 50 on a successful response,
                    // and from 50 to 100 while the body is copied.
                    vh.messageProgressBar.setProgress(10);
                    OkHttpClient client = BigChatHttpClient.getInstance();
                    Request request = new Request.Builder()
                            .url(ApiCallHandler.getAudioUrl(item.attId))
                            .build();

                    Call call = client.newCall(request);
                    // OkHttp runs these callbacks on a worker thread, so every view change is
                    // posted back to the UI thread.
                    call.enqueue(new Callback() {


                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            if (response.isSuccessful()) {

                                vh.messageProgressBar.post(() -> vh.messageProgressBar.setProgress(50));

                                InputStream is = response.body().byteStream();
                                long contentLength = response.body().contentLength();
                                FileOutputStream buffer = new FileOutputStream(soundFile);
                                boolean complete = false;

                                try {
                                    byte[] tmp = new byte[BUFFER_SIZE];
                                    int l, count = 0;

                                    // Copying stops early if the worker thread is interrupted. The
                                    // partial file is then deleted below.
                                    while (((l = is.read(tmp)) != -1) && !Thread.currentThread().isInterrupted()) {
                                        count = count + l;

                                        buffer.write(tmp, 0, l);

                                        // For example, 2048 of 8192 bytes gives 0.25, and the
                                        // posted value is 50 * 0.25 + 50 = 62 after truncation.
                                        float progress = ((float) count / contentLength);

                                        // download fills the upper half of the progress bar
                                        vh.messageProgressBar.post(() -> vh.messageProgressBar.setProgress((int) (50.0f * progress + 50.0f)));
                                    }
                                    // True only when the stream reached its end; an interrupted
                                    // loop leaves l at the last chunk length.
                                    complete = l == -1;
                                } finally {
                                    is.close();
                                    buffer.flush();
                                    buffer.close();
                                    // A download cut off midway is deleted, so a later tap
                                    // downloads it again.
                                    if (!complete) {
                                        soundFile.delete();
                                        vh.messageProgressBar.post(() -> vh.messageProgressBar.setVisibility(View.GONE));
                                    }
                                }

                                // Posted to the UI thread, where the freshly written file is
                                // played through the same reset, prepare and start sequence as a
                                // cached clip.
                                vh.messageProgressBar.post(() -> {
                                    Log.d("chatlog", "success");
                                    try {
                                        mPlayer.reset();
                                        mPlayer.setDataSource(mAudioPlayer.path + item.attId);
                                        mPlayer.setOnCompletionListener((MediaPlayer mp)->{vh.messageImageView.setImageResource(R.drawable.play); });
                                        mPlayer.prepare();
                                        mPlayer.start();
                                        vh.messageImageView.setImageResource(R.drawable.stop);
                                    } catch (Exception e) {
                                        Log.d("chatlog", "play audio error");
                                    }
                                    vh.messageProgressBar.setVisibility(View.GONE);
                                    vh.messageImageView.setAlpha(1.0f);
                                });

                            } else {
                                Log.d("chatlog", "download audio failed: " + response.message());
                                // Only the failure branch closes the response here; the success
                                // branch closes the body stream in the finally block.
                                response.close();
                                vh.messageProgressBar.post(() -> vh.messageProgressBar.setVisibility(View.GONE));
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // On a network failure no file is written, so the next tap tries the
                            // download again.
                            Log.d("chatlog", "Fail");
                            vh.messageProgressBar.post(() -> vh.messageProgressBar.setVisibility(View.GONE));
                        }
                    });
                }
            });
        } else if (item.messageType != null && item.messageType.startsWith("meta/")) {
            try {
                JSONObject obj = new JSONObject(item.imgThumbRaw);

                String type = item.messageType.substring("meta/".length());

                switch (type) {
                    case "redPocket":
                        // Fills the red pocket string with the integer "amount" and the "msg" text
                        // and shows the red pocket image.
                        vh.message.setText(String.format(mContext.getString(R.string.chat_msg_red_pocket), obj.getInt("amount"), obj.getString("msg")));
                        vh.messageImageView.setImageResource(R.drawable.redpocket);
                        vh.messageImageViewContainer.setVisibility(View.VISIBLE);
                        break;
                    case "addFriend":

                        vh.message.setText(String.format(mContext.getString(R.string.chat_msg_add_friend), obj.getString("name")));
                        vh.messageImageViewContainer.setVisibility(View.GONE);
                        break;
                    // Unknown meta types keep the message text set earlier.
                    default:
                        break;
                }
            } catch (JSONException e) {
               e.printStackTrace();
            }
            vh.message.setVisibility(View.VISIBLE);
        } else {
            // Plain text items hide the image slot entirely.
            vh.message.setVisibility(View.VISIBLE);
            vh.messageImageViewContainer.setVisibility(View.GONE);
        }


        // The dialog is built anew for the bound item on each bind; a long press shows it and
        // Cancel dismisses it.
        AlertDialog.Builder dia = createDialog(mContext,item);

        dia.setNegativeButton(R.string.Cancel, (DialogInterface dialog, int which) -> {dialog.dismiss();});

        convertView.setOnLongClickListener((View v)->{
            dia.show();
            return true;
        });

        return convertView;
    }

    /**
     * Takes the folder as the parent of the audio path plus "x", so a path like "a/audio/"
     * resolves to the folder "a/audio". The separator appended to the base keeps a sibling such as
     * "a/audio2" from matching "a/audio". An IOException while resolving either path counts as
     * outside.
     */
    private boolean isInAudioFolder(File file) {
        try {
            File base = new File(mAudioPlayer.path + "x").getAbsoluteFile().getParentFile();
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the full localized date of item.time; the position and parent are used only for
     * inflation.
     */
    private View getTimeView(int position, View convertView, ViewGroup parent, ChatMessage item)
    {

        final TimeCellViewHolder vh;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.chat_time_cell, parent, false);
            vh = new TimeCellViewHolder();
            vh.title = convertView.findViewById(R.id.textView);

            convertView.setTag(vh);
        } else {
            vh = (TimeCellViewHolder)convertView.getTag();
        }

        String formattedDate = mDateFormat.format(item.time);

        vh.title.setText(formattedDate);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage item = getItem(position);
        // OTHER items become date headers, and every other type becomes a message cell.
        return item.type != ChatMessage.OTHER ? getMessageView(position, convertView, parent, item) : getTimeView(position, convertView, parent, item);
    }

    /**
     * Replaces only the history list; chat messages stay in place after it.
     */
    public void setHistoryMessages(List<ChatMessage> history) {
        synchronized (mLock) {
            mHistoryMessages.clear();
            mHistoryMessages.addAll(history);
            if (latestSeq == 0) {
                // Takes the last element of each list as its newest seqId. For example, with 45
                // history items whose last seqId is 40 and an empty chat list, latestSeq becomes
                // max(40, 0, 45) = 45.
                long lastHistorySeq = (mHistoryMessages.size() > 0) ? mHistoryMessages.get(mHistoryMessages.size() - 1).seqId : 0;
                long lastChatSeq = (mChatMessages.size() > 0) ? mChatMessages.get(mChatMessages.size() - 1).seqId : 0;
                latestSeq = Math.max(Math.max(lastHistorySeq, lastChatSeq), mHistoryMessages.size() + mChatMessages.size());
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }

    }

    /**
     * Appends to the live list and raises latestSeq to the message's seqId if it is higher.
     */
    public void addChatMessage(ChatMessage msg) {
        synchronized (mLock) {
            mChatMessages.add(msg);
            latestSeq = Math.max(latestSeq, msg.seqId);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first chat message with an equal msgId; history is never searched. Stored
     * messages need a non-null msgId, since equals is called on it.
     */
    public void removeChatMessage(ChatMessage msg) {
        synchronized (mLock) {
            for (int i = 0; i < mChatMessages.size(); i++) {
                ChatMessage oldMsg = mChatMessages.get(i);
                if (oldMsg.msgId.equals(msg.msgId)) {
                    mChatMessages.remove(i);
                    break;
                }
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps in the new message at the index of the one with the same msgId, so order is kept. When
     * none matches, the list is unchanged but latestSeq is still raised.
     */
    public void updateSentMessageItem(ChatMessage msg) {
        synchronized (mLock) {
            for (int i = 0; i < mChatMessages.size(); i++) {
                ChatMessage oldMsg = mChatMessages.get(i);
                if (oldMsg.msgId.equals(msg.msgId)) {
                    mChatMessages.remove(i);
                    mChatMessages.add(i, msg);
                    break;
                }
            }
            latestSeq = Math.max(latestSeq, msg.seqId);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Leaves history and latestSeq untouched.
     */
    public void clearChatMessages() {
        synchronized (mLock) {
            mChatMessages.clear();
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Only refreshes the list, and only while notifications are on.
     */
    public void reloadChatMsg() {
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Turns notifications back on. For example, after setNotifyOnChange(false) three
     * addChatMessage calls refresh nothing, and one notifyDataSetChanged then shows all three and
     * re-enables refreshing.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    public void setNotifyOnChange(boolean b) {
        mNotifyOnChange = b;
    }

    public void notifyShowLoadingCell() {

    }

    public void notifyHideLoadingCell() {

    }

    @Override
    public void DidClickErrorButton(int index, View view) {

    }

    /**
     * Opens the full-screen text view with the message text under the "msg" extra.
     */
    private void magnifyMsg(ChatMessage item) {
        Intent intent = new Intent(mContext, ChatMessageActivity.class);
        intent.putExtra("msg", item.message);
        mContext.startActivity(intent);
    }

    /**
     * Unlike the cell, this requests the image URL without the "s" size and names the saved file
     * msgImageId plus ".jpg".
     */
    private void magnifyPic(ChatMessage item) {
        String orig_image_url;
        Log.d("chatlog", item.msgImageId);
        if (item.messageType != null && item.messageType.equals("sticker")) {
            orig_image_url = ApiCallHandler.getStickerUrl(item.msgImageId);
        } else {
            orig_image_url = ApiCallHandler.getChatImageUrl(item.msgImageId);
        }
        Log.d("chatlog", orig_image_url);
        String orig_image_filename = item.msgImageId + ".jpg";
        Log.d("chatlog", orig_image_filename);
        Intent intent = new Intent(mContext, ImageViewerActivity.class);
        intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, orig_image_url);
        intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_FILENAME, orig_image_filename);
        mContext.startActivity(intent);

    }

    /**
     * Runs only with a delay handler and a nonzero seqId. It drops the pending delayed messages
     * whose what equals (int) seqId and then asks mRemoveMsgHandler, if set, to remove the item.
     */
    private void removeDelayMsg(final ChatMessage item) {
        if (mDelayHandler != null &&  item.seqId != 0) {
            mDelayHandler.removeMessages((int) item.seqId);
            Message delmsg = new Message();
            Bundle bun = new Bundle();
            bun.putSerializable("msg", item);
            delmsg.setData(bun);
            delmsg.what = (int) item.seqId;

            if (mRemoveMsgHandler != null)
                mRemoveMsgHandler.sendMessage(delmsg);
        }
    }

    /**
     * Puts the message text on the clipboard as plain text labelled "text".
     */
    private void copyMsg(ChatMessage item) {
        ClipboardManager clipboard = (ClipboardManager)
                mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", item.message);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Sends the removal request and then drops the item from both lists by equals; nothing is
     * removed when mRemoveMsgHandler is null. No refresh is triggered here, so the list changes on
     * the next notify.
     */
    private void removeMsgHistory(final ChatMessage item) {
        if (mRemoveMsgHandler != null) {
            Message delmsg = new Message();
            Bundle bun = new Bundle();
            bun.putSerializable("msg", item);
            delmsg.setData(bun);
            delmsg.what = (int) item.seqId;
            mRemoveMsgHandler.sendMessage(delmsg);
            mHistoryMessages.remove(item);
            mChatMessages.remove(item);
        }
    }

    /**
     * Only the first share option acts. It opens the friend list with the message, in SHARE mode.
     */
    private void shareMsg(final ChatMessage item) {
        AlertDialog.Builder dia = new AlertDialog.Builder(mContext);
        dia.setItems(R.array.chat_share_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent i = new Intent(mContext, FriendListActivity.class);
                        i.putExtra("chatmsg", item);
                        i.putExtra(FriendListActivity.EXTRA_TYPE, FriendListActivity.SHARE);
                        mContext.startActivity(i);
                        break;
                    default:
                        break;
                }
            }
        });
        dia.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dia.show();
    }


    /**
     * Picks one of four option arrays: media or empty items versus text items, and a SEND item
     * still pending in mDelayHandler versus any other item. The option index chosen in each
     * listener is mapped to an action.
     */
    private AlertDialog.Builder createDialog(Context mContext, ChatMessage item) {
        AlertDialog.Builder dia = new AlertDialog.Builder(mContext);
        // Either may be null, as getMessageView allows.
        if (item.message == null || item.message.isEmpty() || (item.msgImageId != null && !item.msgImageId.isEmpty())) {

            // Pending sent media: 0 cancels the delayed message, 1 shares it and any other index
            // magnifies the text.
            if (item.type == ChatMessage.SEND && mDelayHandler.hasMessages((int) item.seqId)) {

                dia.setItems(R.array.chat_msg_array_me, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                removeDelayMsg(item);
                                break;
                            case 1:
                                shareMsg(item);
                                break;
                            default:
                                magnifyMsg(item);
                        }
                    }
                });

            } else {
                // Other media: 0 removes from history, 1 opens the full image and any other index
                // magnifies the text.
                dia.setItems(R.array.chat_msg_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                removeMsgHistory(item);
                                break;
                            case 1:
                                magnifyPic(item);
                                break;
                            default:
                                magnifyMsg(item);
                        }
                    }
                });


            }
        } else {
            // Pending sent text: index 0 falls to the default and magnifies, 1 copies, 2 cancels
            // the delayed message and 3 shares.
            if (item.type == ChatMessage.SEND && mDelayHandler.hasMessages((int) item.seqId)) {
                dia.setItems(R.array.chat_msg_array_me_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                copyMsg(item);
                                break;
                            case 2:
                                removeDelayMsg(item);
                                break;
                            case 3:
                                shareMsg(item);
                                break;
                            default:
                                magnifyMsg(item);

                        }
                    }
                });
            } else {
                // Other text: index 0 magnifies through the default, 1 copies, 2 removes from
                // history and 3 shares.
                dia.setItems(R.array.chat_msg_array_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                copyMsg(item);
                                break;
                            case 2:
                                removeMsgHistory(item);
                                break;
                            case 3:
                                shareMsg(item);
                                break;
                            default:
                                magnifyMsg(item);

                        }
                    }
                });
            }
        }

        return  dia;
    }
}
