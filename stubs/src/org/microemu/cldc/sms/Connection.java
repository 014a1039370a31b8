/*
 * Stand-in for the phone's SMS radio behind JSR-120 (not part of the app). MicroEmulator 2.0.4 has
 * no sms: protocol; for Connector.open("sms://...") it loads the class org.microemu.cldc.sms.Connection
 * with Class.forName from its own class path, so this must be in a jar on the emulator's -cp.
 * open returns an SmsConnection (a javax.wireless.messaging.MessageConnection):
 * - server mode "sms://:PORT" receives the messages dropped as files into the inbox folder;
 * - client mode "sms://+NUMBER" sends; every sent message becomes a file in the outbox folder.
 * Folders: system properties sms.inbox and sms.outbox (defaults sms/inbox and sms/outbox under the
 * working directory). File formats: see SmsConnection.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

   public javax.microedition.io.Connection open(String name) throws IOException {
      return new SmsConnection(name);
   }
}
