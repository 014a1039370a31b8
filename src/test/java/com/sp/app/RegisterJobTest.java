package com.sp.app;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.UP;
import static com.sp.app.Phone.msg;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

/**
 * Register this phone: country, number, profile; with the mistakes the forms check. The
 * MIDlet is loaded as run.sh loads it (Options.midletLoader) and the name is typed on the keypad,
 * so a class MicroEmulator's class rewriter breaks fails here.
 */
public class RegisterJobTest {
   @Rule
   public ErrorCollector errors = new ErrorCollector();
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void registersThisPhoneAfterCorrectingMistakes() throws Exception {
      Phone.Options o = Phone.options();
      o.midletLoader = true;
      phone = Phone.start(o);
      phone.waitReady("RegistrationForm", 10000);

      // a number that does not start with the dial code of the chosen country (Latvia, 371)
      phone.keys(DOWN, DOWN, LEFT, LEFT, LEFT).type("20000001").key(LEFT_SOFT);
      phone.waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(41) + " 371."));
      phone.key(FIRE).waitReady("RegistrationForm", 5000);

      // the whole number, confirmed on the next form
      for (int i = 0; i < 8; i++) phone.key(LEFT);
      phone.type("37120000001").key(LEFT_SOFT);
      phone.waitReady("MessageForm", 5000);
      assertTrue(phone.shows("37120000001"));
      phone.key(LEFT_SOFT);

      // the profile step: its text, then Continue opens the fields
      phone.waitForText(msg(13), 10000).waitIdle(10000);
      errors.checkThat("profile step text", phone.shows(Phone.uaText("en", 0)), is(true));
      phone.key(LEFT_SOFT).waitForText(msg(44), 5000);

      // a password shorter than 3 characters is refused
      phone.key(DOWN);
      for (String taps : "22222 66 66 2".split(" ")) { // "Anna" by multi-tap, a pause a letter
         phone.type(taps);
         Thread.sleep(1200);
      }
      phone.keys(DOWN, DOWN).type("anna@example.lv");
      phone.key(DOWN).type("ab").key(DOWN).type("ab").key(LEFT_SOFT);
      phone.waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(45)));
      phone.key(FIRE).waitReady("RegistrationForm", 5000);

      // corrected: both password fields say "abc"
      phone.keys(LEFT, LEFT).type("abc").key(UP).keys(LEFT, LEFT).type("abc").key(LEFT_SOFT);
      phone.waitForText(msg(48), 10000);   // "Registration completed"
      phone.key(FIRE);
      phone.waitReady("MainMenu", 10000);

      List<String> users = phone.backendRecords("U");
      assertEquals(1, users.size());
      String u = users.get(0);
      assertThat(u, "phone=37120000001 ");
      assertThat(u, "name=Anna ");
      assertThat(u, "email=anna%40example.lv ");
      assertThat(u, "password=abc ");
   }

   private void assertThat(String record, String part) {
      org.hamcrest.MatcherAssert.assertThat(record, containsString(part));
   }
}
