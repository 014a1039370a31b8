package com.sp.app.sobjects;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.utils.StringCodec;
import lib.com.sp.common.utils.TextTokenizer;

/**
 * A message, geo-tag or bookmark: header fields plus a list of MessageItem parts.
 *
 * Record form (the POST body of requests 17 and 22 from serialize(), and one ';'-token of the
 * replies of requests 18 and 19 read by Message(String,boolean)): 15 fields separated by '$',
 * text fields StringCodec-encoded, "NaN" for empty, never an empty field, no ';' or ',':
 *
 *   id$senderId$senderName$senderMsisdn$replyId$eventText$readTime$recipients$title$type$
 *   status$group$timestamp$scope$items
 *
 * ids and times are decimal longs (-1 = none, readTime 0 = unread); recipients is the raw list
 * such as "u4,u9" encoded ("NaN" = own geo-tag); items is StringCodec.encode of the MessageItem
 * records joined with ',' ("NaN" when there are none).
 * Example: 57$1001$Anna$37120000000$-1$NaN$0$u4%2Cu9$Hello...$0$1$0$1766030000000$NaN$
 *          0%240%24Hello%2520there%24NaN%24-1%240%240%24NaN%240%24NaN
 *
 * getBody() and getMeta() are the raw "m" and "al" values of request 17: the byte count of the
 * image data (null when the message has none) and the encoded title.
 */
public final class Message {

   public static final int TYPE_TEXT = 0;
   public static final int TYPE_LOCATION = 1;
   public static final int TYPE_FIND_ME = 2;
   public static final int TYPE_SOS = 3;
   public static final int TYPE_IMAGE = 4;
   public static final int TYPE_NEW = 5;
   public static final int TYPE_LINK = 6;
   public static final int TYPE_NOTIFY = 7;
   public static final int TYPE_DELETED = 8;

   /** Normal message; 0 is drawn with a warning mark. */
   private static final int STATUS_NORMAL = 1;
   public static final int STATUS_REPLY_ONLY = 2;
   public static final int STATUS_CONTACT_ALLOWED = 3;

   /** Icons by TYPE_* index, filled by MainMenu. */
   public static Image[] icons = new Image[9];
   public static int defaultIcon = TYPE_TEXT;
   public static String readLabel = "";
   public static String unreadLabel = "";

   private long id = -1L;
   private long senderId = -1L;
   private String senderName = "NaN";
   private String senderMsisdn = "NaN";
   private long replyId = -1L;
   private String eventText = "NaN";
   private long readTime = 0L;
   private String recipients = "NaN";
   private String title = "NaN";
   private byte type = 0;
   private int status = STATUS_NORMAL;
   private byte group = 0;
   private long timestamp = System.currentTimeMillis();
   private String scope = "NaN";
   private Vector items = new Vector();

   // Local state, not part of the record
   private boolean loaded = false;
   private boolean selected = false;
   private int icon = -1;

   public Message() {
   }

   public Message(String title) {
      this.title = title;
   }

   public Message(Message src) {
      this(src, src.loaded);
   }

   /**
    * Copy with the given loaded state.
    */
   public Message(Message src, boolean loaded) {
      this.id = src.id;
      this.senderId = src.senderId;
      this.senderName = src.senderName;
      this.senderMsisdn = src.senderMsisdn;
      this.replyId = src.replyId;
      this.eventText = src.eventText;
      this.readTime = src.readTime;
      this.recipients = src.recipients;
      this.title = src.title;
      this.type = src.type;
      this.status = src.status;
      this.group = src.group;
      this.timestamp = src.timestamp;
      this.scope = src.scope;
      for (int i = 0; i < src.items.size(); i++) this.items.addElement(src.items.elementAt(i));
      this.selected = src.selected;
      this.icon = src.icon;
      this.loaded = loaded;
   }

   /**
    * Reads one record as serialize writes it. A parse failure stops at that field.
    */
   public Message(String record, boolean loaded) {
      this.loaded = loaded;
      try {
         TextTokenizer tk = new TextTokenizer(record, "$");
         id = Long.parseLong(tk.nextToken());
         senderId = Long.parseLong(tk.nextToken());
         senderName = StringCodec.decode(tk.nextToken());
         senderMsisdn = StringCodec.decode(tk.nextToken());
         replyId = Long.parseLong(tk.nextToken());
         eventText = StringCodec.decode(tk.nextToken());
         readTime = Long.parseLong(tk.nextToken());
         recipients = StringCodec.decode(tk.nextToken());
         title = StringCodec.decode(tk.nextToken());
         type = Byte.parseByte(tk.nextToken());
         status = Integer.parseInt(tk.nextToken());
         group = Byte.parseByte(tk.nextToken());
         timestamp = Long.parseLong(tk.nextToken());
         scope = StringCodec.decode(tk.nextToken());
         String list = tk.nextToken();
         if (!list.startsWith("NaN")) {
            TextTokenizer it = new TextTokenizer(StringCodec.decode(list), ",");
            while (it.hasMoreTokens()) items.addElement(MessageItem.parse(it.nextToken()));
         }
      } catch (Exception e) {
         System.out.println("Message(record)->" + e);
      }
   }

