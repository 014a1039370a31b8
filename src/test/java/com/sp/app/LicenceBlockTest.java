package com.sp.app;

import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The licence gate at start-up: a start-up reply that blocks the account asks to pay; Yes opens the
 * payment options in the mode whose left key ends the app, so the block is never passed by.
 */
public class LicenceBlockTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void blockedAccountOnlyOffersPaymentOrExit() throws Exception {
      Phone.Options o = Phone.options();
      o.backendState = "U id=1001 phone=37120000001 blocked=Trial%20ended\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc");

      phone.waitReady("ChoiceAlert", 15000);
      assertTrue(phone.shows(msg(290)));
      phone.key(LEFT_SOFT).waitReady("PaymentOptionsList", 10000);   // Yes: pay
      assertTrue(phone.shows(msg(293)));
      assertFalse(phone.screensSeen().contains("PaymentDialog"));      // no reminder, no menu
      phone.key(LEFT_SOFT);                                           // the list's exit
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return phone.destroyed();
         }
      }, 5000, "the app to end");
   }
}
