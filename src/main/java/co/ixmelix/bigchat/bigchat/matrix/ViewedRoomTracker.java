package co.ixmelix.bigchat.bigchat.matrix;

/**
 * The room on screen and the account viewing it, both null when no chat is open. ChatActivity sets
 * them; the event stream reads them, on another thread, to leave that room's notifications out.
 */
public class ViewedRoomTracker {
    private static final ViewedRoomTracker sInstance = new ViewedRoomTracker();

    private volatile String mViewedRoomId;
    private volatile String mMatrixId;

    public static ViewedRoomTracker getInstance() {
        return sInstance;
    }

    public String getViewedRoomId() {
        return mViewedRoomId;
    }

    public void setViewedRoomId(String roomId) {
        mViewedRoomId = roomId;
    }

    public String getMatrixId() {
        return mMatrixId;
    }

    public void setMatrixId(String matrixId) {
        mMatrixId = matrixId;
    }
}
