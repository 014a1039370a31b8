package com.sp.app.forms;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.UP;
import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.sp.app.Phone;

/**
 * Keys as the registration form and the dialogs it opens receive them: raw MicroEmulator codes
 * (soft keys -6/-7, select -5, arrows, digits, clear -8) translated and acted on by the country
 * picker (ChoiceField), the country list (ChoiceListForm), the error alert (MessageAlert) and the
 * text fields (InputField: digits only in the phone field, multi-tap letters in the name field).
 */
public class RegistrationKeysTest {
   private static final int CLEAR = -8;
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void countryPickerListAndAlertTakeTheirKeys() throws Exception {
      phone = Phone.start(Phone.options());
      phone.waitReady("RegistrationForm", 10000);
      assertTrue(phone.shows("(371) Latvia"));

      // on the country picker right and left step through the countries; the number follows
      phone.key(DOWN).key(RIGHT);
      assertTrue(phone.shows("(370) Lithuania"));
      assertTrue(phone.screenText().contains("\n370\n"));
      phone.key(LEFT);
      assertTrue(phone.shows("(371) Latvia"));

      // fire opens the list at the current country; up from the first row wraps to the last and
      // pages the list to it, down from the last wraps back to the top
      phone.key(FIRE).waitReady("ChoiceListForm", 5000);
      assertTrue(phone.shows(msg(246)));
      assertTrue(phone.shows("(371) Latvia"));
      phone.key(UP);
      assertTrue(phone.shows("(356) Malta"));
      assertFalse(phone.shows("(371) Latvia"));
      phone.key(DOWN);
      assertTrue(phone.shows("(371) Latvia"));
      assertFalse(phone.shows("(356) Malta"));

      // the right soft key (Cancel) leaves the list without choosing
      phone.keys(DOWN, DOWN).key(RIGHT_SOFT).waitReady("RegistrationForm", 5000);
      assertTrue(phone.shows("(371) Latvia"));

      // fire chooses the highlighted country
      phone.key(FIRE).waitReady("ChoiceListForm", 5000);
      phone.keys(DOWN, DOWN).key(FIRE).waitReady("RegistrationForm", 5000);
      assertTrue(phone.shows("(372) Estonia"));
      assertTrue(phone.screenText().contains("\n372\n"));

      // so does the left soft key (OK); the list opens at the country chosen last
      phone.key(FIRE).waitReady("ChoiceListForm", 5000);
      phone.key(DOWN).key(LEFT_SOFT).waitReady("RegistrationForm", 5000);
      assertTrue(phone.shows("(7) Russia"));

      // the left soft key sends the number: one without the dial code is refused; the alert's OK
      // (right soft key) goes back to the form as it was
      phone.keys(DOWN, LEFT).type("20000001").key(LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(41) + " 7."));
      phone.key(RIGHT_SOFT).waitReady("RegistrationForm", 5000);
      assertTrue(phone.shows("(7) Russia"));
      assertTrue(phone.shows("20000001|"));
   }

   @Test
   public void softKeyReleaseWithoutItsPressIsIgnored() throws Exception {
      phone = Phone.start(Phone.options());
      phone.waitReady("RegistrationForm", 10000);

      // e.g. the launcher's Start acts on the press and its release reaches the form: not Cancel
      phone.release(RIGHT_SOFT);
      assertFalse(phone.destroyed());
      phone.release(LEFT_SOFT);      // nor OK, which would refuse the empty number
      assertEquals("RegistrationForm", phone.formName());
   }

   @Test
   public void fieldsTakeDigitsAndMultiTapLetters() throws Exception {
      phone = Phone.start(Phone.options());
      phone.waitReady("RegistrationForm", 10000);

      // the phone field takes digits as they are (no multi-tap) and no letters; left and the
      // clear key delete
      phone.keys(DOWN, DOWN).type("22a");
      assertTrue(phone.screenText(), phone.shows("37122|"));
      phone.key(CLEAR);
      assertTrue(phone.shows("3712|"));
      phone.key(LEFT).type("20000001");
      assertTrue(phone.shows("37120000001|"));
      phone.key(LEFT_SOFT).waitReady("MessageForm", 5000).key(LEFT_SOFT);
      phone.waitForText(msg(13), 10000).waitIdle(10000);
      phone.key(LEFT_SOFT).waitForText(msg(44), 5000);

      // the name field: quick repeats of a key step through its letters, a pause starts the next
      // letter, the clear key deletes the last one
      phone.key(DOWN);
      assertTrue(phone.shows(msg(53)));
      phone.type("22");
      assertTrue(phone.shows("b|"));
      Thread.sleep(1200);
      phone.type("2");
      assertTrue(phone.shows("ba|"));
      phone.type("9999");
      assertTrue(phone.shows("baz|"));
      phone.type("4").key(CLEAR);
      assertTrue(phone.shows("baz|"));
      phone.type("4");
      assertTrue(phone.screenText(), phone.shows("bazg|"));
      assertEquals("RegistrationForm", phone.formName());
   }
}
