/*
 * Stand-in for the Matrix Android SDK's RoomMember: a user's membership in a room, taken from the
 * content of their m.room.member state event.
 */
package org.matrix.androidsdk.rest.model;

public class RoomMember {
    public final String membership;
    public final String displayname;
    public final String avatarUrl;
    private final String mUserId;

    public RoomMember(String userId, String membership, String displayname, String avatarUrl) {
        mUserId = userId;
        this.membership = membership;
        this.displayname = displayname;
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return mUserId;
    }
}
