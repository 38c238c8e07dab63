/*
 * Stand-in for the Matrix Android SDK's IMXStore: what a session knows of its rooms, their events
 * and summaries, and of users. Implementations are thread-safe; storing an event replaces the
 * one with the same id, and storing a room gives it a new summary.
 */
package org.matrix.androidsdk.data.store;

import org.matrix.androidsdk.data.Room;
import org.matrix.androidsdk.data.RoomSummary;
import org.matrix.androidsdk.rest.model.Event;
import org.matrix.androidsdk.rest.model.User;

import java.util.Collection;

public interface IMXStore {
    void open();

    boolean isCorrupted();

    void commit();

    Room getRoom(String roomId);

    Collection<Room> getRooms();

    void storeRoom(Room room);

    void deleteRoom(String roomId);

    Event getEvent(String eventId, String roomId);

    void storeLiveRoomEvent(Event event);

    void deleteEvent(Event event);

    Collection<Event> getUndeliverableEvents(String roomId);

    Collection<RoomSummary> getSummaries();

    RoomSummary getSummary(String roomId);

    User getUser(String userId);

    void storeUser(User user);
}
