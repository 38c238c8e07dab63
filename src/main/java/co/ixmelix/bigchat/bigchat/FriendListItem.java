/*
 * Plain mutable record of one friend entry's identifiers, name, unread count and a tick flag that
 * starts false.
 */
package co.ixmelix.bigchat.bigchat;

public class FriendListItem {
    public String uid;
    public String name;
    public String roomid;
    public String room_gid;
    public int unreadCount;
    public boolean isTicked;
    public FriendListItem() {this.isTicked = false;}
}
