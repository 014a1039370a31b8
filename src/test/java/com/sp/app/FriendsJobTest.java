package com.sp.app;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.UP;
import static com.sp.app.Phone.msg;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.frame.ScrollBar;
import lib.com.sp.common.gui.forms.list.ScrollableList;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

/**
 * Friends: the list from the backend, search by typing, ticks, the ticked ones located on
 * the map; add (a user, and a number that is no user, invited by SMS), rename, delete, block and
 * unblock; call; SMS my name and number; find a user by phone. The backend knows this phone (Anna),
 * two friends, Peter with a position and Maria without one, and Olga, who is no friend yet.
 */
public class FriendsJobTest {
   static final String FIX = "%2456.95%2424.11%240%24-1%240%2410%2410%24NaN%240%24NaN";
   @Rule
   public ErrorCollector errors = new ErrorCollector();
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void friendsListAndItsActions() throws Exception {
      Phone.Options o = Phone.options();
      long t = System.currentTimeMillis() - 60000;
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter fix=" + t + FIX + "\n"
            + "U id=1003 phone=37120000003 name=Maria nickname=Maria\n"
            + "U id=1004 phone=37120000004 name=Olga nickname=Olga fix=" + t + FIX + "\n"
            + "F uid=1001 fid=1002 name=Peter\n"
            + "F uid=1001 fid=1003 name=Maria\n"
            + "F uid=1002 fid=1001 name=Anna\n"
            + "F uid=1003 fid=1001 name=Anna\n"
            + "F uid=1004 fid=1001 name=Anna\n";
      phone = Phone.start(o);
      phone.recordPlatformRequests();
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      // list
      phone.menu(0).waitReady("GroupMembersForm", 5000);
      assertTrue(phone.shows(msg(78)));
      assertTrue(phone.shows("Peter") && phone.shows("Maria"));
      // its soft-key list opens with the thumb at the bottom; a tap on the lowest row keeps it there
      phone.key(LEFT_SOFT);
      Object bar = field(phone.current(), ScrollableList.class, "softKeys");
      Object thumb = field(bar, ButtonBar.class, "scrollBar");
      Object bottom = field(thumb, ScrollBar.class, "thumbOffset");
      Painter row = (Painter) ((java.util.Vector<?>) field(bar, ButtonBar.class, "items")).elementAt(0);
      phone.tap(row.getX() + 5, row.getY() + row.getHeight() / 2);
      assertEquals(bottom, field(thumb, ScrollBar.class, "thumbOffset"));
      phone.key(RIGHT_SOFT);

      // search "Mar" moves to Maria; fire ticks her (and closes the search); Peter ticked too
      phone.type("Mar");
      assertEquals("Maria", selected().getName());
      phone.key(FIRE);
      assertTrue(selected().isSelected());
      phone.key(UP);
      assertEquals("Peter", selected().getName());
      phone.key(FIRE);
      // locate the ticked ones: the map, and a note for Maria, who has no position
      phone.softMenu(0);
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return phone.formName().equals("GisMapForm") || phone.formName().endsWith("Alert");
         }
      }, 10000, "the map or a note");
      phone.waitForText("Maria", 10000);
      assertTrue(phone.shows(msg(143)));
      assertTrue("the map was shown: " + phone.screensSeen(), phone.screensSeen().contains("GisMapForm"));
      // OK: the map, whose painter draws Peter, whose fix came, with his label
      phone.key(FIRE).waitForForm("GisMapForm", 5000);
      StringBuilder drawn = new StringBuilder();
      com.sp.app.forms.menu.MainMenu.mapSelector.paintLayers(new Phone.RecordingGraphics(
            javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), drawn), (byte) 0);
      assertTrue("Peter on the map: " + drawn, drawn.indexOf("Peter") > -1);
      // back to the list
      phone.back("GroupMembersForm");

      // SMS my name and number to the highlighted friend (Peter)
      int sent = phone.outbox().size();
      phone.softMenu(7);
      waitOutbox(sent + 1);
      String sms = phone.outbox().get(sent);
      assertTrue(sms, sms.startsWith("sms://+37120000002"));
      assertTrue(sms, sms.contains("Anna [37120000001]"));
      phone.waitForText(msg(239), 5000);                           // "SMS sent"
      phone.back("GroupMembersForm");

      // call Peter
      phone.softMenu(5);
      phone.waitRequest("tel:+37120000002");

      // rename Peter to Petis
      phone.softMenu(4).waitReady("RecipientForm", 5000);
      assertTrue(phone.shows(msg(139)));
      for (int i = 0; i < 5; i++) phone.key(LEFT); // the name field's old text
      phone.type("Petis").key(LEFT_SOFT).waitReady("GroupMembersForm", 5000);
      phone.waitBackend("F uid=1001 fid=1002 name=Petis .*");
      assertTrue(phone.shows("Petis"));

      // block Petis, then unblock him
      phone.softMenu(6).waitForForm("ChoiceAlert", 5000);
      assertTrue(phone.shows(msg(200)) && phone.shows("Petis"));
      phone.key(LEFT_SOFT).waitReady("GroupMembersForm", 5000);   // Yes
      phone.waitBackend("U id=1001 .*banned=1002.*");
      phone.softMenu(6).waitForForm("ChoiceAlert", 5000);
      boolean offersUnblock = phone.shows(msg(213));
      errors.checkThat("a blocked friend is offered unblocking (" + msg(213) + "): " + phone.screenText(),
            offersUnblock, is(true));
      if (offersUnblock) {
         phone.key(LEFT_SOFT).waitReady("GroupMembersForm", 5000);   // Yes
         phone.waitBackend("U id=1001 .*banned=NaN.*");
      } else {
         phone.key(RIGHT_SOFT).waitReady("GroupMembersForm", 5000);   // No
      }

      // delete Petis, the last row: the selection moves up to Maria
      assertEquals("Petis", selected().getName());
      phone.softMenu(2).waitForForm("ChoiceAlert", 5000);
      assertTrue(phone.shows(msg(146)) && phone.shows("Petis"));
      phone.key(LEFT_SOFT).waitReady("GroupMembersForm", 5000);   // Yes
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return !phone.backendState().contains("F uid=1001 fid=1002 ");
         }
      }, 5000, "Petis to be no friend in the backend");
      assertFalse(phone.shows("Petis"));
      assertEquals("Maria", selected().getName());

      // add Olga, a user: a one-letter name is refused first
      phone.softMenu(1).waitReady("RecipientForm", 5000);
      assertTrue(phone.shows(msg(138)));
      phone.type("O").key(LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(202)));
      phone.key(FIRE).waitReady("RecipientForm", 5000);
      phone.type("lga").keys(DOWN, DOWN).type("20000004").key(LEFT_SOFT);
      phone.waitBackend("F uid=1001 fid=1004 name=Olga .*");
      phone.waitForForm("GroupMembersForm", 5000).waitForText("Olga", 5000);

      // add Ivan, whose number is no user: the app offers an SMS invitation
      phone.softMenu(1).waitReady("RecipientForm", 5000);
      phone.type("Ivan").keys(DOWN, DOWN).type("29999999").key(LEFT_SOFT);
      phone.waitForForm("ChoiceAlert", 10000);
      assertTrue(phone.shows("37129999999 - " + msg(132)));
      sent = phone.outbox().size();
      phone.key(LEFT_SOFT);                                        // Yes
      waitOutbox(sent + 1);
      sms = phone.outbox().get(sent);
      assertTrue(sms, sms.startsWith("sms://+37129999999"));
      assertTrue(sms, sms.contains("Anna "));
      phone.back("GroupMembersForm");

      // find a user by phone, from the main menu: the map on Olga
      phone.back("MainMenu");
      phone.menu(3).waitReady("RecipientForm", 5000);
      assertTrue(phone.shows(msg(76)));
      phone.type("20000004").key(LEFT_SOFT);
      phone.waitForForm("GisMapForm", 10000);
      boolean olga = false;
      for (Object c : com.sp.app.forms.menu.MainMenu.selectedFriends)
         olga |= "Olga".equals(((com.sp.app.sobjects.Contact) c).getName());
      assertTrue("Olga is put on the map", olga);
   }

   // ---- helpers ----

   private com.sp.app.sobjects.Contact selected() throws Exception {
      Object f = phone.current();
      java.lang.reflect.Field idx = ScrollableList.class.getDeclaredField("selectedIndex");
      idx.setAccessible(true);
      java.lang.reflect.Field items = ScrollableList.class.getDeclaredField("items");
      items.setAccessible(true);
      return (com.sp.app.sobjects.Contact) ((java.util.Vector<?>) items.get(f)).elementAt(idx.getInt(f));
   }

   private static Object field(Object o, Class<?> c, String name) throws Exception {
      java.lang.reflect.Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   private void waitOutbox(final int n) throws Exception {
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return phone.outbox().size() >= n;
         }
      }, 10000, n + " SMS in the outbox");
   }

}
