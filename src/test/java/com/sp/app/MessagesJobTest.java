package com.sp.app;

import static com.sp.app.Phone.DOWN;
import static com.sp.app.Phone.FIRE;
import static com.sp.app.Phone.LEFT;
import static com.sp.app.Phone.LEFT_SOFT;
import static com.sp.app.Phone.RIGHT_SOFT;
import static com.sp.app.Phone.UP;
import static com.sp.app.Phone.msg;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

import com.sp.app.forms.menu.FriendsForm;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.MessageItem;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.location.GeoFix;

/**
 * Messages: start-up reads the unread messages; the inbox lists them; open a picture
 * message and copy its text (a message without a picture shown after it shows none); reply; add the
 * sender as a friend; write a message with recipient (found by its first letter), subject and text
 * (no recipient is refused), the form scrolled down and back up, and with a location copied in
 * (event 44); the inbox's page title. Not here: deleting from the inbox (a read message leaves
 * the inbox at the next refresh, which adding a friend triggers; deleting goes the same way as a
 * place's, see PlacesJobTest), quick text (event 28 has no opener). The backend
 * holds two unread messages for this phone (Anna): one with a picture from Olga, who is not her
 * friend, and a newer one from her friend Peter (start-up opens the newer first, Olga's last).
 */
public class MessagesJobTest {
   @Rule
   public ErrorCollector errors = new ErrorCollector();
   private Phone phone;

   @After
   public void stop() {
      if (phone != null) phone.stop();
   }

   @Test
   public void inboxReadReplyWrite() throws Exception {
      Phone.Options o = Phone.options();
      long t = System.currentTimeMillis() - 3600000;
      o.backendState = "U id=1001 phone=37120000001\n"
            + "U id=1002 phone=37120000002 name=Peter nickname=Peter\n"
            + "U id=1004 phone=37120000004 name=Olga nickname=Olga\n"
            + "F uid=1001 fid=1002 name=Peter\n"
            + "F uid=1002 fid=1001 name=Anna\n"
            + message(1, 1004, "Olga", "37120000004", "Hello Anna", "Olga here", t, picture())
            + message(2, 1002, "Peter", "37120000002", "Lunch", "Lunch at noon?", t + 60000)
            + "N user=1005 msg=3 group=1\n";
      phone = Phone.start(o);
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      // start-up opened the unread messages (the backend counts them read); the inbox lists them
      phone.menu(6).waitReady("FriendsForm", 5000);
      phone.menu(1).waitReady("MessagesForm", 5000);
      assertTrue(phone.shows("Hello Anna") && phone.shows("37120000004"));
      assertTrue(phone.shows("1 - 1 of 1"));                // the page title from the reply's total
      // open it: a picture message, shown with its picture; copy its text
      phone.softMenu(0).waitReady("MessageView", 5000);
      assertTrue(phone.shows("Hello Anna"));
      phone.screenshot("message-picture");
      phone.keys(LEFT_SOFT, LEFT_SOFT).waitForForm("MessageAlert", 5000);   // Menu, Copy text
      assertTrue(phone.shows(msg(176)) && phone.shows("Olga here"));
      phone.key(FIRE).waitReady("MessageView", 5000);
      // left by Remove, No (not Back), the view opened on a message without a picture shows none
      phone.softMenu(2).waitForForm("ChoiceAlert", 5000).key(RIGHT_SOFT).waitReady("MessagesForm", 5000);
      final FormContainer list = (FormContainer) phone.current();
      onEventThread(new Runnable() {
         public void run() {
            FriendsForm.messageView.showMessage(list, new Message("Plain"), 36);
            BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageView);
         }
      });
      BufferedImage s = phone.waitReady("MessageView", 5000).displayImage();
      assertNotEquals(0xFF0000, s.getRGB(s.getWidth() / 2, s.getHeight() / 2) & 0xFFFFFF);
      phone.back("MessagesForm");
      // reply
      phone.softMenu(1).waitReady("ComposeMessageForm", 5000);
      assertTrue(phone.shows("Re:Hello Anna"));
      phone.key(DOWN).type("Fine");
      send();
      phone.waitBackend("M id=3 sender=1001 to=1004 .*Re%253AHello%2520Anna.*Fine.*");
      phone.waitForText(msg(186), 5000).key(FIRE).waitReady("MessagesForm", 5000);

