package com.sp.app;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Report my location: the GPS stand-in's track (Jurmala) reaches the backend as this
 * phone's position, in the background and when "report now" (key 5 on the map) is pressed.
 */
public class ReportLocationJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void backendReceivesTheGpsFix() throws Exception {
      Phone.Options o = Phone.options();
      o.track = "56.9680,23.7704\n56.9681,23.7710\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      phone.menu(5).waitReady("GisMapForm", 5000);   // My location, on the map
      phone.key('5');                                // report now
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return phone.backendRecords("U").get(0).contains("fix=") && fixOf().startsWith("56.968");
         }
      }, 10000, "the backend to hold the track's position");
      assertThat(fixOf(), containsString("%2423.77"));
   }

   /** The reported fix of the user record, from its latitude on ("<lat>%24<lng>%24..."). */
   private String fixOf() throws Exception {
      String u = phone.backendRecords("U").get(0);
      String fix = u.substring(u.indexOf(" fix=") + 5);
      int sep = fix.indexOf("%24");
      return sep < 0 ? fix : fix.substring(sep + 3);
   }
}
