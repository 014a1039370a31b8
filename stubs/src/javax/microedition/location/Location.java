/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Location, for running the app
 * under MicroEmulator, which has no location API. Only the members the app calls; the stand-in
 * provider (stubs.gps.TrackLocationProvider) hands out a subclass that fills them in.
 */
package javax.microedition.location;

public class Location {
   protected Location() {
   }

   public boolean isValid() { return false; }

   public QualifiedCoordinates getQualifiedCoordinates() { return null; }

   public float getSpeed() { return Float.NaN; }

   public float getCourse() { return Float.NaN; }

   public long getTimestamp() { return 0; }
}
