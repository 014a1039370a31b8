package com.sp.app.forms.menu;

import static com.sp.app.Phone.msg;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import com.sp.app.Phone;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.forms.menu.SelectableMenu;

/**
 * The internal GPS (the JSR-179 stand-in playing a track) as MainMenu sees it: while fixes come
 * the status bar's GPS state and the user's GPS mode are 1 and no message shows; when the provider
 * goes temporarily unavailable (a "-" tick) they drop to 0 and "Searching for GPS..." shows; the
 * first fix after that brings 1 back and clears the message.
 */
public class GpsStateTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void mainMenuFollowsTheProviderState() throws Exception {
      Phone.Options o = Phone.options();
      // 0.5 s a tick: 1 s of fixes, then 2 s without
      o.track = "56.9496,24.1052\n56.9497,24.1053\n-\n-\n-\n-\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      final String searching = msg(141) + "...";
      for (int round = 0; round < 2; round++) {
         phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
               return gpsState() == 0 && phone.shows(searching);
            }
         }, 8000, "GPS state 0 and \"" + searching + "\" while the provider is unavailable");
         phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
               return gpsState() == 1 && !phone.shows(searching);
            }
         }, 8000, "GPS state 1 and no message after the next fix");
      }
   }

   /**
    * The status bar's GPS state when the user's GPS mode agrees with it, else -2.
    */
   private static int gpsState() {
      int bar = SelectableMenu.statusPanel.getRightState();
      return bar == BaseCanvas.app.getSelf().getStatus().getGpsMode() ? bar : -2;
   }
}
