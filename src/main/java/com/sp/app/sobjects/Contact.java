/*
 * Holds one person's 18 record fields plus view-only flags. serialize writes the '$' record and
 * deserialize reads it back in the same field order, so the two lists must change together; parse
 * and load are thin entry points to deserialize. The flags local, status, statusCode, owner,
 * visible, tracked and selected never enter the record. The copy constructor round-trips the
 * record and then copies those flags by hand. Many accessors are aliases over one field: phone,
 * name, nickname, password and id each have several names.
 */
package com.sp.app.sobjects;

import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.utils.StringCodec;
import lib.com.sp.common.utils.TextTokenizer;

/**
 * A person: the phone's own user (AppSettings.self) or a friend entry.
 *
 * Record form (one form for the RMS field 12, the start-up friends list, the user record reply of
 * request 1 and the "ud" value of request 2): 18 fields separated by '$', text fields
 * StringCodec-encoded, "NaN" for an empty or unknown value, never an empty field. The encoded form
 * contains no ';', ',' or '$' inside a field, so a record can sit in a ';'- or ','-separated list.
 *
 *   id$phone$name$nickname$email$password$userType$country$birthYear$accountState$
 *   groupState$since$shareState$iconType$groupType$trackUntil$location$lastSeen
 *
 * location is StringCodec.encode(GeoFix.serialize()) or "NaN"; numbers are decimal.
 * Example: 1001$37120000000$Anna$Anna$anna%40mail.lv$pw1$1$LV$1980$0$0$-1$0$1$-1$-1$NaN$NaN
 */
public final class Contact {

   /** Detail text shown while a contact has no location. */
   public static String loadingText = "...";

   /**
    * Defaults of a fresh contact; serialize on new Contact() writes id -1, birthYear 1980, since,
    * trackUntil and groupType -1, and "NaN" for the location.
    */
   private long id = -1L;
   private String phone = "NaN";
   private String name = "NaN";
   private String nickname = "NaN";
   private String email = "NaN";
   private String password = "NaN";
   private byte userType = 0;
   private String country = "NaN";
   private int birthYear = 1980;
   private int accountState = 0;
   private byte groupState = 0;
   private long since = -1L;
   private int shareState = 0;
   private int iconType = -1;
   private int groupType = -1;
   private long trackUntil = -1L;
   /**
    * Null means no fix yet; it is written as "NaN", and getDetail shows loadingText while it stays
    * null.
    */
   private GeoFix location = null;
   private String lastSeen = "NaN";

   // Local state, not part of the record
   private boolean local = false;
   /**
    * Each contact starts with its own StatusInfo, but the copy constructor shares the source's
    * instance, so report settings changed through a copy also change on the source.
    */
   private StatusInfo status = new StatusInfo();
   private int statusCode = 0;
   private boolean owner = false;
   private boolean visible = false;
   private boolean tracked = false;
   private boolean selected = false;

   public Contact() {
   }

   /**
    * Copy; selected becomes the given flag.
    */
   public Contact(Contact src, boolean selected) {
      // The record round-trip copies the 18 fields. Deserialize builds a new GeoFix from the text,
      // and the next line replaces it with the source's own object, so both contacts hold the same
      // fix.
      this.deserialize(src.serialize());
      this.location = src.location;
      this.local = src.local;
      // The StatusInfo is shared, not duplicated.
      this.status = src.status;
      this.statusCode = src.statusCode;
      this.owner = src.owner;
      this.visible = src.visible;
      this.tracked = src.tracked;
      this.selected = selected;
   }

   public static Contact parse(String record) {
      Contact c = new Contact();
      c.deserialize(record);
      return c;
   }

   private static String enc(String s) {
      // Null and empty strings both become "NaN", so every field keeps a token and the positions
      // read by deserialize stay aligned.
      return (s == null || s.length() == 0) ? "NaN" : StringCodec.encode(s);
   }

   public String serialize() {
      StringBuffer sb = new StringBuffer();
      // Numeric fields go out as plain decimals without encoding. The field order here is the
      // order deserialize reads.
      sb.append(id).append('$');
      sb.append(enc(phone)).append('$');
      sb.append(enc(name)).append('$');
      sb.append(enc(nickname)).append('$');
      sb.append(enc(email)).append('$');
      sb.append(enc(password)).append('$');
      sb.append(userType).append('$');
      sb.append(enc(country)).append('$');
      sb.append(birthYear).append('$');
      sb.append(accountState).append('$');
      sb.append(groupState).append('$');
      sb.append(since).append('$');
      sb.append(shareState).append('$');
      sb.append(iconType).append('$');
      sb.append(groupType).append('$');
      sb.append(trackUntil).append('$');
      // The GeoFix text is StringCodec-encoded again, so its own separators cannot split this
      // record.
      sb.append(location != null ? StringCodec.encode(location.serialize()) : "NaN").append('$');
      sb.append(enc(lastSeen));
      return sb.toString();
   }

