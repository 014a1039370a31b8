/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageListener, for
 * running the app under MicroEmulator, which has no messaging API.
 */
package javax.wireless.messaging;

public interface MessageListener {
   void notifyIncomingMessage(MessageConnection conn);
}
