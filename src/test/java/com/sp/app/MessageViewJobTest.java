package com.sp.app;

import static com.sp.app.MessagesJobTest.message;
import static com.sp.app.Phone.LEFT_SOFT;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import lib.com.sp.common.gui.components.buttons.ButtonBar;
import org.junit.After;
import org.junit.Test;

/**
 * The message view MainMenu opens for an unread message (its reply 18, the view's parent is
 * MainMenu): Delete and Block from it reach the backend; its Back key, held, shows pressed. Anna
 * (1001) has five unread messages from her friend Peter (1002).
 */
public class MessageViewJobTest {
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void deleteAndBlockFromTheViewMainMenuOpens() throws Exception {
      Phone.Options o = Phone.options();
      long t = System.currentTimeMillis() - 3600000;
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter\n"
            + "F uid=1001 fid=1002 name=Peter\n"
            + "F uid=1002 fid=1001 name=Anna\n";
      for (int i = 1; i <= 5; i++)
         o.backendState += message(i, 1002, "Peter", "37120000002", "Note " + i, "Text " + i, t + i * 60000);
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      // the inbox (start-up has opened the newest ones): MainMenu opens the newest unread one;
      // Delete (soft-key menu 3), Yes
      phone.menu(6).waitReady("FriendsForm", 5000);
      phone.menu(1).waitReady("MessageDetailForm", 5000);
      BufferedImage s = phone.displayImage();   // the Back soft key's box, right of its label
      assertNotEquals(0xFFFFFF, s.getRGB(s.getWidth() - 10, s.getHeight() - 10) & 0xFFFFFF);
      phone.press(Phone.RIGHT_SOFT).screenText();   // Back held: its button stays pressed through a paint
      java.lang.reflect.Field keys = lib.com.sp.common.gui.forms.dialog.ItemDialog.class.getDeclaredField("softKeys");
      java.lang.reflect.Field pressed = lib.com.sp.common.gui.components.buttons.ButtonEvent.class.getDeclaredField("pressed");
      keys.setAccessible(true);
      pressed.setAccessible(true);
      assertTrue((Boolean) pressed.get(((ButtonBar) keys.get(phone.current())).getBackButton()));
      phone.softMenu(3).waitForForm("ChoiceAlert", 5000).key(LEFT_SOFT);
      phone.waitBackend("M id=. .*deleted=1001 .*").waitReady("MainMenu", 5000);

      // again, the next one; Block (soft-key menu 2), Yes: the friends list shows
      phone.menu(6).waitReady("FriendsForm", 5000);
      phone.menu(1).waitReady("MessageDetailForm", 5000);
      phone.softMenu(2).waitForForm("ChoiceAlert", 5000).key(LEFT_SOFT);
      phone.waitBackend("U id=1001 .*banned=1002.*").waitReady("GroupMembersForm", 5000);
   }
}
