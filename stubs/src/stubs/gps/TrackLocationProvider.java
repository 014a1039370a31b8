/*
 * Stand-in for the phone's internal GPS behind JSR-179 (not part of the app): the provider that
 * javax.microedition.location.LocationProvider.getInstance returns under MicroEmulator.
 *
 * It plays the track file named by the system property gps.track (format: see Track), one fix an
 * interval: the listener's interval in seconds, or gps.interval milliseconds (default 1000) when the
 * app asks for the default (-1). The first fix comes at once. A "-" line in the track makes the state
 * TEMPORARILY_UNAVAILABLE for that tick; the next fix makes it AVAILABLE again. State changes go to
 * the listener's providerStateChanged. Without gps.track there is no GPS (getInstance gives null); an
 * unreadable track gives a LocationException.
 */
package stubs.gps;

import java.io.IOException;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class TrackLocationProvider extends LocationProvider implements Runnable {

   public static LocationProvider open() throws LocationException {
      try {
         Track track = Track.fromProperty();
         return track == null ? null : new TrackLocationProvider(track);
      } catch (IOException | RuntimeException e) {
         throw new LocationException(Track.TRACK_PROPERTY + ": " + e);
      }
   }

   private final Track track;
   private int state = AVAILABLE;
   private LocationListener listener;
   private int interval;
   private Thread player;
   private double[] last;

   private TrackLocationProvider(Track track) {
      this.track = track;
   }

   public synchronized int getState() {
      return state;
   }

   /** Nothing is pending in this provider, so there is nothing to abort. */
   public void reset() {
   }

   public synchronized void setLocationListener(LocationListener l, int interval, int timeout, int maxAge) {
      listener = l;
      this.interval = interval;
      if (player != null) player.interrupt();
      player = null;
      if (l != null) {
         player = new Thread(this, "gps-track");
         player.setDaemon(true);
         player.start();
      }
   }

   public void run() {
      Thread me = Thread.currentThread();
      try {
         while (true) {
            LocationListener l;
            int iv;
            synchronized (this) {
               if (player != me) return;
               l = listener;
               iv = interval;
            }
            double[] fix = track.next();
            int newState = fix == null ? TEMPORARILY_UNAVAILABLE : AVAILABLE;
            boolean changed;
            synchronized (this) {
               changed = newState != state;
               state = newState;
            }
            if (changed) l.providerStateChanged(this, newState);
            if (fix != null && iv != 0) l.locationUpdated(this, toLocation(fix, iv));
            Thread.sleep(iv > 0 ? iv * 1000L : Track.defaultInterval());
         }
      } catch (InterruptedException e) {
      }
   }

   private Location toLocation(double[] fix, int iv) {
      float speed = Float.NaN, course = Float.NaN;
      if (last != null) {
         double secs = (iv > 0 ? iv * 1000L : Track.defaultInterval()) / 1000.0;
         speed = (float) (Track.distance(last, fix) / secs);
         course = (float) Track.course(last, fix);
      }
      last = fix;
      return new TrackLocation(new QualifiedCoordinates(fix[0], fix[1], (float) fix[2], 10f, 20f),
            speed, course, System.currentTimeMillis());
   }

   /** A valid fix from the track. */
   static final class TrackLocation extends Location {
      private final QualifiedCoordinates coordinates;
      private final float speed;
      private final float course;
      private final long timestamp;

      TrackLocation(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
         this.coordinates = coordinates;
         this.speed = speed;
         this.course = course;
         this.timestamp = timestamp;
      }

      public boolean isValid() { return true; }

      public QualifiedCoordinates getQualifiedCoordinates() { return coordinates; }

      public float getSpeed() { return speed; }

      public float getCourse() { return course; }

      public long getTimestamp() { return timestamp; }
   }
}
