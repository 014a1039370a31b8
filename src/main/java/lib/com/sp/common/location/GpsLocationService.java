/*
 * Wraps a JSR-179 LocationProvider as a LocationService and forwards its events to a MainMenu
 * listener on a separate worker thread. create() picks a provider by trying one primary Criteria,
 * then two looser fallbacks. requestUpdates() registers an anonymous LocationListener that only
 * pushes state changes and Location objects onto the shared EventQueue, and run() takes them off
 * that queue on the worker. The worker updates the cached state, converts locations to GeoFix
 * objects and calls the listener. close() clears the listener and unregisters from the provider so
 * the worker loop can end.
 */
package lib.com.sp.common.location;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import lib.com.sp.common.EventQueue;
import lib.com.sp.common.utils.PhoneUtils;
import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;

/**
 *
 * Provides access to the device's internal GPS through the JSR-179 location API.
 *
 */
public final class GpsLocationService extends LocationService implements Runnable {

    /**
     * Holds one Criteria, tried first. It disallows cost and requires speed/course, altitude and
     * address info.
     */
    private static Criteria[] primaryCriteria = null;
    /**
     * Holds two looser Criteria, tried in order only if no provider matches the primary one. Both
     * allow cost; the second also drops the vertical accuracy and address requirements.
     */
    private static Criteria[] fallbackCriteria = null;
    /**
     * Keeps whichever Criteria create() tried last, which is the one the returned provider
     * matched.
     */
    private static Criteria currentCriteria = null;

    // Initialize the primary criteria
    static {
        primaryCriteria = new Criteria[1];
        Criteria c = new Criteria();
        c.setHorizontalAccuracy(500);
        c.setVerticalAccuracy(500);
        c.setPreferredResponseTime(0);
        c.setPreferredPowerConsumption(3);
        c.setCostAllowed(false);
        c.setSpeedAndCourseRequired(true);
        c.setAltitudeRequired(true);
        c.setAddressInfoRequired(true);
        primaryCriteria[0] = c;
    }

    // Initialize the fallback criteria
    static {
        fallbackCriteria = new Criteria[2];
        Criteria c1 = new Criteria();
        c1.setHorizontalAccuracy(500);
        c1.setVerticalAccuracy(500);
        c1.setPreferredResponseTime(0);
        c1.setPreferredPowerConsumption(0);
        c1.setCostAllowed(true);
        c1.setSpeedAndCourseRequired(true);
        c1.setAltitudeRequired(true);
        c1.setAddressInfoRequired(true);
        fallbackCriteria[0] = c1;

        Criteria c2 = new Criteria();
        c2.setHorizontalAccuracy(500);
        c2.setVerticalAccuracy(0);
        c2.setPreferredResponseTime(0);
        c2.setPreferredPowerConsumption(0);
        c2.setCostAllowed(true);
        c2.setSpeedAndCourseRequired(true);
        c2.setAltitudeRequired(true);
        c2.setAddressInfoRequired(false);
        fallbackCriteria[1] = c2;
    }


    public static LocationService create() {

        try {

            // Loop through the primary criteria and attempt to obtain
            // a connection to a local GPS.
            for (int i = 0; i < primaryCriteria.length; i++) {

                if (AppSettings.debugEnabled) {
                    AppSettings.alertForm.log("GPS.autoSearch(1)->" + i + " : " + PhoneUtils.debugInfo(true));
                }

                currentCriteria = primaryCriteria[i];
                // getInstance returns null when no provider meets the criteria, so the loop moves
                // on to the next Criteria. A LocationException ends the whole search.
                LocationProvider provider = LocationProvider.getInstance(currentCriteria);
                if (provider != null) {
                    return new GpsLocationService(provider);
                }
            }

            for (int i = 0; i < fallbackCriteria.length; i++) {

                if (AppSettings.debugEnabled) {
                    AppSettings.alertForm.log("GPS.autoSearch(2)->" + i + " : " + PhoneUtils.debugInfo(true));
                }

                currentCriteria = fallbackCriteria[i];
                LocationProvider provider = LocationProvider.getInstance(currentCriteria);
                if (provider != null) {
                    return new GpsLocationService(provider);
                }
            }
        } catch (LocationException ex) {
        }

        // Reached when no Criteria matched or a LocationException was thrown, so callers must
        // handle a null service.
        return null;
    }

