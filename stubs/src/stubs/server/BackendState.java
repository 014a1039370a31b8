/*
 * Part of the stand-in backend (not part of the app): the state of stubs.server.Backend and its
 * state file. The real KidsLocator service cannot be had; this keeps what the phones send.
 *
 * State file: UTF-8 text, one record a line, "#" lines are comments. A line is a kind letter and
 * key=value pairs separated by single spaces; every value is percent-encoded UTF-8 (as the app's
 * StringCodec writes it), "NaN" for none. Kinds:
 *   N next ids:   user, msg, group
 *   U user:       id phone model name nickname email password(=PIN) userType country birthYear
 *                 accountState registered paidUntil blocked fix reportFlag session banned
 *   F friend:     uid fid name iconType groupType trackUntil groupState since
 *   G group:      uid gid name start end
 *   M message:    id sender to reads deleted rec   (rec = the Message record, to/deleted = ids
 *                 "4,9", reads = "4:<ms>,9:<ms>")
 *   S session:    token uid desc start reports fix
 *   Y payment:    token uid kind product period created status   (status stays "pending")
 *   P place:      name address lat lng   (added to the built-in place table)
 * An account is blocked by setting "blocked" of its U line to a reason (while the backend is
 * stopped); "accountState" above 0 makes registration refuse the phone. paidUntil is never
 * reported later than the current time, so no account ever shows as paid.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class BackendState {

   static final class User {
      long id;
      String phone = "NaN", model = "NaN", name = "NaN", nickname = "NaN", email = "NaN", password = "NaN",
            country = "NaN", blocked = "NaN", fix = "NaN", reportFlag = "NaN", session = "NaN";
      int userType = 0, birthYear = 1980, accountState = 0;
      long registered, paidUntil;
      final Map<Long, Friend> friends = new LinkedHashMap<>();
      final Set<Long> banned = new LinkedHashSet<>();
      final Map<Long, Group> groups = new LinkedHashMap<>();
   }

   static final class Friend {
      long id;
      String name = "NaN";
      int iconType = -1, groupType = -1, groupState = 0;
      long trackUntil = -1, since = -1;
   }

   static final class Group {
      long id;
      String name = "NaN";
      int start = -1, end = -1;
   }

   /** A stored message or geo-tag: the Message record fields, its recipients and their state. */
   static final class Msg {
      long id, sender;
      String[] rec = new String[15];
      final Set<Long> to = new LinkedHashSet<>();
      final Map<Long, Long> reads = new LinkedHashMap<>();
      final Set<Long> deleted = new LinkedHashSet<>();
   }

   static final class Session {
      String token, desc = "NaN", fix = "NaN";
      long uid, start;
      int reports;
   }

   static final class Payment {
      String token, kind, product = "NaN", period = "NaN", status = "pending";
      long uid, created;
   }

   static final class Place {
      final String name, address;
      final double lat, lng;

      Place(String name, String address, double lat, double lng) {
         this.name = name;
         this.address = address;
         this.lat = lat;
         this.lng = lng;
      }
   }

   /** The built-in place table: the app's default map centres by dial code and a few streets. */
   static final Place[] PLACES = {
      new Place("Riga", "Riga, Latvia", 56.9496, 24.1052),
      new Place("Riga Brivibas", "Brivibas iela 1, Riga, Latvia", 56.9514, 24.1133),
      new Place("Riga Doma", "Doma laukums 1, Riga, Latvia", 56.9490, 24.1048),
      new Place("Jurmala", "Jomas iela 1, Jurmala, Latvia", 56.9680, 23.7704),
      new Place("Vilnius", "Gedimino prospektas 1, Vilnius, Lithuania", 54.6872, 25.2797),
      new Place("Kaunas", "Laisves aleja 1, Kaunas, Lithuania", 54.8985, 23.9036),
      new Place("Sofia", "Vitosha 1, Sofia, Bulgaria", 42.6977, 23.3219),
      new Place("Plovdiv", "Glavna 1, Plovdiv, Bulgaria", 42.1354, 24.7453),
      new Place("Tel Aviv", "Dizengoff 1, Tel Aviv, Israel", 32.0853, 34.7818),
      new Place("Jerusalem", "Jaffa Road 1, Jerusalem, Israel", 31.7683, 35.2137),
      new Place("Haifa", "HaNassi 1, Haifa, Israel", 32.7940, 34.9896),
      new Place("Strasbourg", "Place Kleber 1, Strasbourg, France", 48.5835, 7.7458),
      new Place("Kehl", "Hauptstrasse 1, Kehl, Germany", 48.5727, 7.8157),
      new Place("Moscow", "Red Square 1, Moscow, Russia", 55.7539, 37.6208),
      new Place("Tallinn", "Raekoja plats 1, Tallinn, Estonia", 59.4370, 24.7454),
   };

   final File file;
   long nextUser = 1001, nextMsg = 1, nextGroup = 1;
   final Map<Long, User> users = new TreeMap<>();
   final TreeMap<Long, Msg> msgs = new TreeMap<>();
   final Map<String, Session> sessions = new LinkedHashMap<>();
   final List<Payment> payments = new ArrayList<>();
   final List<Place> places = new ArrayList<>();

   BackendState(File file) throws IOException {
      this.file = file;
      for (Place p : PLACES) places.add(p);
      if (file.exists()) load();
   }

   User userByPhone(String digits) {
      for (User u : users.values()) if (u.phone.equals(digits)) return u;
      return null;
   }

   // ---- text helpers shared with Backend ----

   /** The app's StringCodec.encode: UTF-8, only A-Za-z0-9 - _ . * kept; "NaN" for null/empty. */
   static String enc(String s) {
      if (s == null || s.length() == 0) return "NaN";
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      StringBuilder sb = new StringBuilder();
      for (byte x : b) {
         int c = x & 0xFF;
         if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
               || c == '.' || c == '*') sb.append((char) c);
         else sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
      return sb.toString();
   }

   /** The app's StringCodec.decode, lenient: '+' is a space, a bad "%" sequence stays as it is. */
   static String dec(String s) {
      if (s == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] raw = s.getBytes(StandardCharsets.UTF_8);
      for (int i = 0; i < raw.length; i++) {
         int c = raw[i] & 0xFF;
         if (c == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
            out.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
            i += 2;
         } else out.write(c == '+' ? ' ' : c);
      }
      try {
         return out.toString("UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   private static int hex(byte b) {
      return Character.digit((char) (b & 0xFF), 16);
   }

   // ---- state file ----

   private void load() throws IOException {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         line = line.trim();
         if (line.length() == 0 || line.startsWith("#")) continue;
         Map<String, String> f = new LinkedHashMap<>();
         String[] parts = line.split(" ");
         for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) f.put(parts[i].substring(0, eq), dec(parts[i].substring(eq + 1)));
         }
         try {
            loadRecord(parts[0], f);
         } catch (RuntimeException e) {
            System.err.println("backend: state line skipped (" + e + "): " + line);
         }
      }
   }

   private static long num(Map<String, String> f, String k, long dflt) {
      String v = f.get(k);
      if (v == null || v.startsWith("NaN") || v.length() == 0) return dflt;
      return Long.parseLong(v.trim());
   }

   private static String str(Map<String, String> f, String k) {
      String v = f.get(k);
      return v == null || v.length() == 0 ? "NaN" : v;
   }

   private static List<Long> ids(String list) {
      List<Long> r = new ArrayList<>();
      if (list == null) return r;
      for (String t : list.split(",")) {
         t = t.trim();
         if (t.length() > 0 && !t.startsWith("NaN")) r.add(Long.parseLong(t));
      }
      return r;
   }

   private void loadRecord(String kind, Map<String, String> f) {
      if (kind.equals("N")) {
         nextUser = num(f, "user", nextUser);
         nextMsg = num(f, "msg", nextMsg);
         nextGroup = num(f, "group", nextGroup);
      } else if (kind.equals("U")) {
         User u = new User();
         u.id = num(f, "id", -1);
         u.phone = str(f, "phone");
         u.model = str(f, "model");
         u.name = str(f, "name");
         u.nickname = str(f, "nickname");
         u.email = str(f, "email");
         u.password = str(f, "password");
         u.userType = (int) num(f, "userType", 0);
         u.country = str(f, "country");
         u.birthYear = (int) num(f, "birthYear", 1980);
         u.accountState = (int) num(f, "accountState", 0);
         u.registered = num(f, "registered", 0);
         u.paidUntil = num(f, "paidUntil", u.registered);
         u.blocked = str(f, "blocked");
         u.fix = str(f, "fix");
         u.reportFlag = str(f, "reportFlag");
         u.session = str(f, "session");
         u.banned.addAll(ids(f.get("banned")));
         users.put(u.id, u);
         nextUser = Math.max(nextUser, u.id + 1);
      } else if (kind.equals("F")) {
         User u = users.get(num(f, "uid", -1));
         Friend fr = new Friend();
         fr.id = num(f, "fid", -1);
         fr.name = str(f, "name");
         fr.iconType = (int) num(f, "iconType", -1);
         fr.groupType = (int) num(f, "groupType", -1);
         fr.trackUntil = num(f, "trackUntil", -1);
         fr.groupState = (int) num(f, "groupState", 0);
         fr.since = num(f, "since", -1);
         u.friends.put(fr.id, fr);
      } else if (kind.equals("G")) {
         User u = users.get(num(f, "uid", -1));
         Group g = new Group();
         g.id = num(f, "gid", -1);
         g.name = str(f, "name");
         g.start = (int) num(f, "start", -1);
         g.end = (int) num(f, "end", -1);
         u.groups.put(g.id, g);
         nextGroup = Math.max(nextGroup, g.id + 1);
      } else if (kind.equals("M")) {
         Msg m = new Msg();
         m.id = num(f, "id", -1);
         m.sender = num(f, "sender", -1);
         m.rec = str(f, "rec").split("\\$", -1);
         if (m.rec.length != 15) throw new IllegalArgumentException("record has " + m.rec.length + " fields");
         m.to.addAll(ids(f.get("to")));
         m.deleted.addAll(ids(f.get("deleted")));
         String reads = f.get("reads");
         if (reads != null && !reads.startsWith("NaN")) {
            for (String t : reads.split(",")) {
               int c = t.indexOf(':');
               if (c > 0) m.reads.put(Long.parseLong(t.substring(0, c)), Long.parseLong(t.substring(c + 1)));
            }
         }
         msgs.put(m.id, m);
         nextMsg = Math.max(nextMsg, m.id + 1);
      } else if (kind.equals("S")) {
         Session s = new Session();
         s.token = str(f, "token");
         s.uid = num(f, "uid", -1);
         s.desc = str(f, "desc");
         s.start = num(f, "start", 0);
         s.reports = (int) num(f, "reports", 0);
         s.fix = str(f, "fix");
         sessions.put(s.token, s);
      } else if (kind.equals("Y")) {
         Payment p = new Payment();
         p.token = str(f, "token");
         p.uid = num(f, "uid", -1);
         p.kind = str(f, "kind");
         p.product = str(f, "product");
         p.period = str(f, "period");
         p.created = num(f, "created", 0);
         p.status = str(f, "status");
         payments.add(p);
      } else if (kind.equals("P")) {
         places.add(new Place(str(f, "name"), str(f, "address"), Double.parseDouble(str(f, "lat")),
               Double.parseDouble(str(f, "lng"))));
      } else {
         throw new IllegalArgumentException("unknown kind " + kind);
      }
   }

   private static String join(Iterable<Long> ids) {
      StringBuilder sb = new StringBuilder();
      for (Long id : ids) sb.append(sb.length() > 0 ? "," : "").append(id);
      return sb.length() == 0 ? "NaN" : sb.toString();
   }

   private static void line(StringBuilder sb, String kind, Object... kv) {
      sb.append(kind);
      for (int i = 0; i < kv.length; i += 2) sb.append(' ').append(kv[i]).append('=').append(enc(String.valueOf(kv[i + 1])));
      sb.append('\n');
   }

   /** Writes the whole state to a temporary file and moves it over the state file. */
   void save() throws IOException {
      StringBuilder sb = new StringBuilder();
      sb.append("# KidsLocator stand-in backend state (stubs.server.Backend); format: see BackendState.java\n");
      line(sb, "N", "user", nextUser, "msg", nextMsg, "group", nextGroup);
      for (User u : users.values()) {
         line(sb, "U", "id", u.id, "phone", u.phone, "model", u.model, "name", u.name, "nickname", u.nickname,
               "email", u.email, "password", u.password, "userType", u.userType, "country", u.country,
               "birthYear", u.birthYear, "accountState", u.accountState, "registered", u.registered,
               "paidUntil", u.paidUntil, "blocked", u.blocked, "fix", u.fix, "reportFlag", u.reportFlag,
               "session", u.session, "banned", join(u.banned));
         for (Friend fr : u.friends.values())
            line(sb, "F", "uid", u.id, "fid", fr.id, "name", fr.name, "iconType", fr.iconType, "groupType",
                  fr.groupType, "trackUntil", fr.trackUntil, "groupState", fr.groupState, "since", fr.since);
         for (Group g : u.groups.values())
            line(sb, "G", "uid", u.id, "gid", g.id, "name", g.name, "start", g.start, "end", g.end);
      }
      for (Msg m : msgs.values()) {
         StringBuilder reads = new StringBuilder();
         for (Map.Entry<Long, Long> e : m.reads.entrySet())
            reads.append(reads.length() > 0 ? "," : "").append(e.getKey()).append(':').append(e.getValue());
         line(sb, "M", "id", m.id, "sender", m.sender, "to", join(m.to), "reads", reads.length() == 0 ? "NaN" : reads,
               "deleted", join(m.deleted), "rec", String.join("$", m.rec));
      }
      for (Session s : sessions.values())
         line(sb, "S", "token", s.token, "uid", s.uid, "desc", s.desc, "start", s.start, "reports", s.reports, "fix", s.fix);
      for (Payment p : payments)
         line(sb, "Y", "token", p.token, "uid", p.uid, "kind", p.kind, "product", p.product, "period", p.period,
               "created", p.created, "status", p.status);
      for (int i = PLACES.length; i < places.size(); i++) {
         Place p = places.get(i);
         line(sb, "P", "name", p.name, "address", p.address, "lat", p.lat, "lng", p.lng);
      }
      File dir = file.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      File tmp = new File(dir, file.getName() + ".tmp");
      Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }
}
