/*
 * Lists Matrix users and reacts to taps according to a mode read from the "type" extra. The modes
 * are browsing friends, picking several users for a new chat, inviting one user into a room,
 * listing a room's members, and the share and red-pocket modes, where taps do nothing. Each
 * onResume reloads the list from either a room's members or the session's presence list, sorts it
 * and hands it to FriendListAdapter, then fetches display names and avatars one user at a time.
 * Opening a chat, whether found or newly created, starts ChatActivity and finishes this one;
 * inviting into a room instead returns the user as an activity result.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.ui.BigChatApiCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.matrix.androidsdk.MXDataHandler;
import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.rest.model.RoomMember;
import org.matrix.androidsdk.rest.model.User;

public class FriendListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_MATRIX_ID = "MATRIX_ID";
    public static final String EXTRA_ROOM_ID = "ROOM_ID";
    public static final String EXTRA_ROOM_NAME = "roomname";
    public static final String EXTRA_TYPE = "type";

    /**
     * Mode values carried in the "type" extra; onCreate, loadData, the menu and onItemClick
     * compare them as strings.
     */
    public static final String FRIENDLIST = "0";
    public static final String CREATECHAT = "1";
    public static final String ADDFRIEND  = "2";
    public static final String SHARE = "3";
    public static final String REDPOCKET = "4";
    public static final String ROOM_MEMBER_LIST = "5";

    /**
     * Request code whose result is passed straight back to this activity's caller in
     * onActivityResult.
     */
    private static final int REQ_SEND_RED_POCKET = 3;

    private MXSession mSession;
    private String mMatrixId;

    String type = FRIENDLIST;
    String roomName;

    ListView listView;
    SearchView searchEditText;
    FriendListAdapter adapter;

    ChatMessage shareChatMsg;

    SharedPreferences preferences;

    /**
     * Users picked in CREATECHAT mode, in tap order and without duplicates; read when Done is
     * pressed.
     */
    ArrayList<FriendListAdapter.Item> chooseFriendList = new ArrayList<FriendListAdapter.Item>();

    FriendListAdapter.Item selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_list);

        allowActionBarBack();

        Intent intent = getIntent();

        // Without a "type" extra the screen stays in FRIENDLIST mode.
        if(intent.getStringExtra(EXTRA_TYPE) != null) {
            type = intent.getStringExtra(EXTRA_TYPE);
        }
        if(intent.getStringExtra(EXTRA_ROOM_NAME) != null) {
            roomName = intent.getStringExtra(EXTRA_ROOM_NAME);
        }
        if (intent.getSerializableExtra("chatmsg") != null) {
            shareChatMsg = (ChatMessage) intent.getSerializableExtra("chatmsg");
        }

        // This session is used for every load, invite and room creation below.
        mMatrixId = intent.getStringExtra(EXTRA_MATRIX_ID);
        mSession = Matrix.getMXSession(this, mMatrixId);

        switch (type) {
            case FRIENDLIST:
                setTitle(R.string.Friends);
                break;
            case CREATECHAT:
                setTitle(R.string.Choose_Friends);
                break;
            case ADDFRIEND:
                setTitle(R.string.Add_Friend);
                break;
            case SHARE:
                setTitle(R.string.Share);
                break;
            case REDPOCKET:
                setTitle(R.string.Choose_Friends);
                break;
            case ROOM_MEMBER_LIST:
                setTitle(R.string.room_member_list);
                break;
            default:
                break;
        }

        preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        adapter = new FriendListAdapter(this, mSession, mSession.getMediasCache(), type);

        listView = findViewById(R.id.listView);
        assert listView != null;
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);

        listView.setItemsCanFocus(true);

        searchEditText= findViewById(R.id.searchView);

        searchEditText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke re-runs the adapter's filter; submit returns false, which leaves
                // the search view's default handling in place.
                adapter.getFilter().filter(s);
                return true;
            }
        });

    }

    /**
     * Reloads every time the activity returns to the foreground, so changes made while it was in
     * the background are picked up.
     */
    public void onResume() {
        super.onResume();
        loadData();
    }

    public void setType(String t) {
        type = t;
    }

    public void loadData() {
        final String me = mSession.getCredentials().userId;
        // Member mode lists everyone that room.getMembers returns, including the current user; if
        // the room is not found, the list is left as it was.
        if (type.equals(ROOM_MEMBER_LIST)) {
            Intent intent = getIntent();
            String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
            final Room room = mSession.getDataHandler().getRoom(roomId);
            if (room != null) {
                List<User> usersList = new ArrayList<>();
                Collection<RoomMember> members = room.getMembers();
                for (RoomMember m : members) {
                    usersList.add(mSession.getDataHandler().getUser(m.getUserId()));
                }
                onGetFriendListSuccess(usersList);
            }
        } else {
            // Other modes ask the session for its presence list; the users arrive later through
            // the callback, not as a return value.
            mSession.getDataHandler().getPresenceList(new BigChatApiCallback<List<User>>(this) {
                @Override
                public void onSuccess(List<User> users) {
                    // Keep only users with lastActiveAgo set, excluding the current user
                    List<User> newUsers = new ArrayList<>();
                    for (User user : users) {
                        if ((user.lastActiveAgo != null) && !me.equals(user.user_id)) {
                            newUsers.add(user);
                        }
                    }
                    onGetFriendListSuccess(newUsers);
                }

                @Override
                protected void onError(String errorMessage) {
                    super.onError(errorMessage);
                    // Re-enables the list, which a tap may have disabled.
                    listView.setEnabled(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only CREATECHAT gets a Done action and only FRIENDLIST an add-friend action; returning
        // false shows no menu in the other modes.
        if (type.equals(CREATECHAT)) {
            getMenuInflater().inflate(R.menu.friend_list, menu);
        } else if (type.equals(FRIENDLIST)) {
            getMenuInflater().inflate(R.menu.friend_list_add_friend, menu);
        } else {
            return false;
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            // Done in CREATECHAT mode turns each picked item into its user ID; an empty selection
            // still creates a room, with no one invited.
            if (type.equals(CREATECHAT)) {
                ArrayList<String> userIDs = new ArrayList<>();
                for (FriendListAdapter.Item listItem: chooseFriendList) {
                    userIDs.add(listItem.user.user_id);
                }
                createChatRoomWithUserIDs(userIDs);
            }
            return true;
        } else if (id == R.id.action_add_friend) {
            Intent i = new Intent(this, AddFriendActivity.class);
            i.putExtra(AddFriendActivity.EXTRA_MATRIX_ID, mSession.getCredentials().userId);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a room named roomName, which stays null unless the roomname extra was given, then
     * invites all userIDs in one call. ChatActivity opens only after both steps succeed, and an
     * error at either step re-enables the list. If the new room cannot be found in the local data
     * handler, nothing further happens.
     */
    private void createChatRoomWithUserIDs(final ArrayList<String> userIDs) {
        mSession.createRoom(
                roomName,
                null,
                "private",
                null,
                "forbidden",
                new BigChatApiCallback<String>(this) {
                    @Override
                    public void onSuccess(final String roomId) {
                        Room room = mSession.getDataHandler().getRoom(roomId);
                        if (room != null) {
                            room.invite(userIDs, new BigChatApiCallback<Void>(getApplicationContext()) {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    onCreateChatRoomSuccess(roomId);
                                }

                                @Override
                                protected void onError(String errorMessage) {
                                    super.onError(errorMessage);
                                    listView.setEnabled(true);
                                }
                            });
                        }
                    }

                    @Override
                    protected void onError(String errorMessage) {
                        super.onError(errorMessage);
                        listView.setEnabled(true);
                    }
                }
        );
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FriendListAdapter.Item item = adapter.getItem(position);

            // ADDFRIEND invites the tapped user into the room from the ROOM_ID extra and keeps the
            // list disabled until the invite fails or the activity closes with the result.
            if (type.equals(ADDFRIEND)) {
                Intent intent = getIntent();
                String roomId = intent.getStringExtra(EXTRA_ROOM_ID);
                Room room = mSession.getDataHandler().getRoom(roomId);
                if (room != null) {
                    listView.setEnabled(false);
                    room.invite(item.user.user_id, new BigChatApiCallback<Void>(this) {
                        @Override
                        public void onSuccess(Void aVoid) {
                            onChatRoomAddFriendSuccess(item.user);
                        }

                        @Override
                        protected void onError(String errorMessage) {
                            super.onError(errorMessage);
                            listView.setEnabled(true);
                        }
                    });
                } else {
                    // An unknown room closes the screen without setting a result.
                    Toast toast = Toast.makeText(this, "Invalid room!", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
            } else if (type.equals(CREATECHAT)) {
                // CREATECHAT toggles the tapped row, changing the adapter's tick and membership in
                // chooseFriendList together.
                if (item.isTicked) {
                    adapter.setItemChecked(position, false);
                    if (chooseFriendList.contains(item)) {
                        chooseFriendList.remove(item);
                    }
                } else {
                    adapter.setItemChecked(position, true);
                    if (!chooseFriendList.contains(item)) {
                        chooseFriendList.add(item);
                    }
                }
            } else if (type.equals(SHARE)) {

            } else if (type.equals(REDPOCKET)) {

            } else {
                // FRIENDLIST, ROOM_MEMBER_LIST and any unrecognised type open a one-to-one chat;
                // the list is disabled so further taps are ignored while the room is found or
                // created.
                listView.setEnabled(false);
                final String myUserID = mSession.getCredentials().userId;
                final String userID = item.user.user_id;
                Collection<Room> rooms = mSession.getDataHandler().getStore().getRooms();
                Room theRoom = null;
                for (Room room : rooms) {
                    Collection<RoomMember> members = room.getMembers();
                    // Only a room with exactly two members can be the direct chat, so other rooms
                    // are skipped before the iterator takes two members.
                    if (members.size() != 2) {
                        continue;
                    }
                    Iterator<RoomMember> iterator = members.iterator();
                    RoomMember m = iterator.next();
                    String userID1 = m.getUserId();
                    m = iterator.next();
                    String userID2 = m.getUserId();
                    // Member order is not assumed: with the current user as @a and the tapped user
                    // as @b, both {@b, @a} and {@a, @b} match. The first matching room in the
                    // store's order wins.
                    if ((userID1.equals(myUserID) && userID2.equals(userID)) || (userID1.equals(userID) && userID2.equals(myUserID))) {
                        theRoom = room;
                        break;
                    }
                }
                // With no existing two-person room, a new one is created with only the tapped user
                // invited.
                if (theRoom == null) {
                    ArrayList<String> userIDs = new ArrayList<>();
                    userIDs.add(userID);
                    createChatRoomWithUserIDs(userIDs);
                } else {
                    onCreateChatRoomSuccess(theRoom.getRoomId());
                }
            }
    }

    private void onCreateChatRoomSuccess(String roomId) {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra(EXTRA_ROOM_ID, roomId);
        i.putExtra(EXTRA_MATRIX_ID, mSession.getCredentials().userId);
        startActivity(i);
        finish();
    }

    /**
     * Returns the invited user's ID under "user_id" and, when it is known, the display name under
     * "name".
     */
    private void onChatRoomAddFriendSuccess(final User user) {
        Intent data = new Intent();
        data.putExtra("user_id", user.user_id);
        if (user.displayname != null) {
            data.putExtra("name", user.displayname);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void onChatRoomAddFriendFailure(Throwable error) {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.dialog_network_error, Toast.LENGTH_SHORT);
        toast.show();
        listView.setEnabled(true);
    }

    private void onGetFriendListSuccess(List<User> users) {
        // Sorts by user_id in descending order: the comparator compares f2 to f1, so @b comes
        // before @a.
        Collections.sort(users, (f1, f2) -> f2.user_id.compareTo(f1.user_id));

        adapter.swapFriendList(users);
        adapter.notifyDataSetChanged();

        // The sorted list is shown first; names and avatars fill in later as each lookup returns.
        getDisplayNames(users);
    }

    private void getDisplayNames(List<User> users) {
        final MXDataHandler dataHandler = mSession.getDataHandler();
        // The lookup chain removes users from its list, so it works on a copy rather than on
        // users.
        ArrayList<User> theUsers = new ArrayList<>(users);
        getDisplayNames(dataHandler, theUsers);
    }

    /**
     * Fetches one display name per call and starts the next user only after that name arrives, so
     * the requests run one at a time in list order. A failed request, or a data handler that is no
     * longer alive, ends the chain, and the remaining users keep whatever names they had. Each
     * user's avatar fetch starts after the next name request, and its result updates the stored
     * user and redraws the list without affecting the chain.
     */
    private void getDisplayNames(final MXDataHandler dataHandler, final ArrayList<User> users) {
        // An empty list ends the chain.
        if (users.size() == 0) return;
        final Context context = getApplicationContext();
        User theUser = users.remove(0);
        final String user_id = theUser.user_id;
        dataHandler.getProfileRestClient().displayname(user_id, new BigChatApiCallback<String>(context) {

            @Override
            public void onSuccess(final String displayName) {
                if (dataHandler.isAlive()) {
                    User user = dataHandler.getUser(user_id);
                    // Updates the user held by the data handler, not the one removed from the
                    // list, then stores it and redraws the list.
                    user.displayname = displayName;
                    dataHandler.getStore().storeUser(user);
                    adapter.notifyDataSetChanged();
                    getDisplayNames(dataHandler, users);
                    dataHandler.getProfileRestClient().avatarUrl(user_id, new BigChatApiCallback<String>(context) {
                        @Override
                        public void onSuccess(String avatarUrl) {
                            if (dataHandler.isAlive()) {
                                User user = dataHandler.getUser(user_id);
                                user.setAvatarUrl(avatarUrl);
                                dataHandler.getStore().storeUser(user);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the red-pocket request is handled: its result code and data go back to this
        // activity's caller and the screen closes, while other request codes are ignored.
        if (requestCode == REQ_SEND_RED_POCKET){
            setResult(resultCode, data);
            finish();
        }
    }
}