    private final LocationProvider provider;
    /**
     * Shared between the provider's callback thread, which puts events on it, and the worker,
     * which takes them off.
     */
    private final EventQueue queue = new EventQueue();
    private MainMenu listener;
    private final Thread worker = new Thread(this);
    private boolean searching = false;
    /**
     * Holds the cached state reported by getState(). It starts as TEMPORARILY_UNAVAILABLE until
     * the worker sees a valid fix or a state event.
     */
    private int state = LocationProvider.TEMPORARILY_UNAVAILABLE;
    private int interval;
    private int timeout;
    private int maxAge;

    private GpsLocationService(LocationProvider p) {
        provider = p;
    }


    public int getState() {

        provider.getState();
        // Reports the cached state set by the worker, not the value the provider returns here.
        return toStatusCode(state);
    }

    public void requestUpdates(final MainMenu listener,
            int interval, int timeout, int maxAge) {
        if (AppSettings.debugEnabled) {
            AppSettings.alertForm.log("GPS.setLocationListener()->"
                    + interval + "," + timeout + "," + maxAge);
        }

        try {

            this.listener = listener;
            this.interval = interval;
            this.timeout = timeout;
            this.maxAge = maxAge;

            // The worker's delayed-reset logic runs only while searching is true. It is set here
            // if the provider is already available, and later by every location callback.
            if (provider.getState() == LocationProvider.AVAILABLE) {
                searching = true;
            }

            if (worker.isAlive()) {
                worker.interrupt();
            }

            // A null listener only unregisters from the provider and leaves the worker unstarted.
            if (listener == null) {
                provider.setLocationListener(null, interval, timeout, maxAge);
                return;
            }

            // The cached state goes back to unavailable until the first valid fix arrives for the
            // new registration.
            state = LocationProvider.TEMPORARILY_UNAVAILABLE;

            provider.setLocationListener(new LocationListener() {

                public void providerStateChanged(LocationProvider provider, int newState) {
                    // AVAILABLE is not queued; the worker instead infers availability from the
                    // first valid Location it receives.
                    if (newState != LocationProvider.AVAILABLE) {
                        Integer event = new Integer(newState);
                        getQueue(GpsLocationService.this).put(event);
                    }
                }

                public void locationUpdated(LocationProvider provider,
                        Location location) {

                    setSearching(GpsLocationService.this, true);
                    getQueue(GpsLocationService.this).put(location);
                }
            }, interval, timeout, maxAge);

            // The worker is only started after the provider listener is registered, so run() sees
            // a non-null listener and enters its loop.
            worker.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (AppSettings.debugEnabled) {
                AppSettings.alertForm.log("GPS() Error->" + ex.toString());
            }
        }
    }

    public void reset() {
        // Re-registering after reset() uses the interval, timeout and maxAge stored by the last
        // requestUpdates() call, so those values stay in force.
        provider.reset();
        if (listener != null) {
            // re-register the provider
            provider.setLocationListener(new LocationListener() {

                public void providerStateChanged(LocationProvider provider, int newState) {
                    if (newState != LocationProvider.AVAILABLE) {
                        Integer event = new Integer(newState);
                        getQueue(GpsLocationService.this).put(event);
                    }
                }

                public void locationUpdated(LocationProvider provider,
                        Location location) {

                        setSearching(GpsLocationService.this, true);
                        getQueue(GpsLocationService.this).put(location);
                }
            }, interval, timeout, maxAge);
        }
    }

    public void close() {
        if (AppSettings.debugEnabled) {
            AppSettings.alertForm.log("GPS.close()->");
        }
        // Unregister from the provider; with no listener the worker leaves its loop.
        listener = null;
        provider.setLocationListener(null, -1, -1, -1);
        worker.interrupt();
    }

