/*
 * Stand-in for the Matrix Android SDK's User: a user's id, profile and presence.
 */
package org.matrix.androidsdk.rest.model;

public class User {
    public String user_id;
    public String displayname;
    /**
     * Milliseconds since the user was last active; null when the homeserver knows no such user.
     */
    public Long lastActiveAgo;
    private String avatar_url;

    public String getAvatarUrl() {
        return avatar_url;
    }

    public void setAvatarUrl(String avatarUrl) {
        avatar_url = avatarUrl;
    }
}
