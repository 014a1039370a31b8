package com.sp.app;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Places: save a place (geo-tag) at my GPS position with its address; the places list;
 * open, share with a friend, delete; a photo tag taken with the camera stand-in. The backend
 * knows this phone (Anna) and her friend Peter.
 */
public class PlacesJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void saveListShareDeleteAndPhotoTag() throws Exception {
      Phone.Options o = Phone.options();
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter\n"
            + "F uid=1001 fid=1002 name=Peter\n"
            + "F uid=1002 fid=1001 name=Anna\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      // save a place at my position
      phone.menu(7).waitReady("BookmarkEditForm", 5000);
      phone.waitForText("Riga, Latvia", 5000);                     // its address, from the gis-broker
      // a name shorter than 3 characters is refused
      phone.key(DOWN);   // (the keys go to the name only after a move down, though it shows the cursor)
      for (int i = 0; i < 20; i++) phone.key(LEFT);
      phone.type("ab").key(LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(45)));
      phone.key(FIRE).waitReady("BookmarkEditForm", 5000);
      phone.keys(LEFT, LEFT).type("Home").key(LEFT_SOFT);
      phone.waitForText(msg(187), 5000);
      phone.waitBackend("M id=1 sender=1001 to=NaN .*%24Home%24.*Riga%25252C%252520Latvia.*");
      phone.back("MainMenu");

      // a photo tag: the camera (stand-in), capture, save; it is stored as my own place. This phone
      // lists no snapshot encodings (a JSR-135 system property), so the app's own sizes are used.
      System.clearProperty("video.snapshot.encodings");
      phone.menu(8).waitReady("CameraForm", 5000);
      assertTrue(phone.shows(msg(221)));
      phone.key(LEFT_SOFT).waitReady("PreviewForm", 5000);
      phone.softMenu(0);                                           // Save
      phone.waitBackend("M id=2 sender=1001 to=NaN .*Photo-tag.*");
      phone.back("MainMenu");

      // the places list; open the place: the map
      phone.menu(6).waitReady("FriendsForm", 5000);
      phone.menu(2).waitReady("BookmarksForm", 5000);
      assertTrue(phone.shows("1 - 2 of 2"));
      assertTrue(phone.shows("Home") && phone.shows("Photo-tag"));
      phone.key(DOWN);                                             // Home, the older
      phone.softMenu(0).waitForForm("GisMapForm", 5000);
      phone.key(RIGHT_SOFT).waitReady("BookmarksForm", 5000);

      // share it with Peter: he gets a message pointing to it
      phone.softMenu(1).waitReady("ContactSelectForm", 5000);
      phone.keys(FIRE, LEFT_SOFT);
      phone.waitBackend("M id=3 sender=1001 to=1002 .*%24Home%24.*");
      phone.waitForText(msg(186), 5000);
      phone.back("BookmarksForm");

      // delete it
      phone.softMenu(2).waitForForm("ChoiceAlert", 5000);
      assertTrue(phone.shows(msg(204)) && phone.shows("Home"));
      phone.key(LEFT_SOFT).waitReady("BookmarksForm", 5000);
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return !phone.backendState().contains("M id=1 ");
         }
      }, 5000, "the place to be deleted in the backend");
      assertTrue(!phone.shows("Home") && phone.shows("Photo-tag"));
   }

}
