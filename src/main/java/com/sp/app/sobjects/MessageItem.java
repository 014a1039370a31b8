package com.sp.app.sobjects;

import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.utils.StringCodec;
import lib.com.sp.common.utils.TextTokenizer;

/**
 * One part of a Message. Types: 0 text, 1 location, 2 reference to another message, 4 image or
 * attachment (data), 6 Find Me marker, 8/9 role notices.
 *
 * Record form (nested, always StringCodec-encoded again by Message): 9 fields separated by '$',
 *   type$text$location$refId$kind$format$name$index$data
 * text and name StringCodec-encoded ("NaN" when empty), location
 * StringCodec.encode(GeoFix.serialize()) or "NaN", data lowercase hex of the bytes or "NaN".
 * Example: 0$Hello%20there$NaN$-1$0$0$NaN$0$NaN
 */
public final class MessageItem {

   private byte type;
   private String text = "NaN";
   private GeoFix location = null;
   private long refId = -1L;
   private byte kind = 0;
   private byte format = 0;
   private String name = "NaN";
   private byte index = 0;
   private byte[] data = null;

   private MessageItem(byte type) {
      this.type = type;
   }

   /**
    * The two flags are accepted as the callers pass them; the item type alone decides what the
    * item holds.
    */
   public static MessageItem create(byte type, boolean located, boolean shown) {
      return new MessageItem(type);
   }

   public int getType() { return type; }
   public String getText() { return text; }
   public void setText(String text) { this.text = text; }
   public GeoFix getLocation() { return location; }
   public void setLocation(GeoFix location) { this.location = location; }
   public long getRefId() { return refId; }
   public void setRefId(long refId) { this.refId = refId; }
   public long getReference() { return refId; }
   public void setKind(byte kind) { this.kind = kind; }
   public void setFormat(byte format) { this.format = format; }
   public void setName(String name) { this.name = name; }
   /** The image size label, e.g. "320X240"; kept in the name field. */
   public void setLabel(String label) { this.name = label; }
   public void setIndex(byte index) { this.index = index; }
   public byte[] getData() { return data; }
   public void setData(byte[] data) { this.data = data; }

   private static String enc(String s) {
      return (s == null || s.length() == 0) ? "NaN" : StringCodec.encode(s);
   }

   private static final String HEX = "0123456789abcdef";

   String serialize() {
      StringBuffer sb = new StringBuffer();
      sb.append(type).append('$');
      sb.append(enc(text)).append('$');
      sb.append(location != null ? StringCodec.encode(location.serialize()) : "NaN").append('$');
      sb.append(refId).append('$');
      sb.append(kind).append('$');
      sb.append(format).append('$');
      sb.append(enc(name)).append('$');
      sb.append(index).append('$');
      if (data == null || data.length == 0) {
         sb.append("NaN");
      } else {
         for (int i = 0; i < data.length; i++) {
            sb.append(HEX.charAt((data[i] >> 4) & 0x0f));
            sb.append(HEX.charAt(data[i] & 0x0f));
         }
      }
      return sb.toString();
   }

   static MessageItem parse(String record) {
      TextTokenizer tk = new TextTokenizer(record, "$");
      MessageItem item = new MessageItem(Byte.parseByte(tk.nextToken()));
      item.text = StringCodec.decode(tk.nextToken());
      String fix = tk.nextToken();
      if (!fix.startsWith("NaN")) item.location = new GeoFix(StringCodec.decode(fix));
      item.refId = Long.parseLong(tk.nextToken());
      item.kind = Byte.parseByte(tk.nextToken());
      item.format = Byte.parseByte(tk.nextToken());
      item.name = StringCodec.decode(tk.nextToken());
      item.index = Byte.parseByte(tk.nextToken());
      String hex = tk.nextToken();
      if (!hex.startsWith("NaN")) {
         item.data = new byte[hex.length() / 2];
         for (int i = 0; i < item.data.length; i++) {
            item.data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
         }
      }
      return item;
   }
}
