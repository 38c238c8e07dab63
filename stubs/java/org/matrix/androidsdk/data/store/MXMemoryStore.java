/*
 * Stand-in for the Matrix Android SDK's memory store: an IMXStore kept in memory. The homeserver's
 * initial sync fills it again after each start, so there is nothing to load or flush.
 */
package org.matrix.androidsdk.data.store;

import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MXMemoryStore implements IMXStore {
    private final String mMatrixId;
    private final Map<String, Room> mRooms = new LinkedHashMap<>();
    private final Map<String, RoomSummary> mSummaries = new LinkedHashMap<>();
    private final Map<String, LinkedHashMap<String, Event>> mEvents = new HashMap<>();
    private final Map<String, User> mUsers = new HashMap<>();

    public MXMemoryStore(String matrixId) {
        mMatrixId = matrixId;
    }

    @Override
    public void open() {
        // Nothing is kept on disk, so there is nothing to load.
    }

    @Override
    public boolean isCorrupted() {
        // Nothing is read back from disk, so nothing can be corrupted.
        return false;
    }

    @Override
    public void commit() {
        // Nothing is kept on disk, so there is nothing to flush.
    }

    @Override
    public synchronized Room getRoom(String roomId) {
        return mRooms.get(roomId);
    }

    @Override
    public synchronized Collection<Room> getRooms() {
        return new ArrayList<>(mRooms.values());
    }

    @Override
    public synchronized void storeRoom(Room room) {
        mRooms.put(room.getRoomId(), room);
        mSummaries.put(room.getRoomId(), new RoomSummary(room, mMatrixId));
    }

    @Override
    public synchronized void deleteRoom(String roomId) {
        mRooms.remove(roomId);
        mSummaries.remove(roomId);
        mEvents.remove(roomId);
    }

    @Override
    public synchronized Event getEvent(String eventId, String roomId) {
        Map<String, Event> events = mEvents.get(roomId);
        return events != null ? events.get(eventId) : null;
    }

    @Override
    public synchronized void storeLiveRoomEvent(Event event) {
        LinkedHashMap<String, Event> events = mEvents.get(event.roomId);
        if (events == null) {
            events = new LinkedHashMap<>();
            mEvents.put(event.roomId, events);
        }
        events.put(event.eventId, event);
    }

    @Override
    public synchronized void deleteEvent(Event event) {
        Map<String, Event> events = mEvents.get(event.roomId);
        if (events != null) {
            events.remove(event.eventId);
        }
    }

    @Override
    public synchronized Collection<Event> getUndeliverableEvents(String roomId) {
        Collection<Event> undeliverable = new ArrayList<>();
        Map<String, Event> events = mEvents.get(roomId);
        if (events != null) {
            for (Event event : events.values()) {
                if (event.isUndeliverable()) {
                    undeliverable.add(event);
                }
            }
        }
        return undeliverable;
    }

    @Override
    public synchronized Collection<RoomSummary> getSummaries() {
        return new ArrayList<>(mSummaries.values());
    }

    @Override
    public synchronized RoomSummary getSummary(String roomId) {
        return mSummaries.get(roomId);
    }

    @Override
    public synchronized User getUser(String userId) {
        return mUsers.get(userId);
    }

    @Override
    public synchronized void storeUser(User user) {
        mUsers.put(user.user_id, user);
    }
}
