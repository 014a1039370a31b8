package lib.com.sp.common.bt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.location.LocationService;
import lib.com.sp.common.location.StartPoint;
import com.sp.app.forms.menu.MainMenu;

/**
 * A Bluetooth GPS receiver: reads the NMEA sentences of its serial port (btspp://) and hands
 * every $GPRMC position to the listener as a GeoFix ($GPGGA adds the altitude). Provider states
 * use the JSR-179 values: 1 available (valid fixes), 2 temporarily unavailable (connected, no
 * fix yet), 3 out of service (the connection is lost).
 */
public final class BluetoothLocationService extends LocationService implements Runnable {

   public static final int AVAILABLE = 1;
   public static final int TEMPORARILY_UNAVAILABLE = 2;
   public static final int OUT_OF_SERVICE = 3;

   private final String url;
   private StreamConnection connection = null;
   private InputStream input = null;
   private volatile MainMenu listener = null;
   private volatile boolean running = false;
   private volatile int state = OUT_OF_SERVICE;
   private float altitude = Float.NaN;

   /**
    * Connects to the receiver at the start point's Bluetooth address, serial port channel 1.
    */
   public static LocationService open(StartPoint start) throws Exception {
      BluetoothLocationService service = new BluetoothLocationService("btspp://" + start.getAddress()
            + ":1;authenticate=false;encrypt=false;master=false");
      service.connect();
      return service;
   }

   /**
    * Does not connect; open() does.
    */
   BluetoothLocationService(String url) {
      this.url = url;
   }

   private void connect() throws IOException {
      connection = (StreamConnection) Connector.open(url, Connector.READ);
      input = connection.openInputStream();
      setState(TEMPORARILY_UNAVAILABLE);
   }

   private void disconnect() {
      try {
         if (input != null) {
            input.close();
         }
         if (connection != null) {
            connection.close();
         }
      } catch (IOException ex) {
      }
      input = null;
      connection = null;
   }

   public void close() {
      listener = null;
      running = false;
      disconnect();
   }

   public int getState() {
      return state;
   }

   /**
    * Fixes go to the listener as the receiver sends them (about once a second); interval,
    * timeout and maxAge are not used. A null listener stops the updates.
    */
   public void requestUpdates(MainMenu listener, int interval, int timeout, int maxAge) {
      this.listener = listener;
      if (listener != null && !running) {
         running = true;
         new Thread(this).start();
      }
   }

   /**
    * Reconnects to the receiver.
    */
   public void reset() throws IOException {
      disconnect();
      connect();
   }

   public void run() {
      while (running) {
         try {
            GeoFix fix = parse(readLine());
            MainMenu l = listener;
            if (fix != null && l != null) {
               l.onLocationChanged(this, fix);
            }
         } catch (Exception ex) {
            // Lost connection: wait for reset() to reconnect.
            setState(OUT_OF_SERVICE);
            try {
               Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
         }
      }
   }

   private String readLine() throws IOException {
      InputStream in = input;
      if (in == null) {
         throw new IOException("not connected");
      }
      StringBuffer sb = new StringBuffer();
      int c;
      while ((c = in.read()) != '\n') {
         if (c == -1) {
            throw new IOException("end of stream");
         }
         if (c != '\r') {
            sb.append((char) c);
         }
      }
      return sb.toString();
   }

   private void setState(int s) {
      if (s != state) {
         state = s;
         MainMenu l = listener;
         if (l != null) {
            l.onProviderStateChanged(this, s);
         }
      }
   }

   /**
    * Parses one NMEA sentence, e.g.
    * "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A". An RMC sentence with
    * status A gives a fix (latitude 48.1173, longitude 11.5167, speed in m/s, course as
    * bearing, UTC time) and makes the state available; status V makes it temporarily
    * unavailable. A GGA sentence only keeps its altitude for the next fixes. Other sentences, bad
    * checksums and unreadable fields give null.
    */
   GeoFix parse(String sentence) {
      try {
         int star = sentence.indexOf('*');
         if (!sentence.startsWith("$")) {
            return null;
         }
         if (star > 0) {
            int sum = 0;
            for (int i = 1; i < star; i++) {
               sum ^= sentence.charAt(i);
            }
            if (sum != Integer.parseInt(sentence.substring(star + 1, star + 3), 16)) {
               return null;
            }
            sentence = sentence.substring(0, star);
         }
         String[] f = fields(sentence);
         if (f[0].endsWith("GGA") && f.length > 9) {
            if (f[9].length() > 0) {
               altitude = Float.parseFloat(f[9]);
            }
            return null;
         }
         if (!f[0].endsWith("RMC") || f.length < 10) {
            return null;
         }
         if (!"A".equals(f[2])) {
            setState(TEMPORARILY_UNAVAILABLE);
            return null;
         }
         double lat = degrees(f[3], f[4].equals("S"));
         double lon = degrees(f[5], f[6].equals("W"));
         GeoFix fix = new GeoFix(lat, lon, altitude, Float.NaN, Float.NaN);
         if (f[7].length() > 0) {
            // knots to m/s
            fix.setSpeed(Float.parseFloat(f[7]) * 0.514444f);
         }
         fix.setBearing(f[8].length() > 0 ? Float.parseFloat(f[8]) : Float.NaN);
         fix.setTime(toTime(f[1], f[9]));
         setState(AVAILABLE);
         return fix;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * "4807.038" (ddmm.mmm) gives 48.1173; the south and west halves are negative.
    */
   private static double degrees(String value, boolean negative) {
      double v = Double.parseDouble(value);
      int deg = (int) (v / 100);
      double result = deg + (v - deg * 100) / 60.0;
      return negative ? -result : result;
   }

   /**
    * UTC time "hhmmss(.sss)" on date "ddmmyy" in milliseconds; without a date, today's.
    */
   private static long toTime(String time, String date) {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      if (date.length() == 6) {
         c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(0, 2)));
         c.set(Calendar.MONTH, Integer.parseInt(date.substring(2, 4)) - 1);
         c.set(Calendar.YEAR, 2000 + Integer.parseInt(date.substring(4, 6)));
      }
      if (time.length() >= 6) {
         c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
         c.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
         c.set(Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));
      }
      c.set(Calendar.MILLISECOND, 0);
      return c.getTime().getTime();
   }

   /**
    * Splits at commas, keeping empty fields: "a,,b" gives {"a", "", "b"}.
    */
   private static String[] fields(String s) {
      int n = 1;
      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) == ',') {
            n++;
         }
      }
      String[] f = new String[n];
      int start = 0;
      for (int i = 0; i < n; i++) {
         int end = s.indexOf(',', start);
         if (end < 0) {
            end = s.length();
         }
         f[i] = s.substring(start, end);
         start = end + 1;
      }
      return f;
   }
}
