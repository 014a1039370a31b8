/*
 * Checks that Contact and Message read the '$'-separated record tokens carried by server replies
 * and write them back unchanged. Reply lists are split on ',' or ';' with StringTokenizer, so text
 * fields are percent-encoded with StringCodec, and a nested list, such as a contact's fix or a
 * message's items, is encoded once more as a whole. Each test builds tokens by hand, parses them,
 * checks the getters and, where it can, compares serialize() with the input.
 */
package com.sp.app.sobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.StringTokenizer;

import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.utils.StringCodec;

import org.junit.Test;

/**
 * Contact and Message records are read back from the forms the server replies carry (the forms
 * are described at the top of each class and in the records notes).
 */
public class RecordsTest {

   /**
    * A fix as '$' fields, read back as latitude 56.95 and longitude 24.1; it is encoded before
    * embedding so its own '$' does not split the outer record.
    */
   private static final String FIX = "1766030000000$56.95$24.1$12.0$-1.0$0.0$10.0$NaN$NaN$1$NaN";

   @Test
   public void friendRecordsOfTheStartUpReplyParse() {
      // friends section of the request 10 reply: ','-separated records
      String anna = "4$37120000001$Anna%20K%C4%ABle$Anna$NaN$NaN$0$NaN$1980$0$0$1766000000000$0$1$-1$-1$"
            + StringCodec.encode(FIX) + "$12%3A30";
      // The name field encodes ", $;" so that separators survive inside a field; with the fix
      // field NaN, getLocation is null and the detail falls back to Contact.loadingText.
      String ben = "9$37120000002$Ben%2C%20%24%3B$NaN$NaN$NaN$0$NaN$1980$0$1$-1$1$0$-1$-1$NaN$NaN";
      // Joining with ',' and splitting again shows that an encoded record holds no bare ','.
      StringTokenizer st = new StringTokenizer(anna + "," + ben, ",");
      Contact a = Contact.parse(st.nextToken());
      Contact b = Contact.parse(st.nextToken());
      assertEquals(4L, a.getId());
      assertEquals("37120000001", a.getPhone());
      assertEquals("Anna K\u012ble", a.getName());
      assertEquals(3, a.getIconIndex());
      assertNotNull(a.getLocation());
      assertEquals(56.95, a.getLocation().getLatitude(), 1e-9);
      assertEquals("12:30", a.getDetail());
      assertEquals(9L, b.getId());
      assertEquals("Ben, $;", b.getName());
      assertEquals(1, b.getGroupState());
      assertEquals(1, b.getShareState());
      assertNull(b.getLocation());
      assertEquals(Contact.loadingText, b.getDetail());
   }

   @Test
   public void userRecordLoadsIntoSelfAndRoundTrips() {
      // request 1 reply payload, after StringCodec.decode of the whole reply
      String user = "1001$37120000000$Anna$Ann$anna%40mail.lv$pw1$1$LV$1985$0$0$-1$0$-1$-1$-1$NaN$NaN";
      Contact self = new Contact();
      self.setLocal(true);
      // Encoding and then decoding leaves the token as it stands after the reply-level decode;
      // load still turns the field's %40 into '@'.
      self.load(StringCodec.decode(StringCodec.encode(user)));
      assertEquals(1001L, self.getId());
      assertEquals("anna@mail.lv", self.getEmail());
      assertEquals("pw1", self.getPin());
      assertEquals("LV", self.getCountryCode());
      assertEquals(new Integer(1985), self.getBirthYear());
      assertEquals(0, self.getAccountState());
      assertEquals(0, self.getIconIndex());
      // serialize rebuilds the loaded token exactly, escapes included, and it holds no ';' or ',';
      // the copy made by the constructor serializes the same.
      assertEquals(user, self.serialize());
      String s = self.serialize();
      assertTrue(s.indexOf(';') < 0 && s.indexOf(',') < 0);
      assertEquals(s, new Contact(self, false).serialize());
   }

   @Test
   public void messageTokensOfTheListRepliesParse() {
      String item0 = "0$Hello%3B%20there$NaN$-1$0$0$NaN$0$NaN";
      String item1 = "1$NaN$" + StringCodec.encode(FIX) + "$-1$0$0$NaN$0$NaN";
      String item4 = "4$NaN$NaN$-1$0$0$320X240$0$00ff7f80";
      // The items are joined with ',' and then encoded once, so they stay a single '$' field of a
      // single ';'-token.
      String m1 = "57$1001$Anna$37120000000$-1$NaN$0$u4%2Cu9$Hi%20all$0$1$0$1766030000000$NaN$"
            + StringCodec.encode(item0 + "," + item1 + "," + item4);
      // Its reply id of 57 points at m1; its item field is NaN, so both location and body are
      // null.
      String m2 = "58$4$Ben$NaN$57$NaN$1766030001000$NaN$Find%20Me$2$2$0$1766030000500$NaN$NaN";
      // request 18 reply payload: two header tokens, then one message per ';'-token
      StringTokenizer st = new StringTokenizer("2;30;" + m1 + ";" + m2, ";");
      st.nextToken();
      st.nextToken();
      Message a = new Message(st.nextToken(), false);
      Message b = new Message(st.nextToken(), false);
      assertEquals(57L, a.getId());
      assertEquals(1001L, a.getSenderId());
      assertEquals("u4,u9", a.getRecipients());
      assertEquals("Hi all", a.getTitle());
      assertEquals(0L, a.getReadTime());
      assertEquals(3, a.getItems().size());
      assertEquals("Hello; there", ((MessageItem) a.getItems().elementAt(0)).getText());
      GeoFix fix = a.getLocation();
      assertEquals(24.1, fix.getLongitude(), 1e-9);
      // The hex text of item4 becomes image bytes, two digits to a byte: 00, ff, 7f, 80.
      assertArrayEquals(new byte[] {0, (byte) 0xff, 0x7f, (byte) 0x80}, a.getImageData());
      assertEquals("4", a.getBody());
      assertEquals(57L, b.getReplyId());
      assertEquals(Message.TYPE_FIND_ME, b.getType());
      assertEquals(Message.STATUS_REPLY_ONLY, b.getStatus());
      assertNull(b.getLocation());
      assertNull(b.getBody());
      // serialize returns bytes; m1 comes back as the very same text.
      assertEquals(m1, new String(a.serialize()));
   }

   @Test
   public void postBodyReadsBackAsAReplyToken() {
      Message m = new Message("Find Me");
      m.setTimestamp(1766030000000L);
      m.setRecipients("u4,u9");
      m.setType((byte) 2);
      MessageItem text = MessageItem.create((byte) 0, false, false);
      text.setText("a;b,c$d Ж");
      m.addItem(text);
      MessageItem loc = MessageItem.create((byte) 1, true, false);
      loc.setLocation(new GeoFix(FIX));
      m.addItem(loc);
      String body = new String(m.serialize());
      // The posted body holds no ';', ',' or space, so it can be read back as a reply token, with
      // the text's ';', ',', '$', space and Cyrillic letter restored by decoding.
      assertTrue(body.indexOf(';') < 0 && body.indexOf(',') < 0 && body.indexOf(' ') < 0);
      Message r = new Message(body, false);
      assertEquals("Find Me", r.getTitle());
      assertEquals("u4,u9", r.getRecipients());
      assertEquals(1766030000000L, r.getTimestamp());
      assertEquals("a;b,c$d \u0416", ((MessageItem) r.getItems().elementAt(0)).getText());
      assertEquals(56.95, r.getLocation().getLatitude(), 1e-9);
      assertEquals(body, new String(r.serialize()));
   }
}
