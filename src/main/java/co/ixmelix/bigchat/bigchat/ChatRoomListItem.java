/*
 * Plain row record for a room: its name, which the list filter matches against, its unread count
 * and two room identifiers.
 */
package co.ixmelix.bigchat.bigchat;

public class ChatRoomListItem {
    public String name;
    public int unreadCount;
    public String roomid;
    public String room_gid;
}
