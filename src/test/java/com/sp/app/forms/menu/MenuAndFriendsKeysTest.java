package com.sp.app.forms.menu;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.UP;
import static com.sp.app.Phone.msg;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

import com.sp.app.Phone;

import lib.com.sp.common.gui.forms.list.ScrollableList;
import lib.com.sp.common.gui.forms.menu.SelectableMenu;

/**
 * Keys on the main menu (SelectableMenu) and the friends list (GroupMembersForm, a ScrollableList):
 * the selection wraps and pages, the left soft key acts on the highlighted item or opens the
 * soft-key menu, the right soft key closes that menu or goes back, typed keys search the list, and
 * the delete dialog (ChoiceAlert) answers as its soft-key labels say.
 */
public class MenuAndFriendsKeysTest {
   @Rule
   public ErrorCollector errors = new ErrorCollector();
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void menuAndFriendsListTakeTheirKeys() throws Exception {
      Phone.Options o = Phone.options();
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter\n"
            + "U id=1003 phone=37120000003 name=Juris nickname=Juris\n"
            + "U id=1004 phone=37120000004 name=Zane nickname=Zane\n"
            + "F uid=1001 fid=1002 name=Peter\n"
            + "F uid=1001 fid=1003 name=Juris\n"
            + "F uid=1001 fid=1004 name=Zane\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      // main menu: up from the first item wraps to the last and pages it into view, down wraps back
      SelectableMenu menu = (SelectableMenu) phone.current();
      assertEquals(0, menu.getSelectedIndex());
      phone.key(UP);
      assertEquals(10, menu.getSelectedIndex());
      assertTrue(phone.shows(msg(80)));     // Settings, the last item
      assertFalse(phone.shows(msg(78)));    // Friends, the first
      phone.key(DOWN);
      assertEquals(0, menu.getSelectedIndex());
      assertTrue(phone.shows(msg(78)));

      // the left soft key (Select) opens the highlighted item
      phone.key(LEFT_SOFT).waitReady("GroupMembersForm", 5000);
      ScrollableList friends = (ScrollableList) phone.current();
      String text = phone.screenText();
      assertTrue(text, text.indexOf("Juris") < text.indexOf("Peter") && text.indexOf("Peter") < text.indexOf("Zane"));
      assertEquals(0, friends.getSelectedIndex());

      // a typed key searches the names: '7' once is "p", which only Peter has
      phone.key('7');
      errors.checkThat("row selected by searching \"p\"", friends.getSelectedIndex(), is(1));

      // the left soft key opens the soft-key menu, the right one only closes it
      select(friends, 1);
      phone.key(LEFT_SOFT);
      errors.checkThat("the open soft-key menu shows its Delete row", phone.shows(msg(10)), is(true));
      phone.key(RIGHT_SOFT);
      assertEquals("GroupMembersForm", phone.formName());
      assertFalse(phone.shows(msg(10)));

      // menu rows: Show on map, Add, Delete; left soft acts on the highlighted row
      phone.key(LEFT_SOFT).keys(DOWN, DOWN).key(LEFT_SOFT).waitForForm("ChoiceAlert", 5000);
      assertTrue(phone.shows(msg(147) + ": Peter " + msg(148)));
      assertTrue(phone.shows(msg(1)));      // Yes, the left soft key
      assertTrue(phone.shows(msg(2)));      // No, the right soft key

      // "No" keeps the friend
      int before = friendsInBackend();
      phone.key(RIGHT_SOFT).waitReady("GroupMembersForm", 5000);
      Thread.sleep(1500);                   // a delete request would have reached the backend
      errors.checkThat("friends in the backend after \"No\"", friendsInBackend(), is(before));

      // "Yes" deletes the highlighted friend
      before = friendsInBackend();
      phone.key(LEFT_SOFT).keys(DOWN, DOWN).key(LEFT_SOFT).waitForForm("ChoiceAlert", 5000);
      phone.key(LEFT_SOFT);
      long end = System.currentTimeMillis() + 10000;
      while (friendsInBackend() == before && System.currentTimeMillis() < end) Thread.sleep(100);
      errors.checkThat("friends in the backend after \"Yes\"", friendsInBackend(), is(before - 1));

      // the right soft key (Back) leaves the list for the main menu
      phone.waitReady("GroupMembersForm", 5000).key(RIGHT_SOFT).waitReady("MainMenu", 5000);
   }

   /** Moves the highlight of the shown list to row index. */
   private void select(ScrollableList list, int index) throws Exception {
      for (int i = 0; i < 10 && list.getSelectedIndex() != index; i++) phone.key(list.getSelectedIndex() < index ? DOWN : UP);
      assertEquals(index, list.getSelectedIndex());
   }

   private int friendsInBackend() throws Exception {
      int n = 0;
      for (String f : phone.backendRecords("F"))
         if (f.contains("uid=1001 ")) n++;
      return n;
   }
}
