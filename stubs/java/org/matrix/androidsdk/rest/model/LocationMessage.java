/*
 * Stand-in for the Matrix Android SDK's LocationMessage: an m.location message.
 */
package org.matrix.androidsdk.rest.model;

public class LocationMessage extends Message {
    public LocationMessage() {
        msgtype = "m.location";
    }
}
