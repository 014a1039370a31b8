package com.sp.app;

import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start: the splash, then registration on a new phone, in English (also when the phone
 * reports no locale) or Russian. The first test runs first (name order): it watches the screens
 * from a fresh JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void newPhoneShowsSplashThenRegistration() throws Exception {
      Phone.Options o = Phone.options();
      o.locale = null;                            // the phone reports no locale: English
      phone = Phone.start(o);
      phone.waitReady("RegistrationForm", 10000);
      // The splash shows while the strings load. If they load before startApp, the splash goes
      // first to registration for 5 s; if they load at once it may never be drawn.
      List<String> seen = phone.screensSeen();
      assertTrue(seen.toString(), seen.equals(Arrays.asList("RegistrationForm"))
            || seen.equals(Arrays.asList("SplashCanvas", "RegistrationForm"))
            || seen.equals(Arrays.asList("RegistrationForm", "SplashCanvas", "RegistrationForm")));
      assertTrue(phone.shows(msg(52)));           // title "Registration"
      assertTrue(phone.shows(msg(40)));           // "Enter your phone number"
      assertTrue(phone.shows("(371) Latvia"));    // the descriptor's DefCodArea
   }

   @Test
   public void russianLocaleShowsRussianStrings() throws Exception {
      Phone.Options o = Phone.options();
      o.locale = "ru-RU";
      phone = Phone.start(o);
      phone.waitReady("RegistrationForm", 10000);
      assertTrue(phone.shows(msg("ru", 52)));
      assertTrue(phone.shows(msg("ru", 40)));
      assertFalse(phone.shows(msg("en", 40)));
   }
}
