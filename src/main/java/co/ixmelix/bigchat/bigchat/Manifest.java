/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package co.ixmelix.bigchat.bigchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "co.ixmelix.bigchat.bigchat.permission.C2D_MESSAGE";
    }
}