      // add the sender, Olga, as a friend: the add form comes filled in
      phone.softMenu(2).waitReady("RecipientForm", 10000);
      assertTrue(phone.shows("Olga") && phone.shows("37120000004"));
      phone.key(LEFT_SOFT);
      phone.waitBackend("F uid=1001 fid=1004 .*");
      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return !phone.formName().equals("RecipientForm");
         }
      }, 10000, "the add form to close");
      phone.waitReady("GroupMembersForm", 5000);   // the friends list, with her
      assertTrue(phone.shows("Olga"));
      phone.back("MainMenu");
      phone.menu(6).waitReady("FriendsForm", 5000);

      // write a message: no recipient is refused; then Peter, a subject and a text
      phone.menu(0).waitReady("ComposeMessageForm", 5000);
      phone.key(LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows(msg(248)));
      phone.key(FIRE).waitReady("ComposeMessageForm", 5000);
      phone.key(FIRE);
      phone.waitReady("ContactSelectForm", 5000);
      assertTrue(phone.shows("Peter"));
      phone.type("o");                                   // the search highlights Olga, with her number
      assertTrue(phone.shows("37120000004"));
      phone.keys(UP, FIRE, LEFT_SOFT).waitReady("ComposeMessageForm", 5000);
      assertTrue(phone.shows("Peter@37120000002"));
      phone.key(DOWN).type("Plans").key(DOWN).type("Cinema at 7");
      send();
      phone.waitBackend("M id=4 sender=1001 to=1002 .*Plans.*Cinema.*");

      // a text deleted with LEFT after the form copied it (on the return from the list) is not sent
      phone.waitForText(msg(186), 5000).key(FIRE).waitReady("FriendsForm", 5000);
      phone.menu(0).waitReady("ComposeMessageForm", 5000);
      phone.keys(DOWN, DOWN).type("x").keys(UP, UP, FIRE).waitReady("ContactSelectForm", 5000);
      phone.keys(FIRE, LEFT_SOFT).waitReady("ComposeMessageForm", 5000);
      phone.keys(DOWN, DOWN, LEFT, LEFT_SOFT).waitForForm("MessageAlert", 5000);
      assertTrue(phone.shows("Please write some text in this message."));
      // back in the form: down and up again to its first row, which is shown
      phone.key(FIRE).waitReady("ComposeMessageForm", 5000);
      phone.keys(DOWN, DOWN, UP, UP, UP, UP);
      assertTrue(phone.shows(msg(282)));

      // a location copied in (event 44), then "Attach my location" checked: the copied one is sent
      final Message m = new Message("Here");
      MessageItem item = MessageItem.create((byte) 1, true, true);
      item.setLocation(new GeoFix(57.123, 25.987, 0f));
      m.addItem(item);
      phone.keys(DOWN, DOWN);
      onEventThread(new Runnable() {
         public void run() {
            MainMenu.composeForm.onEvent(44, m);
         }
      });
      phone.type("y").keys(DOWN, FIRE);
      send();
      phone.waitBackend("M id=5 sender=1001 to=1002 .*57\\S*123\\S*25\\S*987.*");
   }

   private void onEventThread(Runnable r) throws Exception {
      Display.getDisplay(phone.midlet()).callSerially(r);
      phone.flush();
   }

   private boolean refused;

   /** OK on the composer, as the user would press it. */
   private void send() throws Exception {
      phone.key(LEFT_SOFT);
      if (phone.formName().equals("MessageAlert") && phone.shows("Please write some text in this message.")) {
         // ComposeMessageForm checks the text only after the form has been shown again
         if (!refused) errors.addError(new AssertionError("the composer refused its text on the first OK"));
         refused = true;
         phone.key(FIRE).waitReady("ComposeMessageForm", 5000).key(LEFT_SOFT);
      }
   }

   /** One M line of the backend state: a text message to Anna (1001), unread. */
   static String message(long id, long sender, String name, String phone, String title, String text, long time,
         String... pictureHex) {
      String item = "0$" + enc(text) + "$NaN$-1$0$0$NaN$0$NaN";
      for (String hex : pictureHex)
         item = item + ",4$NaN$NaN$-1$0$0$pic.png$0$" + hex;
      String rec = id + "$" + sender + "$" + enc(name) + "$" + phone + "$-1$NaN$0$u1001$" + enc(title) + "$0$1$0$" + time
            + "$NaN$" + enc(item);
      return "M id=" + id + " sender=" + sender + " to=1001 reads=NaN deleted=NaN rec=" + enc(rec) + "\n";
   }

   /** A small PNG (a red square) as lowercase hex, the form of a picture item's data. */
   static String picture() throws java.io.IOException {
      BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = img.getGraphics();
      g.setColor(java.awt.Color.RED);
      g.fillRect(0, 0, 40, 30);
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      javax.imageio.ImageIO.write(img, "png", out);
      StringBuilder b = new StringBuilder();
      for (byte x : out.toByteArray()) b.append(String.format("%02x", x & 0xff));
      return b.toString();
   }

   /** Percent-encoding of everything but letters and digits (UTF-8), as the app's StringCodec reads it. */
   static String enc(String s) {
      StringBuilder b = new StringBuilder();
      for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
         if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) b.append((char) c);
         else b.append('%').append(String.format("%02X", c & 0xff));
      }
      return b.toString();
   }

}
