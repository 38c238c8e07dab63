/*
 * Stand-in for the Matrix Android SDK's RoomSummary: what a room list shows of a joined or invited
 * room: its latest event, unread count and highlight.
 */
package org.matrix.androidsdk.data;

import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.RoomMember;

public class RoomSummary {
    private final Room mRoom;
    private final String mMatrixId;
    private volatile Event mLatestEvent;
    private volatile RoomState mLatestRoomState;
    private volatile boolean mHighlighted;
    private volatile int mUnreadEventsCount;

    public RoomSummary(Room room, String matrixId) {
        mRoom = room;
        mMatrixId = matrixId;
    }

    public String getRoomId() {
        return mRoom.getRoomId();
    }

    public String getMatrixId() {
        return mMatrixId;
    }

    public Event getLatestEvent() {
        return mLatestEvent;
    }

    public void setLatestEvent(Event event) {
        mLatestEvent = event;
    }

    public RoomState getLatestRoomState() {
        return mLatestRoomState;
    }

    public void setLatestRoomState(RoomState roomState) {
        mLatestRoomState = roomState;
    }

    /**
     * Returns whether the flag changed.
     */
    public boolean setHighlighted(boolean highlighted) {
        boolean changed = mHighlighted != highlighted;
        mHighlighted = highlighted;
        return changed;
    }

    public boolean isInvited() {
        RoomMember me = mRoom.getState().getMember(mMatrixId);
        return me != null && "invite".equals(me.membership);
    }

    public String getRoomName() {
        return mRoom.getName(mMatrixId);
    }

    /**
     * Messages from others since the user's last read receipt.
     */
    public int getUnreadEventsCount() {
        return mUnreadEventsCount;
    }

    void setUnreadEventsCount(int count) {
        mUnreadEventsCount = count;
    }
}