   /**
    * Reads a record written by serialize. A "NaN" location keeps the current one. A parse failure
    * stops at that field.
    */
   public void deserialize(String record) {
      // Fields are assigned one by one. A missing token or bad number stops at that field: earlier
      // fields are already updated and later ones keep their old values. For example, if birthYear
      // is "abc", id through country change while birthYear onward stay as they were. The error is
      // printed, not thrown.
      try {
         TextTokenizer tk = new TextTokenizer(record, "$");
         id = Long.parseLong(tk.nextToken());
         phone = StringCodec.decode(tk.nextToken());
         name = StringCodec.decode(tk.nextToken());
         nickname = StringCodec.decode(tk.nextToken());
         email = StringCodec.decode(tk.nextToken());
         password = StringCodec.decode(tk.nextToken());
         userType = Byte.parseByte(tk.nextToken());
         country = StringCodec.decode(tk.nextToken());
         birthYear = Integer.parseInt(tk.nextToken());
         accountState = Integer.parseInt(tk.nextToken());
         groupState = Byte.parseByte(tk.nextToken());
         since = Long.parseLong(tk.nextToken());
         shareState = Integer.parseInt(tk.nextToken());
         iconType = Integer.parseInt(tk.nextToken());
         groupType = Integer.parseInt(tk.nextToken());
         trackUntil = Long.parseLong(tk.nextToken());
         String fix = tk.nextToken();
         // The check is startsWith, so any token beginning with "NaN" counts as no fix and the
         // current location stays. This lets load on an existing contact refresh the other fields
         // without clearing a known position.
         if (!fix.startsWith("NaN")) location = new GeoFix(StringCodec.decode(fix));
         lastSeen = StringCodec.decode(tk.nextToken());
      } catch (Exception e) {
         System.out.println("Contact.deserialize->" + e);
      }
   }

   public void load(String record) {
      deserialize(record);
   }

   // Identity
   public long getId() { return id; }
   public void setId(long id) { this.id = id; }
   /**
    * getId, getUserId, setId, setUserId and setRecordId all read or write the same id field.
    */
   public long getUserId() { return id; }
   public void setUserId(long id) { this.id = id; }
   public void setRecordId(long id) { this.id = id; }

   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getNickname() { return nickname; }
   public void setNickname(String nickname) { this.nickname = nickname; }
   /**
    * The display name is the name field, and the surname is the nickname field.
    */
   public String getDisplayName() { return name; }
   public String getSurname() { return nickname; }

   public String getPhone() { return phone; }
   public void setPhone(String phone) { this.phone = phone; }
   public String getNumber() { return phone; }
   public void setNumber(String phone) { this.phone = phone; }
   public String getMsisdn() { return phone; }
   public void setMsisdn(String phone) { this.phone = phone; }
   public void setPhoneNumber(String phone) { this.phone = phone; }

   // Map label lines and list detail lines
   public String getTitle() { return name; }
   public String getSubtitle() { return getDetail(); }
   /**
    * The text switches on whether a location is set, not on lastSeen. A contact with a fix shows
    * lastSeen as stored, even while it is still the default.
    */
   public String getDetail() { return location == null ? loadingText : lastSeen; }
   public String getDescription() { return getDetail(); }

   // Owner profile
   public String getPassword() { return password; }
   public void setPassword(String password) { this.password = password; }
   /**
    * The PIN and the password are the same field.
    */
   public String getPin() { return password; }
   public void setUserType(byte userType) { this.userType = userType; }
   public void setCountry(String country) { this.country = country; }
   public String getCountryCode() { return country; }
   public String getEmail() { return email; }
   public void setEmail(String email) { this.email = email; }
   /**
    * setBirthYear casts its argument to Integer, so callers must pass the boxed value returned
    * here or another Integer. Any other type throws ClassCastException.
    */
   public Integer getBirthYear() { return new Integer(birthYear); }
   public void setBirthYear(Object year) { this.birthYear = ((Integer) year).intValue(); }
   public int getAccountState() { return accountState; }

   public void setOwner(boolean owner) { this.owner = owner; }
   public boolean isVisible() { return visible; }
   public void setVisible(boolean visible) { this.visible = visible; }
   public void setLocal(boolean local) { this.local = local; }
   /** Group chosen for new photo-tags: the owner's report status. */
   public int getSelectedGroup() { return status.getStatus(); }

   // Status, tracking, state
   public StatusInfo getStatus() { return status; }
   public void setStatus(StatusInfo status) { this.status = status; }
   public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
   /** 1 = blocked (request 23), 0 = not. */
   public void setShareState(int shareState) { this.shareState = shareState; }
   public int getShareState() { return shareState; }
   public int getGroupState() { return groupState; }
   /** Index into the four person icons: local user 0/1, friend 2/3; icon type 1 = the second. */
   public int getIconIndex() { return (local ? 0 : 2) + (iconType == 1 ? 1 : 0); }
   /**
    * The type is the icon index, not userType or groupType.
    */
   public int getType() { return getIconIndex(); }
   public void setGroupState(byte groupState) { this.groupState = groupState; }
   public void setSince(long since) { this.since = since; }
   public int getIconType() { return iconType; }
   public int getGroupType() { return groupType; }
   public long getTrackUntil() { return trackUntil; }

   public GeoFix getLocation() { return location; }
   public void setLocation(GeoFix location) { this.location = location; }
   public GeoFix getPlace() { return location; }
   public GeoFix getFix() { return location; }
   public void setLastSeen(String lastSeen) { this.lastSeen = lastSeen; }
   public void setTracked(boolean tracked) { this.tracked = tracked; }
   /**
    * The same visible flag is behind setVisible and isVisible.
    */
   public void setVisibleOnMap(boolean visibleOnMap) { this.visible = visibleOnMap; }
   public boolean isTracked() { return tracked; }

   public boolean isSelected() { return selected; }
   public void setSelected(boolean selected) { this.selected = selected; }
   /**
    * The checked and selected accessors share one flag, which the copy constructor sets from its
    * argument rather than from the source.
    */
   public boolean isChecked() { return selected; }
   public void setChecked(boolean selected) { this.selected = selected; }
}
