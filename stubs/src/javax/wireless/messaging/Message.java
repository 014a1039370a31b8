/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, for running the
 * app under MicroEmulator, which has no messaging API. Only the members the app calls.
 */
package javax.wireless.messaging;

public interface Message {
   String getAddress();

   void setAddress(String addr);
}
