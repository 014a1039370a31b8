/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationException, for running
 * the app under MicroEmulator, which has no location API.
 */
package javax.microedition.location;

public class LocationException extends Exception {
   public LocationException() {
   }

   public LocationException(String s) {
      super(s);
   }
}
