/*
 * Stand-in for the Matrix Android SDK's EventTimeline: the live timeline of a room. Live events
 * reach its listeners as FORWARDS; back pagination fetches older events from the homeserver and
 * hands them to the listeners as BACKWARDS, newest first, before the callback.
 */
package org.matrix.androidsdk.data;

import org.matrix.androidsdk.HomeServer;
import org.matrix.androidsdk.rest.callback.ApiCallback;
import org.matrix.androidsdk.rest.model.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventTimeline {
    private static final int PAGINATION_LIMIT = 20;

    public enum Direction {
        FORWARDS,
        BACKWARDS
    }

    public interface EventTimelineListener {
        void onEvent(Event event, Direction direction, RoomState roomState);
    }

    private final Room mRoom;
    private final List<EventTimelineListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * The oldest event handed out by back pagination; null means the live end.
     */
    private String mBackToken;
    private boolean mCanBackPaginate = true;

    EventTimeline(Room room) {
        mRoom = room;
    }

    public boolean isLiveTimeline() {
        return true;
    }

    /**
     * Back pagination starts again from the live end.
     */
    public void initHistory() {
        mBackToken = null;
        mCanBackPaginate = true;
    }

    public void addEventTimelineListener(EventTimelineListener listener) {
        mListeners.add(listener);
    }

    public void removeEventTimelineListener(EventTimelineListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The live timeline has no initial event: pagination is reset to the live end.
     */
    public void resetPaginationAroundInitialEvent(int limit, ApiCallback<Void> callback) {
        initHistory();
        HomeServer.post(() -> callback.onSuccess(null));
    }

    /**
     * The live timeline is always at its live end, so no request is started.
     */
    public boolean forwardPaginate(ApiCallback<Integer> callback) {
        return false;
    }

    /**
     * Returns whether a request was started: false once the start of the room was reached. The
     * callback follows later, on the main thread, with the number of events.
     */
    public boolean backPaginate(ApiCallback<Integer> callback) {
        if (!mCanBackPaginate) {
            return false;
        }
        final HomeServer server = HomeServer.getInstance();
        server.request(callback, () -> {
            List<Event> events = server.messages(mRoom.token(), mRoom.getRoomId(), mBackToken, PAGINATION_LIMIT);
            if (events.isEmpty()) {
                mCanBackPaginate = false;
            } else {
                mBackToken = events.get(events.size() - 1).eventId;
            }
            return events;
        }, events -> {
            for (Event event : events) {
                for (EventTimelineListener listener : mListeners) {
                    listener.onEvent(event, Direction.BACKWARDS, mRoom.getState());
                }
            }
            return events.size();
        });
        return true;
    }

    void onLiveEvent(Event event, RoomState roomState) {
        for (EventTimelineListener listener : mListeners) {
            listener.onEvent(event, Direction.FORWARDS, roomState);
        }
    }
}
