package co.ixmelix.bigchat.bigchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.listeners.MXEventListener;
import org.matrix.androidsdk.rest.model.Event;

/**
 * The home screen: the joined and invited rooms of the default session, newest latest event
 * first. A tap opens the room's chat, and the menu leads to friends, a new chat, the profile and
 * the BNA screen.
 */
public class ChatRoomListActivity extends BaseActivity {
    private MXSession mSession;
    private String mMatrixId;

    ListView listView;
    ChatRoomListAdapter adapter;

    /**
     * Registered on the session's data handler from onCreate to onDestroy, so the list and the
     * badge stay current while other screens are on top.
     */
    private final MXEventListener mEventListener = new MXEventListener() {
        @Override
        public void onLiveEvent(final Event event, final RoomState roomState) {
            runOnUiThread(() -> {
                // Typing notices are not room content and would replace the latest message.
                if (Event.EVENT_TYPE_TYPING.equals(event.type)) {
                    return;
                }
                // The first event of a room not listed yet (a new chat or an invite) adds it.
                if (adapter.getRoomSummaryById(event.roomId) == null) {
                    RoomSummary summary = mSession.getDataHandler().getStore().getSummary(event.roomId);
                    if (summary != null) {
                        adapter.addRoomSummary(summary);
                    }
                }
                adapter.setLatestEvent(event, roomState, true);
                updateBadge();
            });
        }

        @Override
        public void onLeaveRoom(final String roomId) {
            runOnUiThread(() -> {
                RoomSummary summary = adapter.getRoomSummaryById(roomId);
                if (summary != null) {
                    adapter.removeRoomSummary(summary);
                    adapter.notifyDataSetChanged();
                    updateBadge();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room_list);

        mSession = Matrix.getInstance(this).getDefaultSession();
        mMatrixId = mSession.getCredentials().userId;

        adapter = new ChatRoomListAdapter(this, R.layout.chat_room_list_cell);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            RoomSummary summary = adapter.getItem(position);
            // The read receipt clears the room's unread count before the chat opens.
            adapter.resetUnreadCount(summary.getRoomId());
            adapter.notifyDataSetChanged();
            updateBadge();

            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra(ChatActivity.EXTRA_MATRIX_ID, mMatrixId);
            i.putExtra(ChatActivity.EXTRA_ROOM_ID, summary.getRoomId());
            startActivity(i);
        });

        mSession.getDataHandler().addListener(mEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unread counts change while a chat is open, and rows are refreshed here.
        loadRooms();
    }

    @Override
    protected void onDestroy() {
        if (mSession.isAlive()) {
            mSession.getDataHandler().removeListener(mEventListener);
        }
        super.onDestroy();
    }

    /**
     * Adds the joined and invited rooms not listed yet, each with its latest event, and sorts the
     * list newest first.
     */
    private void loadRooms() {
        for (RoomSummary summary : mSession.getDataHandler().getStore().getSummaries()) {
            adapter.addRoomSummary(summary);
            if (summary.getLatestEvent() != null) {
                adapter.setLatestEvent(summary.getLatestEvent(), summary.getLatestRoomState(), false);
            }
        }
        // Sorting also refreshes the rows.
        adapter.sortRoomSummaries();
        updateBadge();
    }

    /**
     * The launcher badge shows the unread count of all listed rooms together.
     */
    private void updateBadge() {
        int total = 0;
        for (RoomSummary summary : adapter.getRoomSummaryList()) {
            total += summary.getUnreadEventsCount();
        }
        App.getInstance().updateIconBadge(total);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_room_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.action_friend_list:
                i = new Intent(this, FriendListActivity.class);
                i.putExtra(FriendListActivity.EXTRA_TYPE, FriendListActivity.FRIENDLIST);
                i.putExtra(FriendListActivity.EXTRA_MATRIX_ID, mMatrixId);
                break;
            case R.id.action_new_chat:
                i = new Intent(this, FriendListActivity.class);
                i.putExtra(FriendListActivity.EXTRA_TYPE, FriendListActivity.CREATECHAT);
                i.putExtra(FriendListActivity.EXTRA_MATRIX_ID, mMatrixId);
                break;
            case R.id.action_profile:
                i = new Intent(this, ProfileActivity.class);
                break;
            case R.id.action_bna:
                i = new Intent(this, BNAActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return true;
    }
}
