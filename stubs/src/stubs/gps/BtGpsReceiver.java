/*
 * Stand-in for a Bluetooth GPS receiver (not part of the app): a separate program that, on BlueCove's
 * emulated Bluetooth stack (net.sf.bluecove:bluecove-emu), registers an emulated device offering a
 * serial port service (btspp, UUID 0x1101, first RFCOMM channel = 1) and streams NMEA sentences
 * ($GPGGA then $GPRMC, once per gps.interval ms, default 1000) made from the track file named by
 * gps.track (format: see Track; a "-" line sends a void fix, RMC status V). Each client connection
 * plays the track from its start.
 *
 * This process also hosts the emulator's device registry (RMI on port 8090, BlueCove's default), so
 * start it BEFORE the MicroEmulator JVM, which must run with -Dbluecove.stack=emulator and the
 * bluecove and bluecove-emu jars on its -cp after MicroEmulator's jar (bluecove carries its own
 * javax.microedition.io.Connector). Run:
 *   java -Dgps.track=track.txt -cp kidslocator-standins.jar:bluecove-2.1.0.jar:bluecove-emu-2.1.0.jar stubs.gps.BtGpsReceiver
 * Defaults set here unless given with -D: bluecove.stack=emulator, bluecove.emu.rmiRegistry=true,
 * bluecove.deviceAddress=0000B7C05001.
 */
package stubs.gps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BtGpsReceiver {

   public static void main(String[] args) throws Exception {
      setIfAbsent("bluecove.stack", "emulator");
      setIfAbsent("bluecove.emu.rmiRegistry", "true");
      setIfAbsent("bluecove.deviceAddress", "0000B7C05001");
      String path = System.getProperty(Track.TRACK_PROPERTY);
      if (path == null) {
         System.err.println("usage: java -Dgps.track=FILE [-Dgps.interval=MS] ... stubs.gps.BtGpsReceiver");
         System.exit(2);
      }
      new Track(path); // fail early on a bad track
      LocalDevice local = LocalDevice.getLocalDevice();
      local.setDiscoverable(DiscoveryAgent.GIAC);
      StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
            "btspp://localhost:" + new UUID(0x1101) + ";name=GPS receiver;authenticate=false;encrypt=false");
      System.out.println("BT GPS receiver " + local.getBluetoothAddress() + " ("
            + local.getFriendlyName() + ") serving " + path + " on "
            + local.getRecord(notifier).getConnectionURL(0, false));
      while (true) {
         final StreamConnection c = notifier.acceptAndOpen();
         Thread t = new Thread(() -> stream(c, path), "nmea");
         t.setDaemon(true);
         t.start();
      }
   }

   private static void setIfAbsent(String key, String value) {
      if (System.getProperty(key) == null) System.setProperty(key, value);
   }

   /** Streams the track to one client until it disconnects. */
   static void stream(StreamConnection c, String path) {
      System.out.println("client connected");
      try (OutputStream out = c.openOutputStream()) {
         Track track = new Track(path);
         double[] prev = null;
         while (true) {
            double[] fix = track.next();
            for (String s : sentences(fix, prev, new Date())) {
               out.write((s + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
            if (fix != null) prev = fix;
            Thread.sleep(Track.defaultInterval());
         }
      } catch (IOException | InterruptedException e) {
         System.out.println("client gone: " + e);
      } finally {
         try {
            c.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * $GPGGA and $GPRMC for a fix {lat, lon, alt}, or void ones for null. Speed and course come from
    * the previous fix (null: 0).
    */
   static String[] sentences(double[] fix, double[] prev, Date when) {
      SimpleDateFormat time = new SimpleDateFormat("HHmmss'.00'", Locale.US);
      SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
      time.setTimeZone(TimeZone.getTimeZone("UTC"));
      date.setTimeZone(TimeZone.getTimeZone("UTC"));
      String t = time.format(when), d = date.format(when);
      if (fix == null) {
         return new String[] { nmea("GPGGA," + t + ",,,,,0,00,,,M,,M,,"), nmea("GPRMC," + t + ",V,,,,,,," + d + ",,,N") };
      }
      double knots = 0, course = 0;
      if (prev != null) {
         knots = Track.distance(prev, fix) / (Track.defaultInterval() / 1000.0) / 0.514444;
         course = Track.course(prev, fix);
      }
      String pos = angle(fix[0], 2, 'N', 'S') + "," + angle(fix[1], 3, 'E', 'W');
      return new String[] {
            nmea("GPGGA," + t + "," + pos + ",1,08,0.9," + String.format(Locale.US, "%.1f", fix[2]) + ",M,0.0,M,,"),
            nmea("GPRMC," + t + ",A," + pos + String.format(Locale.US, ",%05.1f,%05.1f,", knots, course) + d + ",,,A") };
   }

   /** 48.1173 -> "4807.0380,N" (ddmm.mmmm, dddmm.mmmm for longitudes). */
   private static String angle(double v, int degDigits, char pos, char neg) {
      double a = Math.abs(v);
      int deg = (int) a;
      double min = (a - deg) * 60;
      return String.format(Locale.US, "%0" + degDigits + "d%07.4f,%c", deg, min, v < 0 ? neg : pos);
   }

   private static String nmea(String body) {
      int sum = 0;
      for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
      return String.format("$%s*%02X", body, sum);
   }
}
