package com.sp.app;

import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Find Me to chosen friends; SOS: the address and an SMS to every friend; choose the SOS
 * friends, then SOS texts only them; an incoming SMS shown as an alert. The backend knows this
 * phone (Anna) and two friends, Peter and Maria; the GPS stand-in gives the phone its position.
 */
public class FindMeSosJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void findMeSosAndAnIncomingSms() throws Exception {
      Phone.Options o = Phone.options();
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter\n"
            + "U id=1003 phone=37120000003 name=Maria nickname=Maria\n"
            + "F uid=1001 fid=1002 name=Peter\n"
            + "F uid=1001 fid=1003 name=Maria\n"
            + "F uid=1002 fid=1001 name=Anna\n"
            + "F uid=1003 fid=1001 name=Anna\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      // Find Me, the first time: choose the friends (the first row, Maria), saved
      phone.menu(2).waitReady("ContactSelectForm", 5000);
      assertTrue(phone.shows("Peter") && phone.shows("Maria"));
      phone.keys(FIRE, LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(247)));
      phone.key(FIRE).waitReady("MainMenu", 5000);
      // Find Me again: "the same friends as last time?" Yes sends it to Maria through the backend
      phone.menu(2).waitForForm("ChoiceAlert", 5000);
      assertTrue(phone.shows(msg(211)));
      phone.key(LEFT_SOFT);                                        // Yes
      phone.waitBackend("M id=.* sender=1001 to=1003 .*Find%2520Me.*");
      phone.waitForText(msg(186), 10000);
      phone.key(FIRE).waitReady("MainMenu", 5000);

      // SOS: one SMS to each friend with my name, the address of my position and a map link
      phone.menu(1);
      List<String> out = waitForOutbox(2);
      assertEquals(2, out.size());
      String all = out.get(0) + "\n" + out.get(1);
      assertTrue(all, all.contains("sms://+37120000002") && all.contains("sms://+37120000003"));
      assertTrue(all, out.get(0).contains("Anna - " + msg(281)));
      assertTrue(all, out.get(0).contains("http://map.locator.example/?p=56.9"));
      phone.waitForText(msg(239), 10000);   // "SMS sent"
      // one "SMS sent" alert a message, as each is sent
      for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(100))
         if (phone.formName().equals("MessageAlert")) phone.key(FIRE);

      // choose the SOS friends in the settings: nothing ticked is refused, then Peter
      phone.waitReady("MainMenu", 5000).menu(10).waitReady("SettingsForm", 5000);
      phone.menu(2).waitReady("ContactSelectForm", 5000);
      phone.key(LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(136)));
      phone.key(FIRE).waitReady("ContactSelectForm", 5000);
      phone.keys(Phone.DOWN, FIRE, LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(247)));
      phone.key(FIRE).waitReady("MainMenu", 5000);   // the alert returns to the list's parent
      // SOS again: one SMS, to Peter
      phone.menu(1);
      waitForOutbox(3);
      Thread.sleep(1000);
      out = phone.outbox();
      assertEquals(3, out.size());
      assertTrue(out.get(2), out.get(2).startsWith("sms://+37120000002"));
      phone.waitForText(msg(239), 10000).key(FIRE).waitReady("MainMenu", 5000);

      // an SMS arrives: shown as a location request
      phone.dropSms("+37120000002", "Peter");
      phone.waitForForm("MessageAlert", 10000);
      assertTrue(phone.shows(msg(178)));
      assertTrue(phone.shows("Peter " + msg(181)));
   }

   /** Waits until the outbox holds n SMS; gives them. */
   private List<String> waitForOutbox(final int n) throws Exception {
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return phone.outbox().size() >= n;
         }
      }, 10000, n + " SOS messages in the outbox");
      return phone.outbox();
   }
}
