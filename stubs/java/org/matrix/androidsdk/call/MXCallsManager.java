/*
 * Stand-in for the Matrix Android SDK's MXCallsManager: creates and keeps the calls of a session.
 * A call is a plain object holding its state (no signalling or media).
 */
package org.matrix.androidsdk.call;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.Room;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MXCallsManager {
    private final MXSession mSession;
    private final Map<String, IMXCall> mCalls = new ConcurrentHashMap<>();

    public MXCallsManager(MXSession session) {
        mSession = session;
    }

    /**
     * Null when the session does not know the room or the room cannot place a call.
     */
    public IMXCall createCallInRoom(String roomId) {
        Room room = mSession.getDataHandler().getRoom(roomId);
        if (room == null || !room.canPerformCall() || !mSession.isVoipCallSupported()) {
            return null;
        }
        IMXCall call = new Call("call-" + UUID.randomUUID());
        call.setRoom(room);
        mCalls.put(call.getCallId(), call);
        return call;
    }

    public IMXCall getCallWithCallId(String callId) {
        return callId != null ? mCalls.get(callId) : null;
    }

    private class Call implements IMXCall {
        private final String mCallId;
        private volatile boolean mIsVideo;
        private volatile Room mRoom;

        Call(String callId) {
            mCallId = callId;
        }

        @Override
        public String getCallId() {
            return mCallId;
        }

        @Override
        public void setIsVideo(boolean isVideo) {
            mIsVideo = isVideo;
        }

        @Override
        public boolean isVideo() {
            return mIsVideo;
        }

        @Override
        public void setRoom(Room room) {
            mRoom = room;
        }

        @Override
        public Room getRoom() {
            return mRoom;
        }

        @Override
        public void setIsIncoming(boolean isIncoming) {
            // Nothing here reads the direction of a call.
        }

        @Override
        public void hangup(String reason) {
            mCalls.remove(mCallId);
        }
    }
}