   private static String enc(String s) {
      return (s == null || s.length() == 0) ? "NaN" : StringCodec.encode(s);
   }

   public byte[] serialize() {
      StringBuffer sb = new StringBuffer();
      sb.append(id).append('$');
      sb.append(senderId).append('$');
      sb.append(enc(senderName)).append('$');
      sb.append(enc(senderMsisdn)).append('$');
      sb.append(replyId).append('$');
      sb.append(enc(eventText)).append('$');
      sb.append(readTime).append('$');
      sb.append(enc(recipients)).append('$');
      sb.append(enc(title)).append('$');
      sb.append(type).append('$');
      sb.append(status).append('$');
      sb.append(group).append('$');
      sb.append(timestamp).append('$');
      sb.append(enc(scope)).append('$');
      if (items.size() == 0) {
         sb.append("NaN");
      } else {
         StringBuffer list = new StringBuffer();
         for (int i = 0; i < items.size(); i++) {
            if (i > 0) list.append(',');
            list.append(((MessageItem) items.elementAt(i)).serialize());
         }
         sb.append(StringCodec.encode(list.toString()));
      }
      return sb.toString().getBytes();
   }

   public static Image iconFor(int kind) {
      return icons[kind];
   }

   public long getId() { return id; }
   public void setServerId(long id) { this.id = id; }

   public String getTitle() { return title; }
   public void setTitle(String title) { this.title = title; }

   public long getTimestamp() { return timestamp; }
   public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

   public String getRecipients() { return recipients; }
   public void setRecipients(String recipients) { this.recipients = recipients; }

   public void setGroup(byte group) { this.group = group; }

   public int getType() { return type; }
   public void setType(byte type) { this.type = type; }
   public int getStatus() { return status; }

   public void addItem(MessageItem item) { items.addElement(item); }
   public Vector getItems() { return items; }

   /** The location of the first item that has one, or null. */
   public GeoFix getLocation() {
      for (int i = 0; i < items.size(); i++) {
         MessageItem item = (MessageItem) items.elementAt(i);
         if (item.getLocation() != null) return item.getLocation();
      }
      return null;
   }

   /** The referenced message id of the first reference item, or -1. */
   public long getReferenceId() {
      for (int i = 0; i < items.size(); i++) {
         MessageItem item = (MessageItem) items.elementAt(i);
         if (item.getType() == 2) return item.getReference();
      }
      return -1L;
   }

   /** The data of the first item that has some, or null. */
   public byte[] getImageData() {
      for (int i = 0; i < items.size(); i++) {
         MessageItem item = (MessageItem) items.elementAt(i);
         if (item.getData() != null) return item.getData();
      }
      return null;
   }

   public String getBody() {
      byte[] data = getImageData();
      return data == null ? null : String.valueOf(data.length);
   }

   public String getMeta() { return enc(title); }

   public long getSenderId() { return senderId; }
   public String getSenderName() { return senderName; }
   public String getSenderMsisdn() { return senderMsisdn; }
   public long getReplyId() { return replyId; }
   public String getEventText() { return eventText; }

   /** Called with each id of the request 20 reply; the message then counts as loaded. */
   public void markRead(String id) { this.loaded = true; }
   public long getReadTime() { return readTime; }
   public void setReadTime(long readTime) { this.readTime = readTime; }
   public boolean isLoaded() { return loaded; }

   public boolean isSelected() { return selected; }
   public void setSelected(boolean selected) { this.selected = selected; }

   public void setIcon(int icon) { this.icon = icon; }

   /** The set icon, or one chosen by content. */
   public Image getIcon() {
      int i = icon;
      if (i < 0) {
         if (type == TYPE_SOS || type == TYPE_FIND_ME) i = type;
         else if (getImageData() != null) i = TYPE_IMAGE;
         else if (getReferenceId() != -1L) i = TYPE_LINK;
         else if (getLocation() != null) i = TYPE_LOCATION;
         else i = TYPE_TEXT;
      }
      return icons[i];
   }

   /** Second label line on the map: read or unread. */
   public String getDetail() { return readTime > 0 ? readLabel : unreadLabel; }

   public void setScope(String scope) { this.scope = scope; }
}
