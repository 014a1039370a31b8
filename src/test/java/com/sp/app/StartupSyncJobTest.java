package com.sp.app;

import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Start-up sync: the unpaid-account reminder shows and the account stays unpaid; the
 * friends list fills from the backend; a reply without settings still goes on. The backend
 * already knows this phone's number and a friend, Peter.
 */
public class StartupSyncJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void reminderShowsAndFriendsListFills() throws Exception {
      Phone.Options o = Phone.options();
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter\n"
            + "F uid=1001 fid=1002 name=Peter\n"
            + "F uid=1002 fid=1001 name=Anna\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc");

      phone.waitReady("PaymentDialog", 15000);
      assertTrue(phone.shows(msg(289)));   // "Subscription"
      assertTrue(phone.shows(msg(290)));   // "Your subscription has ended or ends soon. Pay now?"
      phone.dismissReminder();

      String me = phone.backendRecords("U").get(0);
      assertEquals("1001", field(me, "id"));
      assertTrue("account stays unpaid: " + me,
            Long.parseLong(field(me, "paidUntil")) <= System.currentTimeMillis());

      phone.menu(0).waitReady("GroupMembersForm", 5000);   // Friends
      assertTrue(phone.shows(msg(78)));
      assertTrue(phone.shows("Peter"));

      // a start-up reply whose settings section is empty ("NaN") goes on to start tracking
      ((KidsLocator) phone.midlet()).menuForm.dispatch((byte) 10, (byte) 10, (Object) "NaN;NaN;NaN;NaN;NaN");
      assertEquals("GroupMembersForm", phone.formName());   // and offers no update
   }

   private static String field(String record, String key) {
      Matcher m = Pattern.compile(" " + key + "=(\\S*)").matcher(record);
      assertTrue(record, m.find());
      return m.group(1);
   }
}
