/*
 * Stand-in for the Matrix Android SDK's IMXEventListener: what a session's data handler and its
 * rooms tell their listeners, on the main thread.
 */
package org.matrix.androidsdk.listeners;

import org.matrix.androidsdk.data.RoomState;
import org.matrix.androidsdk.rest.model.Event;

public interface IMXEventListener {
    void onLiveEvent(Event event, RoomState roomState);

    void onInitialSyncComplete();

    void onRoomInitialSyncComplete(String roomId);

    void onRoomSyncWithLimitedTimeline(String roomId);

    void onLeaveRoom(String roomId);
}
