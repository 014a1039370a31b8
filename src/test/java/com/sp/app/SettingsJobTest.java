package com.sp.app;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.msg;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

/**
 * The settings: my status and reporting (Back, then it opens again; a named report: a blank
 * name is refused, then the report screen and a report session at the backend); my details with
 * theme and language (all five; Russian reaches the main menu and the settings, and My details
 * opens with it chosen); the event log; About.
 */
public class SettingsJobTest {
   @Rule
   public ErrorCollector errors = new ErrorCollector();
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void statusReportDetailsThemeLanguageLogAbout() throws Exception {
      phone = Phone.start(Phone.options());
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      phone.menu(10).waitReady("SettingsForm", 5000);
      // my details: theme, then the language, through all five
      phone.menu(3).waitReady("SettingsForm", 5000);
      assertTrue(phone.shows(msg(81)) && phone.shows("anna@example.lv"));
      phone.keys(DOWN, DOWN, DOWN);                                // the theme
      String before = themeShown();
      phone.key(RIGHT);
      String theme = themeShown();
      assertTrue(before + " -> " + theme, !theme.equals(before));
      phone.key(DOWN);                                             // the language
      for (String lang : new String[] { "ru", "lv", "lt", "bg", "en" }) {
         phone.key(RIGHT);
         assertTrue(lang + ": " + phone.screenText(), phone.shows(Phone.msg(lang, 89)));   // "Theme" in it
      }
      // Russian reaches the main menu and the settings, then English again
      phone.key(RIGHT).key(LEFT_SOFT).waitReady("SettingsForm", 5000);
      phone.key(RIGHT_SOFT).waitReady("MainMenu", 5000);
      assertTrue(phone.screenText(), phone.shows(Phone.msg("ru", 129)) && phone.shows(Phone.msg("ru", 80)));
      phone.menu(10).waitReady("SettingsForm", 5000);
      assertTrue(phone.screenText(), phone.shows(Phone.msg("ru", 125)) && phone.shows(Phone.msg("ru", 81)));
      phone.menu(3).waitReady("SettingsForm", 5000);
      assertEquals("the theme is kept", theme, themeShown());
      phone.keys(DOWN, DOWN, DOWN, DOWN);                          // the language, from the current one
      assertTrue(phone.screenText(), phone.shows("Russian"));
      for (int i = 0; i < 4; i++) phone.key(RIGHT);
      phone.key(LEFT_SOFT).waitReady("SettingsForm", 5000);
      phone.key(RIGHT_SOFT).waitReady("MainMenu", 5000);
      assertTrue(phone.screenText(), phone.shows(msg(129)) && phone.shows(msg(80)));
      phone.menu(10).waitReady("SettingsForm", 5000);
      assertTrue(phone.screenText(), phone.shows(msg(125)));

      // the event log
      phone.menu(5).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(26)));
      assertTrue(phone.shows(Phone.uaText("en", 1).substring(0, 20)));
      phone.key(FIRE).waitReady("SettingsForm", 5000);

      // About
      phone.selectAction(6);
      phone.waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows("About") && phone.shows("KidsLocator") && phone.shows(msg(284)));
      phone.key(FIRE).waitReady("SettingsForm", 5000);

      // my status, Back (tracking off, the address form), and my status opens again
      phone.menu(0).waitReady("ReportStatusForm", 5000);
      phone.key(RIGHT_SOFT).waitReady("AddressForm", 5000);
      phone.back("SettingsForm");
      // my status and reporting: a named report
      phone.menu(0).waitReady("ReportStatusForm", 5000);
      assertTrue(phone.shows(msg(145)));
      phone.keys(DOWN, DOWN, DOWN, DOWN, FIRE);                    // Named report
      assertTrue(phone.shows(msg(98)) && phone.shows("Report["));
      phone.key(DOWN);
      for (int i = 0; i < 30; i++) phone.key(Phone.LEFT);         // a blank name is refused
      phone.key(LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(46)));
      phone.key(FIRE).waitReady("ReportStatusForm", 5000);
      phone.type("Walk").key(LEFT_SOFT);
      phone.waitBackend("S token=\\S+ uid=1001 desc=Walk .*");       // the report session
      // the named report screen, with the report's name
      Thread.sleep(1000);
      boolean reportShown = phone.formName().equals("LocationReportForm");
      errors.checkThat("the named report screen (" + msg(73) + ") is shown: " + phone.screensSeen(),
            reportShown, is(true));
      if (reportShown) assertTrue(phone.shows(msg(73)) && phone.shows("Walk"));
   }

   /** The theme choice's option on the my-details form. */
   private String themeShown() throws Exception {
      for (String t : new String[] { "Blue sky", "Orange", "Green pease", "Rock&Roll" })
         if (phone.shows(t)) return t;
      return "";
   }

}
