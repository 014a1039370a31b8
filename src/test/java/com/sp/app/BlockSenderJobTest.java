package com.sp.app;

import static com.sp.app.MessagesJobTest.message;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT_SOFT;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Blocking a sender who is not a friend, from the message view MainMenu opens and from the inbox
 * list; then select on her empty friends list and empty contact picker. Anna (1001) has no friends;
 * Peter (1002, five messages) and Olga (1004, one) write to her.
 */
public class BlockSenderJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void blockSendersWhoAreNotFriends() throws Exception {
      Phone.Options o = Phone.options();
      long t = System.currentTimeMillis() - 3600000;
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter\n"
            + "U id=1004 phone=37120000004 name=Olga nickname=Olga\n"
            + message(1, 1004, "Olga", "37120000004", "From Olga", "Olga here", t);
      for (int i = 2; i <= 6; i++)
         o.backendState += message(i, 1002, "Peter", "37120000002", "Note " + i, "Text " + i, t + i * 60000);
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      // the view MainMenu opens for Peter's newest unread message: Block (soft-key menu 2), Yes
      phone.menu(6).waitReady("FriendsForm", 5000);
      phone.menu(1).waitReady("MessageDetailForm", 5000);
      phone.softMenu(2).waitForForm("ChoiceAlert", 5000).key(LEFT_SOFT);
      phone.waitBackend("U id=1001 .*banned=1002").waitReady("GroupMembersForm", 5000);

      // Peter's messages are hidden now, Olga's opens; then the inbox lists it: Block (soft-key
      // menu 4), Yes
      phone.back("MainMenu").menu(6).waitReady("FriendsForm", 5000);
      phone.menu(1).waitReady("MessageDetailForm", 5000);
      assertTrue(phone.shows("Olga here"));
      phone.back("MainMenu").menu(6).waitReady("FriendsForm", 5000);
      phone.menu(1).waitReady("MessagesForm", 5000);
      phone.softMenu(4).waitForForm("ChoiceAlert", 5000).key(LEFT_SOFT);
      phone.waitBackend("U id=1001 .*banned=1002%2C1004").waitReady("GroupMembersForm", 5000);

      // with no friends, select on the empty friends list and on the composer's empty contact list
      phone.key(FIRE).back("MainMenu").menu(6).waitReady("FriendsForm", 5000);
      phone.menu(0).waitReady("ComposeMessageForm", 5000).key(FIRE).waitReady("ContactSelectForm", 5000);
      phone.key(FIRE).back("ComposeMessageForm");
   }
}
