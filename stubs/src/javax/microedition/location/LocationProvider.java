/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider, for running
 * the app under MicroEmulator, which has no location API. Only the members the app calls.
 * getInstance returns the stand-in GPS (stubs.gps.TrackLocationProvider), which plays the fixes of
 * the track file named by the system property gps.track; without that property there is no GPS
 * and getInstance returns null.
 */
package javax.microedition.location;

public abstract class LocationProvider {
   public static final int AVAILABLE = 1;
   public static final int TEMPORARILY_UNAVAILABLE = 2;
   public static final int OUT_OF_SERVICE = 3;

   protected LocationProvider() {
   }

   public static LocationProvider getInstance(Criteria criteria) throws LocationException {
      return stubs.gps.TrackLocationProvider.open();
   }

   public abstract int getState();

   public abstract void reset();

   public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);
}
