/*
 * Backs a room list view with Matrix room summaries. Summaries are added once per room id and kept
 * both in a display-ordered list and in a map keyed by room id, so the two must always change
 * together. setLatestEvent updates a room's summary and can re-sort so the most recent room
 * appears first. Each row shows the room's display name and unread count, resolving the room state
 * from the live session when the summary lacks one. Clearing unread marks sends read receipts
 * through the resolvable rooms and drops the highlight flag.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.Event;

public class ChatRoomListAdapter extends BaseAdapter implements ListAdapter, Filterable {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final int resource;
    private ArrayList<ChatRoomListItem> originalList;
    private ArrayList<ChatRoomListItem> chatRoomList;
    private ChatRoomListFilter filter;

    /**
     * Two views of the same summaries: the list gives row order and the map gives lookup by room
     * id; addRoomSummary and removeRoomSummary keep them in step.
     */
    private ArrayList<RoomSummary> roomSummaryList;
    private HashMap<String, RoomSummary> roomSummaryMapById;

    public ChatRoomListAdapter(Context context, int resource) {
        this.context = context;
        this.resource = resource;
        this.layoutInflater = LayoutInflater.from(context);
        roomSummaryList = new ArrayList<>();
        roomSummaryMapById = new HashMap<>();
        originalList = new ArrayList<>();
    }

    public ArrayList<RoomSummary> getRoomSummaryList() {
        return roomSummaryList;
    }

    /**
     * A summary whose room id is already present is ignored, so the first one added stays in
     * place. New rooms go at the end until sortRoomSummaries runs.
     */
    public void addRoomSummary(RoomSummary summary) {
        String roomid = summary.getRoomId();
        RoomSummary s = roomSummaryMapById.get(roomid);
        if (s == null) {
            roomSummaryList.add(summary);
            roomSummaryMapById.put(roomid, summary);
        }
    }

    public RoomSummary getRoomSummaryAt(int index) {
        return roomSummaryList.get(index);
    }

    public void removeRoomSummary(RoomSummary summary) {
        // List removal matches by equals, while the map entry is dropped by room id.
        roomSummaryList.remove(summary);

        String roomId = summary.getRoomId();
        if (roomId != null) {
            roomSummaryMapById.remove(roomId);
        }
    }

    public RoomSummary getRoomSummaryById(String roomid) {
        return roomSummaryMapById.get(roomid);
    }

    /**
     * Events for rooms never added are ignored. Passing updateUI false applies the update without
     * sorting or redrawing, so several events can be applied before one sort.
     */
    public void setLatestEvent(Event event, RoomState roomState, boolean updateUI) {
        RoomSummary roomSummary = roomSummaryMapById.get(event.roomId);
        if (roomSummary != null) {
            roomSummary.setLatestEvent(event);
            roomSummary.setLatestRoomState(roomState);
            if (updateUI) {
                sortRoomSummaries();
                notifyDataSetChanged();
            }

        }
    }

    /**
     * Returns null when the summary, its Matrix id or its session is missing, or the session is
     * not alive; otherwise it looks the room up in that session's store.
     */
    public Room roomFromRoomSummary(RoomSummary summary) {
        if (summary != null && summary.getMatrixId() != null) {
            MXSession session = Matrix.getMXSession(context, summary.getMatrixId());
            if (session != null && session.isAlive()) {
                return Matrix.getMXSession(context, summary.getMatrixId()).getDataHandler().getStore().getRoom(summary.getRoomId());
            }
        }
        return null;
    }

    public boolean resetUnreadCount(String roomId) {
        RoomSummary summary = roomSummaryMapById.get(roomId);
        if (summary != null) {
            Room room = roomFromRoomSummary(summary);
            if (room != null) {
                room.sendReadReceipt(null);
            }
            // The highlight is cleared even when the room cannot be resolved and no receipt is
            // sent; the result is whatever setHighlighted reports.
            return summary.setHighlighted(false);

        }
        return false;
    }

    public boolean resetUnreadCounts() {
        boolean didChange = false;
        for (RoomSummary summary : roomSummaryList) {
            Room room = roomFromRoomSummary(summary);
            if (room != null) {
                room.sendReadReceipt(null);
            }
            // Using |= rather than || means every summary is processed; the method returns true if
            // any one of them changed.
            didChange |= summary.setHighlighted(false);
        }
        return didChange;
    }

    public void sortRoomSummaries() {
        // newest latest event first; rooms without an event go last, in the order they had
        Collections.sort(roomSummaryList, new Comparator<RoomSummary>() {
            @Override
            public int compare(RoomSummary lhs, RoomSummary rhs) {
                // Stays 0 when neither side has a latest event, leaving their relative order to
                // the sort.
                int res = 0;
                if (lhs != null && lhs.getLatestEvent() != null) {
                    if (rhs != null && rhs.getLatestEvent() != null) {
                        if (lhs.getLatestEvent().getOriginServerTs() == rhs.getLatestEvent().getOriginServerTs()) {
                            res = 0;
                        } else res = lhs.getLatestEvent().getOriginServerTs() < rhs.getLatestEvent().getOriginServerTs() ? 1 : -1;
                    } else {
                        res = -1;
                    }
                } else if (rhs != null && rhs.getLatestEvent() != null) {
                    res = 1;
                }
                return res;
            }
        });
        // Notifies the view so the rows redraw in the new order.
        notifyDataSetChanged();
    }

    protected String getFormattedTimestamp(Event event) {
        return event.formattedOriginServerTs();
    }

    @Override
    public int getCount() {
        return roomSummaryList.size();
    }

    @Override
    public RoomSummary getItem(int position) {
        return roomSummaryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when one is given; otherwise it inflates the row layout without
        // attaching it to a parent.
        if (view == null) view = this.layoutInflater.inflate(resource, null);
        RoomSummary rs = roomSummaryList.get(position);

        String name = "";
        if (rs != null) {
            RoomState state = rs.getLatestRoomState();
            // Caches a deep copy of the room's current state in the summary, so later binds skip
            // the lookup and later changes to the live state don't alter the cached copy.
            if (state == null) {
                Room room = roomFromRoomSummary(rs);
                if (room != null && room.getState() != null) {
                    state = room.getState().deepCopy();
                    rs.setLatestRoomState(state);
                }
            }

            // Invited rooms, and rooms whose state cannot be found, show the summary's stored room
            // name instead of the computed display name.
            if (state != null && !rs.isInvited()) {
                name = state.getDisplayName(rs.getMatrixId());
            }
            else {
                name = rs.getRoomName();
            }
            int count = rs.getUnreadEventsCount();

            TextView textView1 = view.findViewById(R.id.textView1);
            TextView textView2 = view.findViewById(R.id.textView2);
            TextView textView3 = view.findViewById(R.id.textView3);

            textView1.setText(name);
            textView3.setText(String.format(Locale.getDefault(), "%d", count));
            // The count is red when there are unread events and grey (127, 127, 127) when there
            // are none.
            if (count > 0) {
                textView3.setTextColor(Color.RED);
            } else {
                textView3.setTextColor(Color.rgb(127, 127, 127));
            }
            // Cleared on every bind so a recycled row shows no leftover text.
            textView2.setText("");
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused on later calls.
        if (filter == null) {
            filter = new ChatRoomListFilter();
        }
        return filter;
    }


    private class ChatRoomListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charConstraint) {
            // Matching is a case-insensitive substring test on each item's name, so "dev" matches
            // "My Devices"; an empty constraint returns the whole source list.
            String constraint = charConstraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if (constraint.length() > 0) {
                ArrayList<ChatRoomListItem> filteredRooms = new ArrayList<ChatRoomListItem>();
                int numRooms = originalList.size();
                for (int i = 0; i < numRooms; i++) {
                    ChatRoomListItem room = originalList.get(i);

                    if (room.name.toLowerCase().contains(constraint))  {
                        filteredRooms.add(room);
                    }
                }
                results.count = filteredRooms.size();
                results.values = filteredRooms;
            } else {
                synchronized (this) {
                    results.values = originalList;
                    results.count = originalList.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

        }
    }
}
