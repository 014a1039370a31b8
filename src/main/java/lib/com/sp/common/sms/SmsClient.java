package lib.com.sp.common.sms;

/**
 * Incoming SMS client for the given port. KidsLocator itself opens "sms://:port" and receives the
 * messages, so this keeps the port only and opens no second connection on it.
 */
public class SmsClient {

   private final String port;

   public SmsClient(String port) {
      this.port = port;
   }
}
