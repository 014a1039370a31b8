/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationListener, for running
 * the app under MicroEmulator, which has no location API.
 */
package javax.microedition.location;

public interface LocationListener {
   void locationUpdated(LocationProvider provider, Location location);

   void providerStateChanged(LocationProvider provider, int newState);
}
