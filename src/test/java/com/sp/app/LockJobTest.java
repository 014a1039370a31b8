package com.sp.app;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Lock the phone (follow mode) from the settings menu, and unlock it with the PIN. */
public class LockJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void lockedPhoneOpensOnlyWithThePin() throws Exception {
      Phone.Options o = Phone.options();
      o.keepRms = true; // the lock must survive the restart
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      phone.menu(10).waitReady("SettingsForm", 5000);   // Settings
      phone.menu(4).waitForForm("ChoiceAlert", 5000);   // Lock phone
      assertTrue(phone.shows(msg(64)));
      phone.key(LEFT_SOFT);                             // Yes: the app closes
      phone.restart();

      phone.waitReady("PasswordForm", 10000);
      assertTrue(phone.shows(msg(47)));                 // "Phone is locked. Enter password"

      // too short
      phone.key(DOWN).type("ab").key(LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(45)));
      phone.key(FIRE).waitReady("PasswordForm", 5000);

      // wrong (checked against the backend's account too)
      phone.type("d").key(LEFT_SOFT).waitForForm("MessageAlert", 10000);
      assertTrue(phone.shows(msg(49)));                 // "Wrong password"
      phone.key(FIRE).waitReady("PasswordForm", 5000);

      // right
      phone.keys(LEFT, LEFT, LEFT).type("abc").key(LEFT_SOFT);
      phone.waitReady("MainMenu", 10000);
      assertTrue(phone.shows(msg(78)));                 // the menu's first item, Friends
   }
}
