/*
 * Feeds NMEA sentences to BluetoothLocationService.parse and checks the GeoFix it returns and the
 * state it reports afterwards. An RMC sentence gives a fix; a GGA sentence gives null, but its
 * altitude shows up in the next RMC fix. A void status or a changed checksum gives null.
 */
package lib.com.sp.common.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lib.com.sp.common.location.GeoFix;

/**
 * NMEA from a Bluetooth GPS: $GPRMC gives the fix, $GPGGA its altitude; void or corrupt
 * sentences give none.
 */
public class BluetoothLocationServiceTest {

   private final BluetoothLocationService gps = new BluetoothLocationService("btspp://000000000000:1");

   @Test
   public void rmcBecomesFix() {
      GeoFix fix = gps.parse("$GPRMC,081836,A,5656.7923,N,02406.2910,E,010.0,054.7,181226,,*15");
      assertTrue(fix.isValid());
      // Latitude 5656.7923 is degrees and minutes: 56 + 56.7923 / 60 = 56.946538333, and longitude
      // 02406.2910 gives 24 + 6.291 / 60 = 24.10485.
      assertEquals(56.946538333, fix.getLatitude(), 1e-8);
      assertEquals(24.10485, fix.getLongitude(), 1e-8);
      // The speed field is in knots and is expected back in metres per second.
      assertEquals(10.0 * 0.514444, fix.getSpeed(), 1e-4);
      assertEquals(54.7, fix.getBearing(), 1e-4);
      assertEquals(1797581916000L, fix.getTime());
      assertEquals(BluetoothLocationService.AVAILABLE, gps.getState());
   }

   @Test
   public void ggaGivesAltitudeAndSouthWestIsNegative() {
      assertNull(gps.parse("$GPGGA,081836,5656.7923,N,02406.2910,E,1,08,0.9,12.5,M,22.0,M,,*74"));
      GeoFix fix = gps.parse("$GPRMC,081836,A,3351.0000,S,01825.2000,W,000.0,,181226,,*3E");
      // The S and W hemispheres negate the value: 3351.0000 gives -(33 + 51 / 60) = -33.85.
      assertEquals(-33.85, fix.getLatitude(), 1e-9);
      assertEquals(-18.42, fix.getLongitude(), 1e-9);
      // This altitude comes from the GGA parsed earlier in this same test, so the GGA must be fed
      // before this RMC.
      assertEquals(12.5, fix.getAltitude(), 1e-6);
   }

   @Test
   public void voidOrCorruptSentencesGiveNoFix() {
      assertNull(gps.parse("$GPRMC,081837,V,,,,,,,181226,,*3A"));
      assertEquals(BluetoothLocationService.TEMPORARILY_UNAVAILABLE, gps.getState());
      assertNull(gps.parse("$GPRMC,081836,A,5656.7923,N,02406.2910,E,010.0,054.7,181226,,*16"));
   }
}
