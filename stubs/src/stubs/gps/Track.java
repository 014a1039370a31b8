/*
 * Part of the stand-in GPS devices (not part of the app): reads the track file shared by the JSR-179
 * stand-in (TrackLocationProvider) and the Bluetooth GPS receiver (BtGpsReceiver).
 *
 * Track file: one fix a line, "lat,lon" or "lat,lon,alt" (decimal degrees, metres). Empty lines and
 * lines starting with '#' are skipped. A line "-" is a tick without a fix (the GPS loses the signal
 * for one interval). Playback loops back to the first line after the last.
 */
package stubs.gps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Track {
   /** System property naming the track file. */
   public static final String TRACK_PROPERTY = "gps.track";
   /** System property: milliseconds between fixes (default 1000). */
   public static final String INTERVAL_PROPERTY = "gps.interval";

   private final List<double[]> fixes = new ArrayList<>();
   private int next;

   public Track(String path) throws IOException {
      for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
         line = line.trim();
         if (line.isEmpty() || line.startsWith("#")) continue;
         if (line.equals("-")) { fixes.add(null); continue; }
         String[] p = line.split(",");
         double alt = p.length > 2 ? Double.parseDouble(p[2].trim()) : 0;
         fixes.add(new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()), alt });
      }
      if (fixes.isEmpty()) throw new IOException("no fixes in " + path);
   }

   /** The track named by gps.track, or null when the property is not set. */
   public static Track fromProperty() throws IOException {
      String path = System.getProperty(TRACK_PROPERTY);
      return path == null ? null : new Track(path);
   }

   public static long defaultInterval() {
      return Long.getLong(INTERVAL_PROPERTY, 1000L);
   }

   /** Next fix {lat, lon, alt}, or null for a tick without a fix. */
   public synchronized double[] next() {
      double[] f = fixes.get(next);
      next = (next + 1) % fixes.size();
      return f;
   }

   /** Metres between two fixes. */
   public static double distance(double[] a, double[] b) {
      double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
      double dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
      double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
      return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
   }

   /** Course in degrees (0 = north, clockwise) from a to b. */
   public static double course(double[] a, double[] b) {
      double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dlo = Math.toRadians(b[1] - a[1]);
      double y = Math.sin(dlo) * Math.cos(la2);
      double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dlo);
      return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
   }
}
