package lib.com.sp.common.sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Sends text messages over JSR-120. Each send runs on its own thread, through the connection given
 * to the constructor or, when that is null, through a client connection opened for the address and
 * closed afterwards. The listener then gets onEvent(50, sent message) on success (the text set with
 * setSentMessage, null if none) or onEvent(51, error text) on failure.
 */
public class SmsSender {

   private final MessageConnection connection;
   private String sentMessage = null;

   public SmsSender() {
      this(null);
   }

   public SmsSender(MessageConnection connection) {
      this.connection = connection;
   }

   public void setSentMessage(String message) {
      sentMessage = message;
   }

   /**
    * @param address phone number, e.g. "+4912345"
    */
   public void send(final String address, final String text, final FormContainer listener) {
      new Thread() {
         public void run() {
            deliver(address, text, listener);
         }
      }.start();
   }

   private void deliver(String address, String text, FormContainer listener) {
      String url = "sms://" + address;
      MessageConnection conn = connection;
      try {
         if (conn == null) {
            conn = (MessageConnection) Connector.open(url);
         }
         try {
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE, url);
            msg.setPayloadText(text);
            conn.send(msg);
         } finally {
            if (conn != connection) {
               conn.close();
            }
         }
      } catch (Exception e) {
         listener.onEvent(51, e.toString());
         return;
      }
      listener.onEvent(50, sentMessage);
   }
}
