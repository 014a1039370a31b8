/*
 * Part of the SMS stand-in (see Connection): the messages an SmsConnection makes and receives.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

abstract class SmsMessage implements Message {
   private String address;

   SmsMessage(String address) {
      this.address = address;
   }

   public String getAddress() {
      return address;
   }

   /**
    * Any string or null is stored unchecked, whereas the JSR-120 setAddress throws
    * IllegalArgumentException for an invalid address.
    */
   public void setAddress(String addr) {
      address = addr;
   }

   static final class Text extends SmsMessage implements TextMessage {
      private String text;

      Text(String address, String text) {
         super(address);
         this.text = text;
      }

      public String getPayloadText() {
         return text;
      }

      public void setPayloadText(String data) {
         text = data;
      }
   }

   static final class Binary extends SmsMessage implements BinaryMessage {
      private byte[] data;

      Binary(String address, byte[] data) {
         super(address);
         this.data = data;
      }

      public byte[] getPayloadData() {
         return data;
      }

      public void setPayloadData(byte[] data) {
         this.data = data;
      }
   }
}
