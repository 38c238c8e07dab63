/*
 * Stand-in for the Matrix Android SDK's MessageRow: one row of a message list, an event with the
 * room state it is shown with.
 */
package org.matrix.androidsdk.adapters;

import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.Event;

public class MessageRow {
    private Event mEvent;
    private final RoomState mRoomState;

    public MessageRow(Event event, RoomState roomState) {
        mEvent = event;
        mRoomState = roomState;
    }

    public Event getEvent() {
        return mEvent;
    }

    public RoomState getRoomState() {
        return mRoomState;
    }

    public void updateEvent(Event event) {
        mEvent = event;
    }
}
