/*
 * Shows one Matrix room as a scrolling message list and sends text, sticker, image, audio and red
 * pocket messages into it. onCreate resolves the session and room from the intent extras and
 * attaches mEventTimelineListener to the room's timeline. It then either pages around an initial
 * event, joins the room, or back-paginates the first page of history. Each successful loading path
 * ends in onInitialMessagesLoaded, which scrolls to the newest item and only then installs the
 * scroll listener that drives further paging. Live events reach the adapter through
 * mEventTimelineListener, while mRoomEventListener, attached between onResume and onPause, keeps
 * the title, subtitle, menu and read receipts current. Outgoing messages go through send, which
 * stores and shows a local echo before the server call; images and audio go to UploadService,
 * whose EventBus events are applied in onUploadEvent.
 */
package co.ixmelix.bigchat.bigchat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.matrix.StickerMessage;
import co.ixmelix.bigchat.bigchat.matrix.ViewedRoomTracker;
import co.ixmelix.bigchat.bigchat.service.EventStreamService;
import co.ixmelix.bigchat.bigchat.service.UploadService;
import co.ixmelix.bigchat.bigchat.ui.CallViewActivity;
import co.ixmelix.bigchat.bigchat.ui.ChatMessagesAdapter;
import co.ixmelix.bigchat.bigchat.ui.ChatMessagesLayoutManager;
import co.ixmelix.bigchat.bigchat.ui.StickerPickerFragment;
import co.ixmelix.bigchat.bigchat.util.AudioPlayer;
import co.ixmelix.bigchat.bigchat.util.Utils;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.call.IMXCall;
import org.matrix.androidsdk.data.EventTimeline;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.db.MXLatestChatMessageCache;
import org.matrix.androidsdk.db.MXMediasCache;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.callback.SimpleApiCallback;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.FileMessage;
import org.matrix.androidsdk.rest.model.ImageMessage;
import org.matrix.androidsdk.rest.model.LocationMessage;
import org.matrix.androidsdk.rest.model.MatrixError;
import org.matrix.androidsdk.rest.model.Message;
import org.matrix.androidsdk.rest.model.RoomMember;
import org.matrix.androidsdk.rest.model.VideoMessage;
import org.matrix.androidsdk.util.JsonUtils;

/**
 * Hosts the sticker picker fragment and receives its clicks through OnFragmentInteractionListener,
 * so a picked sticker is sent and the picker closed in onStickerClick.
 */
