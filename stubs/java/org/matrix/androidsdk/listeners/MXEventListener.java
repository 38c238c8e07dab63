/*
 * Stand-in for the Matrix Android SDK's MXEventListener: an IMXEventListener that ignores every
 * callback, to be overridden in part.
 */
package org.matrix.androidsdk.listeners;

import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.Event;

public class MXEventListener implements IMXEventListener {
    @Override
    public void onLiveEvent(Event event, RoomState roomState) {
    }

    @Override
    public void onInitialSyncComplete() {
    }

    @Override
    public void onRoomInitialSyncComplete(String roomId) {
    }

    @Override
    public void onRoomSyncWithLimitedTimeline(String roomId) {
    }

    @Override
    public void onLeaveRoom(String roomId) {
    }
}
