package lib.com.sp.common.location;

import java.io.IOException;

import lib.com.sp.common.bt.BluetoothLocationService;
import com.sp.app.forms.menu.MainMenu;

/**
 *
 * Utility class for providing common access to device GPS
 * authorities.
 *
 */
public abstract class LocationService {

    /**
     * Holds the most recently opened service, and each open() replaces it.
     */
    private static LocationService instance;

    protected LocationService() {
    }

    /**
     *
     * Instantiate a GPS connection. If the internal location API is not
     * to be used or is unavailable, a Bluetooth GPS connection is opened
     * instead.
     *
     */
    public static LocationService open(StartPoint start) throws Exception {

        // get local GPS, if any
        try {
            // When create() returns null, open() returns null and Bluetooth is not tried.
            if (start.isInternal() && isLocationApiAvailable()) {
                instance = GpsLocationService.create();
            } else {
                instance = BluetoothLocationService.open(start);
            }
                    
        } catch (Exception ex) {
            // A failure on either path is rethrown as one generic Exception, and the cause is not
            // kept.
            throw new Exception("No local LBS available and Bluetooth out of commission.");
        }

        return instance;
    }

    /** Close any open connection to the GPS. */
    public abstract void close();

    /** Get the state of the current location provider. */
    public abstract int getState();

    /** Make a request for location updates. */
    public abstract void requestUpdates(MainMenu listener, int interval, int timeout, int maxAge);

    /** Attempt to reset the current location provider. */
    public abstract void reset() throws IOException;

    /**
     * True when the JSR-179 provider class can be loaded by name.
     */
    public static boolean isLocationApiAvailable() {
        try {
            // Checks for JSR-179
            Class.forName("javax.microedition.location.LocationProvider");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isBluetoothAvailable() {
        try {
            // Checks for JSR-82 bluetooth / GPS
            Class.forName("javax.bluetooth.LocalDevice");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns null when JSR-82 is absent, when the scanner class cannot be loaded or instantiated,
     * or when scan throws; a scan exception is printed.
     */
    public static String[][] scanBluetoothLocations() throws IOException, SecurityException {
        if (!isBluetoothAvailable()) {
            return null;
        }

        try {

            // Search for a bluetooth GPS device
            lib.com.sp.common.bt.BluetoothDeviceScanner scanner = (lib.com.sp.common.bt.BluetoothDeviceScanner) Class.forName("lib.com.sp.common.bt.BluetoothDeviceScanner").newInstance();

            try {
                return scanner.scan();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            return null;
        }


        return null;
    }
}
