/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package co.ixmelix.bigchat.bigchat;

public interface ChatRoomHandlerDelegate {
}