public class ChatActivity extends BaseActivity
        implements StickerPickerFragment.OnFragmentInteractionListener {
    private static final String LOG_TAG = "ChatActivity";

    /**
     * Request code shared by the member list opened from the toolbar and by the add-friend menu
     * item; either result only rebuilds the options menu, because membership decides which items
     * are shown.
     */
    private static final int REQ_ADD_FRIEND_TO_ROOM = 2;
    private static final int REQ_SEND_RED_POCKET = 3;         // set red pocket
    private static final int REQ_SEND_GROUP_RED_POCKET = 4;          // set group red pocket

    /**
     * Size limit handed to Utils.getImageUri for every picture sent from the camera, the gallery
     * or the drawing canvas, so all three sources are bounded the same way.
     */
    private static final int CHAT_IMAGE_MAX_SIZE = 400;

    /**
     * Intent extras read in onCreate: the session's Matrix ID, the room ID, and an optional call
     * ID that onResume turns into a call screen once.
     */
    public static final String EXTRA_MATRIX_ID = "MATRIX_ID";
    public static final String EXTRA_ROOM_ID = "ROOM_ID";
    public static final String EXTRA_START_CALL_ID = "START_CALL_ID";
    public static final String EXTRA_START_FROM_PUSH = "START_FROM_PUSH";
    public static final String SOCKET_SERVER_HOST = "api.messenger.example:8888";

    /**
     * Request codes for the runtime permission prompts; onRequestPermissionsResult matches them to
     * continue with the picture picker or the recorder.
     */
    private static final int REQ_PERM_STORAGE = 161;
    private static final int REQ_PERM_MICROPHONE = 162;

    private String mRoomId;
    private String mMatrixId;
    private MXSession mSession;
    private MXMediasCache mMediasCache;
    /**
     * True while a back pagination request is outstanding; backPaginate refuses to start another
     * until the callback clears it, on success or on error.
     */
    private boolean mIsBackPaginating;
    /**
     * Set by requestInitialHistory when the first history request really started; the back
     * pagination callback uses it to finish the initial load and then clears it so later pages
     * skip that work.
     */
    private boolean mIsInitialSyncing;

    // latest typed text of the room, restored on resume
    private MXLatestChatMessageCache mLatestChatMessagesCache;

    // call to join when resumed
    private String mCallId = null;

    /**
     * The send button doubles as the microphone: with empty text it shows the mic icon, a long
     * press starts recording and a tap stops it; with text a tap sends the text.
     */
    ImageButton sendButton;
    ImageButton cameraButton;
    EditText messageEditText;

    /**
     * Room shown on this screen, looked up from mRoomId through the session's data handler in
     * onCreate and read by most methods after that.
     */
    Room mRoom;
    /**
     * Current user's ID, used to compute the room's display name and to pick the other member as
     * the red pocket recipient.
     */
    String mMyUserId;

    /**
     * Timeline of mRoom; its listener feeds the adapter in both directions and it serves both
     * forward and back pagination.
     */
    EventTimeline mEventTimeLine;
    /**
     * Holds the rows in display order: forward events are appended, older history is prepended,
     * local echoes are appended and later updated by their original ID.
     */
    ChatMessagesAdapter mAdapter;

    RecyclerView mRecyclerView;
    /**
     * Created in onCreate with stackFromEnd set, so a short list sits at the bottom next to the
     * input bar.
     */
    LinearLayoutManager mLayoutManager;

    /**
     * Recording indicator with its elapsed-time text, visible only while a recording runs.
     */
    RelativeLayout timerLayout;
    TextView timerTextview;

    AudioPlayer audioPlayer;

    /**
     * Non-null only between startRecording and the end of stopRecording or cancelRecording; both
     * of those release the recorder and reset it to null.
     */
    private MediaRecorder mRecorder = null;
    private boolean isRecording = false;
    /**
     * Main-thread handler that reposts update_runnable every second so the recording timer text
     * advances.
     */
    private final Handler handler = new Handler();
    /**
     * UUID base name of the current recording; stopRecording rebuilds the same path,
     * audioPlayer.path plus this name plus .aac, to upload the file.
     */
    String recordaudiofile;
    /**
     * Wall clock time at which recording started; updateRecorderTimer subtracts it from the
     * current time to get elapsed seconds.
     */
    private long recordStartTime = 0L;

    Runnable update_runnable;

    /**
     * Timestamp formatter in the device's default time zone; the US locale keeps the digits and
     * zone text independent of the device language.
     */
    DateFormat formatter;
    TimeZone timeZone;

    // Sticker
    private ImageButton stickerButton;

    /**
     * Request codes for the three picture sources; onActivityResult turns each result into an
     * image URI in its own way before sending.
     */
    private static final int SELECT_PICTURE = 100;
    private static final int TAKE_PHOTO = 200;
    private static final int DRAW_PICTURE = 300;

    /**
     * Chat message passed in the "chatmsg" extra when this screen is opened to share something;
     * stays null when the extra is absent.
     */
    ChatMessage shareChatMsg;


    /**
     * Room-level listener attached in onResume and removed in onPause and onDestroy, so title,
     * topic, menu and read receipts only react while the screen is in the foreground.
     */
    private MXEventListener mRoomEventListener = new MXEventListener() {

        @Override
        public void onLiveEvent(final Event event, RoomState roomState) {
            // Work is posted to the UI thread because every branch below touches views or the
            // menu.
            ChatActivity.this.runOnUiThread(() -> {

                // Message rows are added by mEventTimelineListener, so a message event here only
                // leads to the read receipt below.
                switch (event.type) {
                    case Event.EVENT_TYPE_MESSAGE:

                        break;
                    case Event.EVENT_TYPE_STATE_ROOM_TOPIC:
                        // The topic is read from the event's own content rather than from the
                        // room, so the new value is shown as soon as the event arrives.
                        RoomState theRoomState = JsonUtils.toRoomState(event.content);
                        ChatActivity.this.setSubtitle(theRoomState.topic);
                        break;
                    // Alias and name changes both recompute the display name through getName,
                    // which takes the current user into account.
                    case "m.room.aliases":
                    case Event.EVENT_TYPE_STATE_ROOM_NAME:
                        ChatActivity.this.setTitle(mRoom.getName(mMyUserId));
                        break;
                    // A membership change can change both the display name and the member count
                    // that decides whether the red pocket item is visible, so the menu is rebuilt
                    // and the title recomputed.
                    case Event.EVENT_TYPE_STATE_ROOM_MEMBER:
                        ChatActivity.this.supportInvalidateOptionsMenu();
                        ChatActivity.this.setTitle(mRoom.getName(mMyUserId));
                        break;
                }

                // A read receipt is sent only while the app is in the foreground, so events
                // arriving in the background stay unread.
                if (!App.getInstance().isInBackground()) {     //check if app is active
                    mRoom.sendReadReceipt(null); //send read receipt
                }
            });
        }

        // Once the room's initial sync finishes, the header is refreshed and the list is scrolled
        // to the newest message with the scroll listener attached.
        @Override
        public void onRoomInitialSyncComplete(String roomId) {
            ChatActivity.this.runOnUiThread(() -> {
                setTitle(mRoom.getName(mMyUserId));
                setSubtitle(mRoom.getTopic());
                onInitialMessagesLoaded();
            });
        }

        // After a sync with a gap, a live timeline is rebuilt: the adapter is emptied, the
        // timeline history is reset, and the first page is reloaded through requestInitialHistory.
        // A timeline that is not live keeps its rows.
        @Override
        public void onRoomSyncWithLimitedTimeline(String roomId) {
            // The chat has been offline for a while.
            // Clear the current timeline data and rebuild it.
            if (mEventTimeLine.isLiveTimeline()) {
                // Do a full reset
                mAdapter.clear();
                mEventTimeLine.initHistory();
                requestInitialHistory();
            }
        }

        // Leaving the room closes this screen; finish also clears the viewed room in
        // ViewedRoomTracker.
        @Override
        public void onLeaveRoom(final String roomId) {
            ChatActivity.this.runOnUiThread(() -> finish());
        }
    };

    /**
     * Paging is checked only when a drag begins, not on every scroll frame, so one drag starts at
     * most one request.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                int firstVisibleIndex = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleIndex = mLayoutManager.findLastVisibleItemPosition();
                int itemCount = mLayoutManager.getItemCount();

                // Within 10 items of the end asks for newer events, for example 50 items with the
                // last visible index 40 gives 40 + 10 >= 50. Otherwise a first visible index of 0
                // or 1 asks for older history.
                if (lastVisibleIndex + 10 >= itemCount) {
                    Log.d(LOG_TAG, "onScrollStateChanged - forwardPaginate");
                    forwardPaginate();
                }
                else if (firstVisibleIndex < 2) {
                    Log.d(LOG_TAG, "onScrollStateChanged - request history");
                    backPaginate(false);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * Paging flags: mIsFwdPaginating marks a forward request in flight, and each lock blocks one
     * direction while the other direction's results are being applied.
     */
    boolean mIsFwdPaginating;
    private boolean mLockFwdPagination;
    boolean mLockBackPagination;

    /**
     * Event types that become rows in the list; redactions and typing notices are handled
     * separately in the forward branch, and any other type is dropped.
     */
    private boolean canAddEvent(Event event) {
        String type = event.type;
        return Event.EVENT_TYPE_MESSAGE.equals(type)
                || Event.EVENT_TYPE_STATE_ROOM_NAME.equals(type)
                || Event.EVENT_TYPE_STATE_ROOM_TOPIC.equals(type)
                || Event.EVENT_TYPE_STATE_ROOM_MEMBER.equals(type)
                || Event.EVENT_TYPE_STATE_ROOM_THIRD_PARTY_INVITE.equals(type);
    }

    /**
     * Receives each event the timeline processes, in both directions, and mirrors it into the
     * adapter on the UI thread.
     */
    private EventTimeline.EventTimelineListener mEventTimelineListener = (event, direction, roomState) -> {
        ChatActivity.this.runOnUiThread(() -> {

            if (direction == EventTimeline.Direction.FORWARDS) {


                // A redaction removes the row of the event it redacts instead of adding a row of
                // its own.
                if ("m.room.redaction".equals(event.type)) {
                    mAdapter.removeEventById(event.getRedacts());
                } else if (Event.EVENT_TYPE_TYPING.equals(event.type)) {
                    // refresh all the typings
                    if (null != mRoom) {
                        // Typing notices replace the whole set of typing users from the room
                        // rather than tracking single changes.
                        mAdapter.setTypingUsers(mRoom.getTypingUsers());
                    }
                } else if (canAddEvent(event)) {
                    // The count is taken before the append, so with 20 items the bottom check
                    // compares the last fully visible position to index 19 and the scroll target
                    // is the new row at index 20.
                    int origItemCount = mAdapter.getItemCount();

                    // Follow the new event only if the last item was fully visible
                    boolean goToBottom = (mLayoutManager.findLastCompletelyVisibleItemPosition() == origItemCount - 1);
                    // Display this new event
                    mAdapter.append(event, roomState, mEventTimeLine.isLiveTimeline());
                    if (goToBottom) {
                        // Scroll to the bottom
                        mRecyclerView.smoothScrollToPosition(origItemCount);
                    }
                }

            } else {
                // Backward events are older history, so they are placed at the top of the list.
                if (canAddEvent(event)) {
                    // paginate
                    mAdapter.prepend(event, roomState);
                }
            }
        });
    };

    /**
     * Reads the extras, builds the list and input controls, then starts loading: a timeline that
     * is not live is paged around its initial event, a live one is either joined or loaded from
     * its newest page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        allowActionBarBack();

        Intent intent = getIntent();
        mMatrixId = intent.getStringExtra(EXTRA_MATRIX_ID);
        // Fails at once without a session or media cache, because every later step reads from the
        // session.
        mSession = Matrix.getMXSession(this, mMatrixId);
        if (mSession == null) {
            throw new RuntimeException("Must have valid MXSession.");
        }

        mMediasCache = mSession.getMediasCache();
        if (mMediasCache == null) {
            throw new RuntimeException("Must have valid MXMediasCache.");
        }

        mRoomId = intent.getStringExtra(EXTRA_ROOM_ID);
        mRoom = mSession.getDataHandler().getRoom(mRoomId);
        mLatestChatMessagesCache = mSession.getLatestChatMessageCache();
        mCallId = intent.getStringExtra(EXTRA_START_CALL_ID);
        mMyUserId = mSession.getCredentials().userId;

        mAdapter = new ChatMessagesAdapter(this, mSession);

        mLayoutManager = new ChatMessagesLayoutManager(this);
        mLayoutManager.setStackFromEnd(true);

        audioPlayer = new AudioPlayer(this);

        timeZone = TimeZone.getDefault();
        // Timestamp pattern with date, time and numeric zone offset.
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
        formatter.setTimeZone(timeZone);

        if (intent.getSerializableExtra("chatmsg") != null) {
            shareChatMsg = (ChatMessage)intent.getSerializableExtra("chatmsg");
        }

        setTitle(mRoom.getName(mMyUserId));
        setSubtitle(mRoom.getTopic());

        timerLayout = findViewById(R.id.timerLayout);
        timerTextview = findViewById(R.id.timerTextView);
        // The timer stays hidden until startRecording shows it.
        timerLayout.setVisibility(View.GONE);

        sendButton = findViewById(R.id.button_send);
        cameraButton = findViewById(R.id.button_camera);
        stickerButton = findViewById(R.id.button_sticker);
        messageEditText = findViewById(R.id.editText);
        inputView = findViewById(R.id.inputView);

        // RecyclerView
        mRecyclerView = findViewById(R.id.recyclerView);
        assert mRecyclerView != null;
        // Rows vary in height with their content, so the RecyclerView does not assume a fixed
        // size.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Only afterTextChanged acts: it switches the send button between the send and mic icons
        // to match whether there is text to send.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null && editable.length() != 0) {
                    sendButton.setImageResource(R.drawable.icon_send);
                }
                else {
                    sendButton.setImageResource(R.drawable.mic);
                }
            }
        });

        sendButton.setImageResource(R.drawable.mic);
        // A tap with text sends it and clears the field; a tap with empty text only stops a
        // running recording, so releasing the button after a long press ends it.
        sendButton.setOnClickListener(v -> {
            Log.d(LOG_TAG, "sendButton onClick");
            String messageText = messageEditText.getText().toString();
            if (messageText.isEmpty()) {
                if (mRecorder != null && isRecording) {
                    stopRecording();
                    Log.d(LOG_TAG, "stop recording");
                }
            }
            else {
                sendOutTextMessage(messageText);
                messageEditText.setText("");
            }
        });

        // Returning false leaves the long press unconsumed, so releasing the button can still
        // deliver the tap that stops the recording.
        sendButton.setOnLongClickListener(v -> {
            checkMicrophonePermission();    //check microphone permission
            return false;
        });


        // The camera button first makes sure storage permissions are granted, then offers the
        // picture sources.
        cameraButton.setOnClickListener(view -> checkStoragePermissions()); // check storage permissions

        stickerButton.setOnClickListener(view -> onStickerButtonClick());

        EventStreamService.resumeEventStream(this);
        // The timeline listener is added before any history request so the first page of events
        // already reaches the adapter.
        mEventTimeLine = mRoom.getLiveTimeLine();
        mEventTimeLine.addEventTimelineListener(mEventTimelineListener);

        // A timeline that is not live starts from a given event, so it is paged around that event
        // instead of from the newest one.
        if (!mEventTimeLine.isLiveTimeline()) {
            initializeTimeline();
        }
        else {
            boolean joinedRoom = false;
            if (mRoom != null) {
                // initHistory prepares the live timeline for back pagination before the first
                // request.
                mEventTimeLine.initHistory();

                // Membership is only checked once the room state knows its creator; until then
                // joinedRoom stays false and the room is joined first.
                if (mRoom.getState().creator != null) {
                    // check if the user has joined
                    RoomMember selfMember = mRoom.getMember(mSession.getCredentials().userId);

                    // Only a member entry with membership "join" counts; an invited or absent user
                    // is joined.
                    joinedRoom = (null != selfMember) && "join".equals(selfMember.membership);
                }
                // The join path shows the messages on success without asking for history here.
                if (!joinedRoom) {
                    Log.d(LOG_TAG, "Joining room >> " + mRoomId);
                    joinRoom();
                }
                else {
                    requestInitialHistory();
                }
            }
            else {
                sendInitialMessagesLoaded();
            }
        }

        // Tapping the toolbar opens the member list for this room; its result comes back under
        // REQ_ADD_FRIEND_TO_ROOM.
        toolbar.setOnClickListener(view -> {
            Intent i = new Intent(ChatActivity.this, FriendListActivity.class);
            i.putExtra(FriendListActivity.EXTRA_TYPE, FriendListActivity.ROOM_MEMBER_LIST);
            i.putExtra(FriendListActivity.EXTRA_MATRIX_ID, mMatrixId);
            i.putExtra(FriendListActivity.EXTRA_ROOM_ID, mRoomId);
            startActivityForResult(i, REQ_ADD_FRIEND_TO_ROOM);
        });

        // Registered at the end of setup, when the adapter, room and timeline exist for
        // onUploadEvent to use; onDestroy unregisters.
        EventBus.getDefault().register(this);

    }

    /**
     * Unregisters from EventBus and detaches the timeline listener, plus the room listener for a
     * live timeline, before the adapter is destroyed, so no callback reaches a destroyed adapter.
     */
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        if (mRoom != null && mEventTimeLine != null) {
            if (mEventTimeLine.isLiveTimeline()) {
                mRoom.removeEventListener(mRoomEventListener);
            }
            mEventTimeLine.removeEventTimelineListener(mEventTimelineListener);
        }
        mAdapter.onDestroy();

        super.onDestroy();
    }

    /**
     * Marks this room as the one on screen, clears its notifications, sends a read receipt,
     * restores the draft text and opens any call requested by the intent.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        mRoom.addEventListener(mRoomEventListener);

        final String roomId = mRoom.getRoomId();

        // Stores the viewed room and user; finish resets both to null.
        final ViewedRoomTracker vrt = ViewedRoomTracker.getInstance();
        vrt.setViewedRoomId(roomId);
        vrt.setMatrixId(mMyUserId);

        // clear the notification for this room
        EventStreamService.cancelNotificationsForRoomId(mMyUserId, roomId);

        mRoom.sendReadReceipt(null);

        String cacheText = mLatestChatMessagesCache.getLatestText(this, roomId);

        // The draft is only rewritten when it differs from the field; clearing and then appending
        // leaves the cursor at the end of the restored text.
        if (!cacheText.equals(messageEditText.getText().toString())) {
            messageEditText.setText("");
            messageEditText.append(cacheText);
        }

        // auto join the call
        // the call view activity is displayed without asking
        if (null != mCallId) {
            // The call screen opens when no call is active or the active call is this one; with no
            // active call it also asks the call screen to accept automatically.
            IMXCall call = CallViewActivity.getActiveCall();

            // sanity check
            if ((null == call) || call.getCallId().equals(mCallId)) {
                Intent intent = new Intent(this, CallViewActivity.class);

                intent.putExtra(CallViewActivity.EXTRA_MATRIX_ID, mSession.getCredentials().userId);
                intent.putExtra(CallViewActivity.EXTRA_CALL_ID, mCallId);

                if (null == call) {
                    intent.putExtra("auto_accept", true);
                }
                runOnUiThread(() -> startActivity(intent));
            }

            // Cleared whether or not the call screen opened, so a later resume does not try again.
            mCallId = null;
        }

        setTitle(mRoom.getName(mMyUserId));
        setSubtitle(mRoom.getTopic());
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        // Pairs with the registration in onResume so room events stop updating the header while
        // the screen is paused.
        mRoom.removeEventListener(mRoomEventListener);
        super.onPause();
    }

    @Override
    public void finish() {
        // reset the current viewed room ID
        final ViewedRoomTracker vrt = ViewedRoomTracker.getInstance();
        // Resets the tracker set in onResume, so no room counts as viewed once this screen closes.
        vrt.setViewedRoomId(null);
        vrt.setMatrixId(null);

        super.finish();
    }

    /**
     * Handles UploadService events: without an eventId the upload has just stored a temporary
     * event, which is appended and scrolled to; with one, the stored final event replaces the row
     * keyed by the temporary ID. Unknown IDs are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadEvent(UploadService.UploadEvent ev) {
        if (ev.eventId == null) {
            final Event event = mSession.getDataHandler().getStore().getEvent(ev.tmpEventId, mRoomId);
            if (event != null) {
                mAdapter.append(event, mRoom.getState(), true);
                scrollToBottom();
            }
        }
        else {
            final Event event = mSession.getDataHandler().getStore().getEvent(ev.eventId, mRoomId);
            if (event != null) {
                mAdapter.updateEventById(event, ev.tmpEventId);
            }
        }
    }

    //==============================================================================================================
    // Initialization
    //==============================================================================================================

    private void initializeTimeline() {
        // Pages up to 60 events around the timeline's initial event. Success and failure both
        // refresh the adapter, but only success scrolls and attaches the scroll listener through
        // sendInitialMessagesLoaded.
        Log.d(LOG_TAG, "initializeTimeline");

        showInitLoading();
        mEventTimeLine.resetPaginationAroundInitialEvent(60, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                Log.d(LOG_TAG, "initializeTimeline onSuccess");
                hideInitLoading();
                onTimelineInitialized();
                sendInitialMessagesLoaded();
            }

            // Network and unexpected errors share this path; a Matrix error does the same work in
            // its own callback.
            private void onError(Exception e) {
                Log.w(LOG_TAG, "initializeTimeline fails", e);
                Toast.makeText(ChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                hideInitLoading();
                ChatActivity.this.onTimelineInitialized();
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(e);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                Log.w(LOG_TAG, "initializeTimeline fails " + e.getLocalizedMessage());
                Toast.makeText(ChatActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                hideInitLoading();
                ChatActivity.this.onTimelineInitialized();
            }
        });
    }

    /**
     * Init the room history.
     */
    protected void requestInitialHistory() {
        // Starts the first-page load for a live timeline, from onCreate or after a limited sync.
        Log.d(LOG_TAG, "requestInitialHistory " + mRoom.getRoomId());
        showInitLoading();
        backPaginate(true);
        // The flag is set after backPaginate, which checks it first, so this request is not
        // blocked by its own flag; it stays false when no request started.
        mIsInitialSyncing = mIsBackPaginating;
    }


    /**
     * Forward paginate (ie towards the end of the timeline.
     */
    private void forwardPaginate() {
        // Runs only for a timeline that is not live, at most one request at a time, and not while
        // back pagination results are being applied.
        if (mLockFwdPagination) {
            Log.d(LOG_TAG, "The forward pagination is locked.");
        } else if (mEventTimeLine == null || mEventTimeLine.isLiveTimeline()) {
            Log.d(LOG_TAG, "The forward pagination is not supported for the live timeline.");
        } else if (mIsFwdPaginating) {
            Log.d(LOG_TAG, "A forward pagination is in progress, please wait.");
        } else {

            showLoadingForwardProgress();

            // Item count before the request, used on success to log how many rows were added.
            final int countBeforeUpdate = mAdapter.getItemCount();

            // forwardPaginate returns whether a request started; the flag then stays set until
            // onEndOfPagination clears it.
            mIsFwdPaginating = mEventTimeLine.forwardPaginate(new ApiCallback<Integer>() {

                private void onEndOfPagination(String errorMessage) {
                    if (errorMessage != null) {
                        Log.e(LOG_TAG, "forwardPaginate fails : " + errorMessage);
                    }
                    mIsFwdPaginating = false;
                    hideLoadingForwardProgress();
                }

                @Override
                public void onSuccess(Integer count) {
                    mLayoutManager.findFirstVisibleItemPosition();

                    // block back pagination until the new items are handled
                    mLockBackPagination = true;

                    // When rows were added, pagination ends only after the list has processed the
                    // change, by posting to the RecyclerView, so a drag during the update cannot
                    // start back paging.
                    if (count != 0) {
                        mAdapter.notifyDataSetChanged();
                        mRecyclerView.post(() -> {
                            // For example 30 rows before and 45 after gives 15 added.
                            int addedCount = mAdapter.getItemCount() - countBeforeUpdate;
                            Log.d(LOG_TAG, "forwardPaginate ends with " + addedCount + " new items.");
                            onEndOfPagination(null);
                            mLockBackPagination = false;
                        });
                    }
                    else {
                        Log.d(LOG_TAG, "forwardPaginate ends : nothing to add");
                        onEndOfPagination(null);
                        mLockBackPagination = false;
                    }
                }

                @Override
                public void onNetworkError(Exception e) {
                    onEndOfPagination(e.getLocalizedMessage());
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    onEndOfPagination(e.getLocalizedMessage());
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    onEndOfPagination(e.getLocalizedMessage());
                }
            });

            // No request started, so the progress indicator is hidden again.
            if (mIsFwdPaginating) {
                Log.d(LOG_TAG, "forwardPaginate starts");
                showLoadingForwardProgress();
            } else {
                hideLoadingForwardProgress();
                Log.d(LOG_TAG, "forwardPaginate nothing to do");
            }
        }
    }

    /**
     * Starts an older-history request unless one is running, the initial load is running or
     * forward results are being applied. New rows arrive through mEventTimelineListener as
     * prepends; the callback only resets flags and, for the initial load, finishes loading.
     */
    private void backPaginate(final boolean fillHistory) {
        if (mIsBackPaginating) {
            Log.d(LOG_TAG, "backPaginate is in progress; please wait");
        }
        else if (mIsInitialSyncing) {
            // An initial sync is in progress.
            Log.d(LOG_TAG, "backPaginate: an initial sync is in progress");
        }
        else if (mLockBackPagination) {
            Log.d(LOG_TAG, "backPaginate: The back pagination is locked");
        }
        else {
            final int countBeforeUpdate = mAdapter.getItemCount();
            mIsBackPaginating = mEventTimeLine.backPaginate(new SimpleApiCallback<Integer>(this) {
                @Override
                public void onSuccess(Integer count) {
                    // Blocks forward paging while the result is handled; both branches below
                    // release it again.
                    mLockFwdPagination = true;

                    int countDelta = mAdapter.getItemCount() - countBeforeUpdate;

                    if (countDelta != 0) {
                        hideLoadingBackProgress();

                        mIsBackPaginating = false;
                        mLockFwdPagination = false;
                    }
                    else {
                        hideLoadingBackProgress();
                        mIsBackPaginating = false;
                        mLockFwdPagination = false;
                    }

                    // Only the first-page request started by requestInitialHistory refreshes the
                    // adapter, scrolls to the bottom and installs the scroll listener.
                    if (mIsInitialSyncing) {
                        hideInitLoading();
                        onTimelineInitialized();
                        onInitialMessagesLoaded();
                        mIsInitialSyncing = false;
                    }
                }

                // The request is over, so a later drag may ask again; a failed first load still
                // shows what the sync brought and attaches the scroll listener.
                private void onError(String errorMessage) {
                    Log.e(LOG_TAG, "requestInitialHistory failed" + errorMessage);
                    Toast.makeText(ChatActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    hideInitLoading();
                    hideLoadingBackProgress();
                    mIsBackPaginating = false;
                    if (mIsInitialSyncing) {
                        onInitialMessagesLoaded();
                        mIsInitialSyncing = false;
                    }
                }

                @Override
                public void onNetworkError(Exception e) {
                    onError(e.getLocalizedMessage());
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    onError(e.getLocalizedMessage());
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    onError(e.getLocalizedMessage());
                }
            });

            // The progress indicator is shown only when the timeline actually started a request.
            if (mIsBackPaginating) {
                showLoadingBackProgress();
            }
        }
    }

    /**
     * Joins the room; on success the list is scrolled and the scroll listener attached, on failure
     * a toast is shown, the loading indicator hidden and the listener not attached.
     */
    private void joinRoom() {
        Log.d(LOG_TAG, "joinRoom "+mRoom.getRoomId());
        showInitLoading();
        mRoom.join(new SimpleApiCallback<Void>(this) {
            @Override
            public void onSuccess(Void info) {
                Log.d(LOG_TAG, "joinRoom success");
                // Work is posted to the UI thread because it scrolls the list, and any exception
                // it throws is logged instead of propagating.
                ChatActivity.this.runOnUiThread(() -> {
                    try {
                        hideInitLoading();
                        onInitialMessagesLoaded();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "joinRoom callback fails", e);
                    }
                });
            }

            private void onError(String errorMessage) {
                Log.e(LOG_TAG, "joinRoom error: " + errorMessage);
                Toast.makeText(ChatActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                ChatActivity.this.runOnUiThread(() -> hideInitLoading());
            }

            @Override
            public void onNetworkError(Exception e) {
                onError(e.getLocalizedMessage());
            }

            @Override
            public void onMatrixError(MatrixError e) {
                onError(e.getLocalizedMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                onError(e.getLocalizedMessage());
            }
        });
    }

    private void showInitLoading() {
    }

    final void hideInitLoading() {
    }


    public void showLoadingForwardProgress() {
    }

    public void hideLoadingForwardProgress() {
    }

    public void showLoadingBackProgress() {
    }

    public void hideLoadingBackProgress() {
    }

    /**
     * Redraws all rows after the timeline was reset or filled in bulk.
     */
    private void onTimelineInitialized() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Final step of the successful loading paths: scrolls a live timeline to its last item, for
     * example index 9 of 10, and then attaches the scroll listener, so paging does not start
     * before the first content is placed.
     */
    final void onInitialMessagesLoaded() {
        Log.d(LOG_TAG, "onInitialMessagesLoaded");
        hideLoadingBackProgress();

        if (mEventTimeLine.isLiveTimeline()) {
            int numItems = mAdapter.getItemCount();
            if (numItems > 0) {
                mRecyclerView.scrollToPosition(numItems - 1);
            }
        }

        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    /**
     * Posts onInitialMessagesLoaded to the UI thread for callers that may run elsewhere.
     */
    private void sendInitialMessagesLoaded() {
        runOnUiThread(() -> onInitialMessagesLoaded());
    }


    // =========================================================================================================
    // Menu handling
    // =========================================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Red pocket only appears in a two-member room, where the other member is the recipient;
        // both call items need room support, VoIP support and no call already running.
        Collection<RoomMember> members = mRoom.getMembers();
        menu.findItem(R.id.action_red_pocket).setVisible(members.size() == 2);

        boolean callEnabled = mRoom.canPerformCall() && mSession.isVoipCallSupported() && CallViewActivity.getActiveCall() == null;
        menu.findItem(R.id.action_voice_call).setEnabled(callEnabled);
        menu.findItem(R.id.action_video_call).setEnabled(callEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; unknown items go to the superclass.
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_red_pocket:
                // Finds the first member whose ID differs from the current user; with members A
                // and the current user, A is chosen.
                Collection<RoomMember> members = mRoom.getMembers();
                if (members.size() == 2) {
                    RoomMember otherMember = null;
                    for (RoomMember member : members) {
                        if (!member.getUserId().equals(mMyUserId)) {
                            otherMember = member;
                            break;
                        }
                    }

                    if (otherMember != null) {
                        Intent i = new Intent(this, RedPocketActivity.class);
                        i.putExtra(RedPocketActivity.EXTRA_TO_USER_ID, otherMember.getUserId());
                        startActivityForResult(i, REQ_SEND_RED_POCKET);
                    }
                }
                break;
            // Asks for confirmation before leaving the room; only the positive button acts.
            case R.id.action_dismiss_chatroom:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_dismiss_chatroom)
                        .setTitle(R.string.dialog_Warning)
                        .setPositiveButton(R.string.yes, (dialog, which) -> dismissChatRoom())
                        .setNegativeButton(R.string.no, (dialog, which) -> {})
                        .create()
                        .show();
                break;
            // Asks for a new room name in an input dialog; the title here changes only when
            // mRoomEventListener receives the room name event.
            case R.id.action_edit_chatroom_name:
                final EditText editText = new EditText(this);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_create_new_chatroom)
                        .setView(editText)
                        .setPositiveButton("Ok", (dialog, whichButton) -> {
                            final String newName = editText.getText().toString();
                            mRoom.updateName(newName, new SimpleApiCallback<Void>(this) {
                            });
                        })
                        .setNegativeButton("Cancel", (dialog, whichButton) -> {})
                        .show();
                break;
            case R.id.action_add_friend_to_chatroom:
                Intent i = new Intent(ChatActivity.this, FriendListActivity.class);
                i.putExtra(FriendListActivity.EXTRA_TYPE, FriendListActivity.ADDFRIEND);
                i.putExtra(FriendListActivity.EXTRA_MATRIX_ID, mMatrixId);
                i.putExtra(FriendListActivity.EXTRA_ROOM_ID, mRoomId);
                startActivityForResult(i, REQ_ADD_FRIEND_TO_ROOM);
                break;
            // Both call items share this path; the video flag is set from which item was picked.
            case R.id.action_voice_call:
            case R.id.action_video_call:
                // createCallInRoom may return null, in which case nothing opens.
                IMXCall call = mSession.mCallsManager.createCallInRoom(mRoom.getRoomId());
                if (null != call) {
                    call.setIsVideo(false);
                    call.setRoom(mRoom);
                    call.setIsIncoming(false);
                    call.setIsVideo(item.getItemId() == R.id.action_video_call);

                    final Intent intent = new Intent(ChatActivity.this, CallViewActivity.class);

                    intent.putExtra(CallViewActivity.EXTRA_MATRIX_ID, mSession.getCredentials().userId);
                    intent.putExtra(CallViewActivity.EXTRA_CALL_ID, call.getCallId());

                    runOnUiThread(() -> startActivity(intent));
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Leaves the room and closes the screen at once, without waiting for the leave result.
     */
    private void dismissChatRoom() {
        mRoom.leave(new SimpleApiCallback<Void>(this) {});
        finish();
    }

    /**
     * Results from member lists, red pockets and the three picture sources; other codes go to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ADD_FRIEND_TO_ROOM) {
            // an invite sent while this screen was paused changes the members the menu depends on
            participantsUpdated();
        }
        else if (requestCode == REQ_SEND_RED_POCKET) {
            onSendRedPocketResult(resultCode, data);
        }
        else if (requestCode == TAKE_PHOTO || requestCode == SELECT_PICTURE || requestCode == DRAW_PICTURE) {
            // A cancelled picture flow sends nothing.
            if (resultCode == RESULT_OK) {
                Uri imageUri = null;
                if (requestCode == TAKE_PHOTO) {
                    // ACTION_IMAGE_CAPTURE without an output URI returns a thumbnail bitmap in the
                    // "data" extra, which is converted to a URI here.
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    imageUri = Utils.getImageUri(this, photo, CHAT_IMAGE_MAX_SIZE);
                }
                else if (requestCode == SELECT_PICTURE) {
                    // The gallery returns a content URI, which is converted at the same size
                    // limit.
                    imageUri = Utils.getImageUri(this, data.getData(), CHAT_IMAGE_MAX_SIZE);
                }
                else if (requestCode == DRAW_PICTURE) {
                    // The drawing screen returns a file path in "data", decoded into a bitmap
                    // before conversion.
                    String path = (String) data.getExtras().get("data");
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    imageUri = Utils.getImageUri(this, bmp, CHAT_IMAGE_MAX_SIZE);
                }
                // A null URI from any source means nothing is sent.
                if (imageUri != null) {
                    sendOutImageMessage(imageUri);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onSendRedPocketResult(int resultCode, Intent data) {
        switch (resultCode) {
            // RESULT_OK sends the red pocket text. RESULT_SENDER_NO_BNA opens BNARegisterActivity,
            // and RESULT_RECIPIENT_NO_BNA sends the fixed "Get BNA!" text. Any other code is
            // ignored. A missing amount becomes 0.
            case RESULT_OK: {
                int amount = data.getIntExtra(RedPocketActivity.EXTRA_AMOUNT, 0);
                String message = data.getStringExtra(RedPocketActivity.EXTRA_MESSAGE);
                sendOutRedPocketMessage(amount, message);
                break;
            }

            case RedPocketActivity.RESULT_SENDER_NO_BNA: {
                Intent intent = new Intent(this, BNARegisterActivity.class);
                startActivity(intent);
                break;
            }

            case RedPocketActivity.RESULT_RECIPIENT_NO_BNA: {
                sendOutGetBNAMessage();
                break;
            }

            default: break;
        }
    }

    /**
     * Each prompt continues to its action only when isAllGranted accepts the results; otherwise
     * nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQ_PERM_STORAGE:
                if (isAllGranted(grantResults)) {
                    hasStoragePermissions();
                }
                break;
            case REQ_PERM_MICROPHONE:
                if (isAllGranted(grantResults)) {
                    hasMicrophonePermission();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * A non-null result from hasNonGrantedPermissions triggers the system prompt; otherwise
     * recording starts at once.
     */
    private void checkMicrophonePermission() {
        String[] perms = { Manifest.permission.RECORD_AUDIO };
        String pendingPermission = hasNonGrantedPermissions(perms);
        if (pendingPermission != null) {
            ActivityCompat.requestPermissions(this, perms, REQ_PERM_MICROPHONE);
        }
        else {
            hasMicrophonePermission();
        }
    }

    /**
     * Names the recording with a time-based UUID built from a network interface address, so each
     * recording gets its own file name.
     */
    private void hasMicrophonePermission() {
        UUID uuid = Generators.timeBasedGenerator(EthernetAddress.fromInterface()).generate();
        recordaudiofile = uuid.toString();

        startRecording(recordaudiofile);
        Log.d("audiodebug", "on long click : " + recordaudiofile);
    }

    /**
     * Read access is only requested from Jelly Bean on, the API level where READ_EXTERNAL_STORAGE
     * exists.
     */
    private void checkStoragePermissions() {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            perms = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
        else {
            perms = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }

        String pendingPermission = hasNonGrantedPermissions(perms);
        if (pendingPermission != null) {
            ActivityCompat.requestPermissions(this, perms, REQ_PERM_STORAGE);
        }
        else {
            hasStoragePermissions();
        }
    }

    /**
     * With a camera the user picks by list position: 0 camera, 1 gallery, any other the drawing
     * canvas; without a camera the gallery opens directly.
     */
    private void hasStoragePermissions() {
        if (Utils.hasCamera(this)) {
            String[] select_picture_array = getResources().getStringArray(R.array.select_picture_array);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_picture))
                    .setItems(select_picture_array, (dialog, which) -> {
                        if(which == 0){
                            startCameraIntent();
                        }
                        else if (which == 1) {
                            startGalleryIntent();
                        }
                        else {
                            startCanvasIntent();
                        }
                    }).show();
        }
        else {
            startGalleryIntent();
        }
    }

    public void startCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity checks that some app handles the capture intent, because starting an
        // intent with no handler throws.
        if(cameraIntent.resolveActivity(getPackageManager()) != null){
            startActivityForResult(cameraIntent, TAKE_PHOTO);
        }else{
            Toast.makeText(this, "Camera is not available", Toast.LENGTH_SHORT).show();
        }
    }

    public void startGalleryIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, SELECT_PICTURE);
    }

    public void startCanvasIntent() {
        Intent canvasIntent = new Intent(this, DrawingViewerActivity.class);
        startActivityForResult(canvasIntent, DRAW_PICTURE);
    }

    // =========================================================================================================
    // Handling send new message
    // =========================================================================================================

    public void sendOutTextMessage(String messageText) {
        // Plain text message; the returned row appears at once through send's local echo.
        Message message = new Message();
        message.msgtype = Message.MSGTYPE_TEXT;
        message.body = messageText;

        send(message);
    }

    /**
     * Sends whatever is typed as the image caption and clears the field.
     */
    public void sendOutImageMessage(Uri imageUri) {
        sendOutImageMessage(imageUri, messageEditText.getText().toString());
        messageEditText.setText("");
    }

    /**
     * Uploads run in UploadService; the row appears when its UploadEvent reaches onUploadEvent.
     */
    public void sendOutImageMessage(Uri imageUri, String message) {
        UploadService.startUpload(this, mMatrixId, mRoomId, imageUri, message);
    }

    /**
     * Stickers carry their ID in sticker_id and the fixed body "Sticker"; the text field is
     * cleared after sending.
     */
    private void sendOutStickerMessage(String stickerId) {
        StickerMessage message = new StickerMessage();
        message.sticker_id = stickerId;
        message.body = "Sticker";
        send(message);
        messageEditText.setText("");
    }

    /**
     * Sends the recorded file through the same upload path as images, without a caption when
     * message is null.
     */
    public void sendOutAudioMessage(String audioPath, String message) {
        File audioFile = new File(audioPath);
        UploadService.startUpload(this, mMatrixId, mRoomId, Uri.fromFile(audioFile), message);
    }

    public void sendOutAddFriendMessage(String uid, String name, String token) {

    }

    /**
     * Fixed text sent when the red pocket recipient cannot receive one.
     */
    public void sendOutGetBNAMessage() {
        Message message = new Message();
        message.msgtype = Message.MSGTYPE_TEXT;
        message.body = "Get BNA!";
        send(message);
    }

    private void sendShareMsg(String token, ChatMessage message) {

    }

    /**
     * Fills the chat_msg_red_pocket template with the amount and the wish text, in that order, and
     * sends it as plain text.
     */
    private void sendOutRedPocketMessage(int amount, String wishMessage) {
        Message message = new Message();
        message.msgtype = Message.MSGTYPE_TEXT;
        message.body = String.format(getString(R.string.chat_msg_red_pocket), amount, wishMessage);
        send(message);
    }

    /**
     * Local echo first: the event is stored in the room, appended, scrolled to and committed to
     * the store before the server call, so it shows at once.
     */
    private void send(Message message) {
        final Event event = new Event(message, mSession.getCredentials().userId, mRoom.getRoomId());

        mRoom.storeOutgoingEvent(event);

        mAdapter.append(event, mRoom.getState(), true);
        scrollToBottom();

        mSession.getDataHandler().getStore().commit();

        // Events already marked undeliverable are stored and shown but not sent.
        if (!event.isUndeliverable()) {
            // Kept before sending so the row can still be found by the ID it was appended with,
            // even if the send changes event.eventId.
            String origEventId = event.eventId;
            mRoom.sendEvent(event, new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void info) {
                    mAdapter.updateEventById(event, origEventId);
                    // Prevent to send too many requests
                    // before getting the first one's answer
                    // So do it one by one starting from here
                    if (mResendingEventsList != null && mResendingEventsList.size() > 0) {
                        // Resend the unsent events
                        resend(mResendingEventsList.get(0));
                        mResendingEventsList.remove(0);
                    }
                }

                // Reads the failure from the event rather than the callback argument: an
                // IOException gets the generic network text, other exceptions and Matrix errors
                // their own message.
                private void commonFailure(Event event) {
                    if ((null != event.unsentException) && event.isUndeliverable()) {
                        if (event.unsentException instanceof IOException) {
                            Toast.makeText(ChatActivity.this,
                                    getString(R.string.unable_to_send_message)
                                            + ": " + getString(R.string.network_error),
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(ChatActivity.this,
                                    getString(R.string.unable_to_send_message)
                                            + ": " + event.unsentException.getLocalizedMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (null != event.unsentMatrixError) {
                        Toast.makeText(ChatActivity.this,
                                getString(R.string.unable_to_send_message)
                                        + ": " + event.unsentMatrixError.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                    // Refresh all the sending/not sent events
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNetworkError(Exception e) {
                    commonFailure(event);
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    commonFailure(event);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    commonFailure(event);
                }
            });
        }
    }

    /**
     * Resolves a document URI to a file path in two queries: the first column of the first row
     * gives an ID after its last colon, for example "image:42" gives "42", which is then looked up
     * in the media store for its DATA column. Returns null when a query returns no cursor.
     */
    public String getPath(Uri uri) {
        String result = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String document_id = cursor.getString(0);
            document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
            cursor.close();

            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
            }
        }
        return result;
    }

    private Timestamp getNow() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Records mono AAC in an MPEG-4 container at 44100 Hz into audioPlayer.path, and stops itself
     * after 60000 ms through the info listener, which then uploads just like a manual stop.
     */
    public void startRecording(String filename) {
        String file = audioPlayer.path + filename + ".aac";

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(file);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // MediaRecorder takes the encoding bit rate in bits per second: 256 kbit/s.
        mRecorder.setAudioEncodingBitRate(256000);
        mRecorder.setAudioChannels(1);
        mRecorder.setAudioSamplingRate(44100);

        mRecorder.setMaxDuration(60000);
        mRecorder.setOnInfoListener((recorder, what, extra) -> {
            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    stopRecording();
                    break;
            }
        });

        Log.d("audiodebug", file);

        // If prepare fails the recorder is released and isRecording stays false, so a later tap
        // does not try to stop it.
        try {
            mRecorder.prepare();
        }
        catch (IOException e) {
            Log.e("Audio", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();

        timerTextview.setText("0 s");

        recordStartTime = System.currentTimeMillis();
        isRecording = true;
        timerLayout.setVisibility(View.VISIBLE);

        // The first tick comes one second after start; each tick reposts itself until a stop path
        // removes it.
        update_runnable = () -> updateRecorderTimer();
        handler.postDelayed(update_runnable, 1000);
    }

    /**
     * stop throws when nothing usable was recorded; that case still tears the recorder down and
     * hides the timer but skips the upload.
     */
    public void stopRecording(){
        boolean hasData = true;
        try {
            mRecorder.stop();
        }
        catch (RuntimeException e) {
            hasData = false;
        }
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;

        isRecording = false;
        timerLayout.setVisibility(View.GONE);
        handler.removeCallbacks(update_runnable);

        if (hasData) {
            try {
                // Upload failures are only logged, so the screen stays usable.
                sendOutAudioMessage(audioPlayer.path + recordaudiofile + ".aac", null);
            }
            catch (Exception e) {
                Log.d("audiodebug", "cannot upload audio file");
            }
        }
    }

    /**
     * Discards the recording: the same teardown as stopRecording, without an upload.
     */
    public void cancelRecording() {
        mRecorder.stop();
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;

        isRecording = false;
        timerLayout.setVisibility(View.GONE);
        handler.removeCallbacks(update_runnable);
    }

    /**
     * Whole seconds since start, for example 3500 ms elapsed shows "3s"; the tick reposts itself
     * for the next second.
     */
    public void updateRecorderTimer() {
        final long dtSec = (System.currentTimeMillis() - recordStartTime) / 1000;
        timerTextview.setText(String.format(Locale.US, "%ds", dtSec));
        handler.postDelayed(update_runnable, 1000);
    }

    /**
     * Rebuilds the options menu so member-dependent items are recomputed.
     */
    private void participantsUpdated() {
        invalidateOptionsMenu();
    }

    //==============================================================================================================
    // Sticker layout
    //==============================================================================================================

    private View inputView;

    /**
     * The sticker button toggles the panel by the container's visibility.
     */
    private void onStickerButtonClick() {
        if (inputView.getVisibility() == View.GONE) {
            showStickerView();
        }
        else {
            hideStickerView();
        }
    }

    /**
     * Hides the keyboard and the input controls, then shows the sticker container 100 ms later so
     * the keyboard is dismissed before the panel appears.
     */
    private void showStickerView() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        messageEditText.setVisibility(View.INVISIBLE);
        cameraButton.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);

        messageEditText.postDelayed(() -> {
            inputView.setVisibility(View.VISIBLE);
            Fragment f = StickerPickerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.inputView, f, "sticker").commit();
        }, 100);
    }

    /**
     * Removes the sticker fragment, hides its container, restores the input controls and brings
     * the keyboard back on the text field.
     */
    private void hideStickerView() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.inputView);
        getSupportFragmentManager().beginTransaction().remove(f).commit();

        inputView.setVisibility(View.GONE);

        messageEditText.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);

        messageEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(messageEditText, 0);
    }

    /**
     * A picked sticker is sent at once and the panel closed.
     */
    @Override
    public void onStickerClick(String stickerId) {
        sendOutStickerMessage(stickerId);
        hideStickerView();
    }

    //==============================================================================================================
    // Resent messages
    //==============================================================================================================

    /**
     * unsent events list.
     */
    protected ArrayList<Event> mResendingEventsList;

    /**
     * Resend all the messages which cannot be sent with success.
     */
    private void resendUnsentMessages() {
        // Marks every undeliverable event as UNSENT and resends only the first; send's success
        // callback then takes the next from mResendingEventsList, so the requests go one at a
        // time.
        Collection<Event> unsent = mSession.getDataHandler().getStore().getUndeliverableEvents(mRoom.getRoomId());
        if (unsent != null && unsent.size() > 0) {
            mResendingEventsList = new ArrayList<>(unsent);

            for (Event event : mResendingEventsList)
                event.mSentState = Event.SentState.UNSENT;

            // resend the first one; the others follow one by one after each successful send
            resend(mResendingEventsList.get(0));
            mResendingEventsList.remove(0);
        }
    }

    /**
     * Resend an event.
     * @param event the event to resend
     */
    protected void resend(Event event) {
        // always use the current time for resent
        event.originServerTs = System.currentTimeMillis();
        // delete the event
        mSession.getDataHandler().deleteRoomEvent(event);
        // update at UI
        mAdapter.removeEventById(event.eventId);

        // Rebuilds the message from the event content: a local image goes back through the upload
        // path, every other type is sent as a new event through send.
        Message msg = JsonUtils.toMessage(event.content);

        if (msg instanceof ImageMessage) {
            ImageMessage imgmsg = (ImageMessage)msg;
            if (imgmsg.isLocalContent()) {
                sendOutImageMessage(Uri.parse(imgmsg.url), imgmsg.body);
                return;
            }
        }
        else if (msg instanceof FileMessage) {

        }
        else if (msg instanceof VideoMessage) {

        }
        else if (msg instanceof LocationMessage) {

        }

        send(msg);
    }

    /**
     * Scrolls to the end after a local append, whatever the current scroll position.
     */
    private void scrollToBottom() {
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());
    }

}
