package com.sp.app;

import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.msg;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

/**
 * Set my location by address, and the map: the address goes to the gis-broker, the phone
 * takes the point it answers as its location (reported to the backend) and the map opens on it;
 * the map's menu, zoom and pan keys change what it shows; its place list, empty, takes the keys.
 * The GPS stand-in gives no fix here, so the address is the only source of the position.
 */
public class AddressAndMapJobTest {
   @Rule
   public ErrorCollector errors = new ErrorCollector();
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void addressSetsMyLocationAndTheMapMoves() throws Exception {
      Phone.Options o = Phone.options();
      o.track = "-\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      phone.menu(10).waitReady("SettingsForm", 5000);   // Settings
      phone.menu(1).waitReady("AddressForm", 5000);     // My address
      assertTrue(phone.shows(msg(278)));                // "Enter the address where you are"

      // too short
      phone.key(LEFT).type("ab").keys(LEFT_SOFT, LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(45)));
      phone.key(FIRE).waitReady("AddressForm", 5000);

      // a street in Kaunas (the backend's place table: 54.8985, 23.9036)
      phone.keys(LEFT, LEFT).type("Laisves aleja 1 Kaunas").keys(LEFT_SOFT, LEFT_SOFT);
      phone.waitForForm("GisMapForm", 10000);   // (the GPS search keeps the busy indicator on)
      // The map takes no keys but 0 while its status box (the busy indicator) shows: 0 hides it.
      phone.keys('0', '5');                      // report now (else it goes with the next minute's report)
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return phone.backendRecords("U").get(0).contains(" fix=") && phone.backendRecords("U").get(0)
                  .matches(".* fix=[0-9]+%2454\\.8985%2423\\.9036%24.*");
         }
      }, 10000, "the backend to hold the address's point as this phone's position");

      // the map's soft menu lists its actions
      phone.keys('0', LEFT_SOFT);
      errors.checkThat("the map menu shows its first items, " + msg(254) + " and " + msg(155) + ": "
            + phone.screenText(), phone.shows(msg(254)) && phone.shows(msg(155)), is(true));
      phone.key(RIGHT_SOFT);

      // zoom in (key 1), then pan right: each time the map shown changes, and stays changed
      BufferedImage before = stableImage();
      phone.key('1');
      waitForMapChange(before, "zoom");
      BufferedImage zoomed = stableImage();
      assertTrue("the zoomed map differs", differs(before, zoomed));
      phone.screenshot("map-zoomed");
      phone.key(RIGHT);
      waitForMapChange(zoomed, "pan");
      assertTrue("the panned map differs", differs(zoomed, stableImage()));
      phone.screenshot("map-panned");

      // Clear, then Address (details) and key 8 (next) with nothing selected: the map still works
      phone.softMenu(9).softMenu(7).keys('8', LEFT_SOFT);
      assertTrue("the map menu opens: " + phone.screenText(), phone.shows(msg(254)));

      // the map's List, empty: the check key, Write message (an error) and Show on map do no harm
      phone.key(RIGHT_SOFT).softMenu(8).waitReady("PlaceListForm", 5000);
      phone.key(FIRE).softMenu(1).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(136)));
      phone.key(FIRE).waitReady("PlaceListForm", 5000).softMenu(0).waitReady("PlaceListForm", 5000);
   }

   /** The screen once two looks 300 ms apart agree (map images arrive in the background). */
   private BufferedImage stableImage() throws Exception {
      BufferedImage a = phone.displayImage();
      for (int i = 0; i < 20; i++) {
         Thread.sleep(300);
         BufferedImage b = phone.displayImage();
         if (!differs(a, b)) return b;
         a = b;
      }
      throw new AssertionError("the map does not settle");
   }

   private void waitForMapChange(final BufferedImage before, String what) throws Exception {
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return differs(before, phone.displayImage());
         }
      }, 8000, "the map to change after " + what);
   }

   /** Compares the map area: below the title band (clock) and above the soft keys. */
   private static boolean differs(BufferedImage a, BufferedImage b) {
      int changed = 0;
      for (int y = 25; y < a.getHeight() - 35; y++)
         for (int x = 0; x < a.getWidth(); x++)
            if (a.getRGB(x, y) != b.getRGB(x, y)) changed++;
      return changed > 200;
   }
}