    /**
     * The worker takes Integer state events and Location objects off the queue. Exceptions,
     * including interruption, are printed and the loop continues until close() drops the listener.
     */
    public void run() {
        Object object;

        while (listener != null) {
            try {
                object = queue.take();

                if (object instanceof Integer) {
                    // Integer events carry provider states that are not AVAILABLE, queued by
                    // providerStateChanged.
                    int newState = ((Integer) object).intValue();

                    setState(newState);

                    // While searching, a TEMPORARILY_UNAVAILABLE event waits interval seconds
                    // before checking again (interval 5 waits 5000 ms; the default, -1, waits one
                    // second). It resets only if the provider is still unavailable.
                    if (searching) {
                        if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                            Thread.sleep((interval > 0 ? interval : 1) * 1000);
                            if (provider.getState() == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                                reset();
                            }
                        }
                    }

                } else {

                    Location location = (Location) object;

                    if (location != null) {

                        // A valid location marks the provider AVAILABLE only on the first such
                        // fix, so listeners get one state change rather than one for each update.
                        if (state != LocationProvider.AVAILABLE && location.isValid()) {
                            setState(LocationProvider.AVAILABLE);
                        }
                    }

                    // Invalid and null locations are still passed on; dispatchLocation decides
                    // what the listener sees.
                    dispatchLocation(location);
                }
            } catch (Exception ex) {
                // Catching here keeps the worker alive after errors, including an interrupt during
                // the sleep above.
                ex.printStackTrace();
            }
        }
    }

    private void setState(int s) {
        if (AppSettings.debugEnabled) {
            AppSettings.alertForm.log("GPS.raiseStateChangeEvent()->" + s);
        }
        state = s;
        if (listener != null) {
            try {
                // The listener receives the state through toStatusCode, so values other than the
                // three known states arrive as -1. Errors thrown by the listener are swallowed so
                // the worker keeps running.
                listener.onProviderStateChanged(null, toStatusCode(s));
            } catch (Throwable t) {
            }
        }
    }

    private void dispatchLocation(Location location) {
        if (listener != null && location != null) {
            // toFix may return null when the location has no qualified coordinates, so the
            // listener can receive a null fix here too.
            GeoFix fix = toFix(location);
            try {
                listener.onLocationChanged(null, fix);
            } catch (Throwable ex) {
                ex.printStackTrace();
                if (AppSettings.debugEnabled) {
                    AppSettings.alertForm.log("GPS.raiseLocationEvent()->"
                            + ex.getMessage());
                }
            }
        } else if (listener != null && location == null) {
            // This call is outside any try, so an exception from the listener goes to run()'s
            // catch instead.
            listener.onLocationChanged(null, null);
        }
    }

    /**
     * Returns null for a null location or one without qualified coordinates. Otherwise it copies
     * latitude, longitude, altitude, both accuracies, speed, course as bearing, and timestamp.
     */
    private static GeoFix toFix(Location location) {
        if (location != null) {
            QualifiedCoordinates qc = location.getQualifiedCoordinates();
            if (qc != null) {
                double lat = qc.getLatitude();
                double lon = qc.getLongitude();
                float alt = qc.getAltitude();
                float acc = qc.getHorizontalAccuracy();
                float vacc = qc.getVerticalAccuracy();
                GeoFix fix = new GeoFix(lat, lon, alt, acc, vacc);
                fix.setSpeed(location.getSpeed());
                fix.setBearing(location.getCourse());
                fix.setTime(location.getTimestamp());
                return fix;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Passes AVAILABLE, OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE through unchanged and maps any
     * other value to -1. For example, an unknown state 99 returns -1.
     */
    private static int toStatusCode(int state) {
        int id = -1;

        switch (state) {
            case LocationProvider.AVAILABLE:
                id = LocationProvider.AVAILABLE;
                break;
            case LocationProvider.OUT_OF_SERVICE:
                id = LocationProvider.OUT_OF_SERVICE;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                id = LocationProvider.TEMPORARILY_UNAVAILABLE;
                break;
            default:
                break;
        }

        return id;
    }

    /**
     * Static accessor the anonymous provider listeners use to reach the enclosing instance's
     * queue.
     */
    static EventQueue getQueue(GpsLocationService gpsLocationService) {
        return gpsLocationService.queue;
    }

    /**
     * Sets the searching flag on the given instance and returns the value it set.
     */
    static boolean setSearching(GpsLocationService gpsLocationService, boolean b) {
        gpsLocationService.searching = b;
        return b;
    }
}
