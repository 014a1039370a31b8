/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Coordinates, for running the
 * app under MicroEmulator, which has no location API. Only the members the app calls.
 */
package javax.microedition.location;

public class Coordinates {
   private final double latitude;
   private final double longitude;
   private final float altitude;

   public Coordinates(double latitude, double longitude, float altitude) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.altitude = altitude;
   }

   public double getLatitude() { return latitude; }

   public double getLongitude() { return longitude; }

   public float getAltitude() { return altitude; }
}
