/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.BinaryMessage, for
 * running the app under MicroEmulator, which has no messaging API. Only the members the app calls.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
   byte[] getPayloadData();
}
