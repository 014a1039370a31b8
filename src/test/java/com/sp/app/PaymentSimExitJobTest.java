package com.sp.app;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Payment (SMS payment; PayPal plans) while the account stays unpaid, each ending the app as
 * it does; replace the SIM, which ends the app; hide to the background. Not here: the OVI link,
 * which the options list offers only when neither SMS nor PayPal is (the backend serves SMS in
 * Latvia, Lithuania and Estonia). Each "phone life" after the first is a Phone.restart().
 */
public class PaymentSimExitJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void payHideReplaceSim() throws Exception {
      Phone.Options o = Phone.options();
      o.keepRms = true;
      phone = Phone.start(o);
      phone.recordPlatformRequests();
      registerInEstonia();

      // the unpaid-account reminder: OK offers the payment options (Estonia: SMS and PayPal)
      phone.waitReady("PaymentDialog", 15000);
      assertTrue(phone.shows(msg(289)));
      phone.key(RIGHT_SOFT).waitReady("PaymentOptionsList", 5000);
      assertTrue(phone.shows("SMS - €5") && phone.shows("PayPal - €4(-20%)"));
      // SMS payment: the SMS goes to the backend's payment number; then the app ends
      phone.key(FIRE).waitReady("SmsPaymentForm", 5000);
      assertTrue(phone.shows("5 EUR"));
      phone.key(LEFT_SOFT).waitForForm("MessageAlert", 5000);   // Pay
      assertTrue(phone.shows(msg(302)));
      assertEquals(Collections.singletonList("sms://1897\nKL 1001"), phone.outbox());
      phone.key(FIRE);
      assertUnpaid();

      // again: PayPal, a plan, pay: the phone's browser gets the PayPal page; the app ends
      newPhoneLife();
      phone.waitReady("PaymentDialog", 15000).key(RIGHT_SOFT).waitReady("PaymentOptionsList", 5000);
      phone.keys(DOWN, FIRE).waitReady("PayPalPlanList", 5000);
      assertTrue(phone.shows("1 month 4.00 EUR"));
      assertTrue(phone.shows(msg(295)));
      phone.key(RIGHT_SOFT);                                       // Pay
      phone.waitRequest("https://mobile.paypal.com/wc?t=EC-");
      waitEnded();
      assertTrue(phone.backendState(), phone.backendState().matches("(?s).*\nY token=EC-\\S+ uid=1001 kind=paypal .*status=pending.*"));
      assertUnpaid();

      // again: replace the SIM: the app asks, then ends
      newPhoneLife();
      phone.dismissReminder();
      phone.menu(10).waitReady("SettingsForm", 5000);
      phone.selectAction(3);
      phone.waitForForm("ChoiceAlert", 5000);
      assertTrue(phone.shows(msg(251)));
      phone.key(LEFT_SOFT);                                        // Yes
      waitEnded();

      // again: hide to the background (main menu, right soft key): paused, not ended
      com.sp.app.forms.menu.MainMenu.reminderShown = true;
      phone.restart();
      phone.waitReady("MainMenu", 10000);
      phone.key(RIGHT_SOFT);                                       // Hide
      KidsLocator app = (KidsLocator) phone.midlet();
      assertTrue("the app is paused in the background", app.paused && !phone.destroyed());
   }

   /** What a new phone VM would start with; Phone.restart() keeps the app's statics. */
   private void newPhoneLife() throws Exception {
      com.sp.app.forms.menu.MainMenu.reminderShown = false;
      phone.restart();
   }

   private void waitEnded() throws Exception {
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return phone.destroyed();
         }
      }, 5000, "the app to end");
   }

   private void assertUnpaid() throws Exception {
      for (String u : phone.backendRecords("U")) {
         java.util.regex.Matcher m = java.util.regex.Pattern.compile(" paidUntil=(\\d+)").matcher(u);
         assertTrue(u, m.find() && Long.parseLong(m.group(1)) <= System.currentTimeMillis());
      }
   }

   /** Registration as Phone.register does it, with Estonia (372) chosen: PayPal is offered there. */
   private void registerInEstonia() throws Exception {
      phone.waitReady("RegistrationForm", 10000);
      phone.keys(DOWN, Phone.RIGHT, Phone.RIGHT, DOWN).type("50000001").key(LEFT_SOFT);
      phone.waitReady("MessageForm", 5000);
      assertTrue(phone.screenText(), phone.shows("37250000001"));
      phone.key(LEFT_SOFT);
      phone.waitForText(msg(13), 10000).waitIdle(10000);
      phone.key(LEFT_SOFT);
      phone.key(DOWN).type("Anna").keys(DOWN, DOWN).type("anna@example.ee");
      phone.key(DOWN).type("abc").key(DOWN).type("abc").key(LEFT_SOFT);
      phone.waitForText(msg(48), 10000);
      phone.key(FIRE);
   }


}
