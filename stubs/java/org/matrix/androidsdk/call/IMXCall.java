/*
 * Stand-in for the Matrix Android SDK's IMXCall: a voice or video call in a room. The media work of
 * a call is the device's and is not rebuilt here; a call only holds its state.
 */
package org.matrix.androidsdk.call;

import org.matrix.androidsdk.data.Room;

public interface IMXCall {
    String getCallId();

    void setIsVideo(boolean isVideo);

    boolean isVideo();

    void setRoom(Room room);

    Room getRoom();

    void setIsIncoming(boolean isIncoming);

    /**
     * Ends the call; the calls manager forgets it.
     */
    void hangup(String reason);
}
