/*
 * Stand-in for the KidsLocator service backend (not part of the app). The real server cannot be
 * had, so this small replacement, written from the app's side of the protocol alone
 * (com.sp.app.services.ServiceRequest, com.sp.app.services.map.
 * MapServiceRequest and the record forms of com.sp.app.sobjects), answers the app's requests on
 * 127.0.0.1 and keeps what the phones send in a state file (see BackendState).
 *
 * Paths: /reg-gateway/gateway (registration, ?rid=0&pn=&mod=), /fm-server/gateway (sid 1-99),
 * /new-services/gateway (sid 101-105), /gis-broker/gis-broker (sid 14 map image, 15 point to
 * address, 16 address to point). Every answer is HTTP 200 with a UTF-8 text body without a
 * trailing newline ("ok - " + data for sid < 10, "ok -- " + data for sid >= 10, an "err" text
 * otherwise; the error of sid 5 and 8 is "err - <code>"), or a PNG for the map image. The request
 * line is read leniently (the app sends query values unescaped): the target is everything between
 * the first space and the last " HTTP/".
 *
 * The account check stays in force: no reply ever reports an account paid (the paid-until date
 * of start-up is never ahead of now, so the app shows its payment reminder), a PayPal token is
 * for a payment that never completes, and an account is blocked only where its state says so.
 * SMS payment (102) is served in SMS_COUNTRIES only; the OVI link (103) is a page of this server.
 *
 * Start: java -cp <classes> stubs.server.Backend [port [stateFile]]
 * System properties: backend.port (8765), backend.state (~/.kidslocator-backend/backend-state.txt),
 * backend.version (server app version sent at start-up, 1.39), backend.smsNumber (1897),
 * backend.log (true).
 */
package stubs.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import stubs.server.BackendState.Friend;
import stubs.server.BackendState.Group;
import stubs.server.BackendState.Msg;
import stubs.server.BackendState.Payment;
import stubs.server.BackendState.Place;
import stubs.server.BackendState.Session;
import stubs.server.BackendState.User;

import static stubs.server.BackendState.dec;
import static stubs.server.BackendState.enc;

public final class Backend {
   public static final int DEFAULT_PORT = 8765;
   public static final String PORT_PROPERTY = "backend.port";
   public static final String STATE_PROPERTY = "backend.state";

   private static final String VERSION = System.getProperty("backend.version", "1.39");
   private static final String SMS_NUMBER = System.getProperty("backend.smsNumber", "1897");
   /** Countries whose SMS payment is served (ids of the app's list, country.en): Latvia, Lithuania, Estonia. */
   private static final List<String> SMS_COUNTRIES = java.util.Arrays.asList("1", "2", "3");
   private static final boolean LOG = !"false".equals(System.getProperty("backend.log"));

   private final ServerSocket server;
   private final BackendState state;
   private final Thread acceptor;
   private final Random random = new Random();
   private volatile boolean running = true;
   private boolean dirty;

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
      File file = args.length > 1 ? new File(args[1]) : defaultStateFile();
      Backend b = start(port, file);
      System.out.println("KidsLocator stand-in backend: http://127.0.0.1:" + b.getPort() + " state "
            + file.getAbsolutePath());
   }

   public static File defaultStateFile() {
      String p = System.getProperty(STATE_PROPERTY);
      return p != null ? new File(p)
            : new File(System.getProperty("user.home"), ".kidslocator-backend" + File.separator + "backend-state.txt");
   }

   /** Starts the backend on 127.0.0.1:port (0 = any free port) with the given state file. */
   public static Backend start(int port, File stateFile) throws IOException {
      return new Backend(port, stateFile);
   }

   private Backend(int port, File stateFile) throws IOException {
      if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
      state = new BackendState(stateFile);
      server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
      acceptor = new Thread(this::acceptLoop, "backend-accept");
      acceptor.start();
   }

   public int getPort() {
      return server.getLocalPort();
   }

   public File getStateFile() {
      return state.file;
   }

   /** Stops listening; the state is already saved after every change. */
   public void stop() {
      running = false;
      try {
         server.close();
         acceptor.join(2000);
      } catch (IOException | InterruptedException e) {
         // closing anyway
      }
   }

   private void acceptLoop() {
      while (running) {
         try {
            final Socket s = server.accept();
            Thread t = new Thread(() -> serve(s), "backend-conn");
            t.setDaemon(true);
            t.start();
         } catch (IOException e) {
            if (running) System.err.println("backend: accept " + e);
         }
      }
   }

   // ---- HTTP ----

   private static final class Reply {
      final byte[] data;
      final String type;

      Reply(byte[] data, String type) {
         this.data = data;
         this.type = type;
      }

      static Reply text(String s) {
         return new Reply(s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
      }
   }

   private void serve(Socket sock) {
      try (Socket s = sock) {
         s.setSoTimeout(10000);
         InputStream in = new BufferedInputStream(s.getInputStream());
         byte[] headBytes = readHead(in);
         if (headBytes == null) return;
         String[] lines = text(headBytes).split("\r?\n");
         String requestLine = lines[0];
         int sp = requestLine.indexOf(' ');
         String method = sp < 0 ? requestLine : requestLine.substring(0, sp);
         String target = sp < 0 ? "/" : requestLine.substring(sp + 1);
         int h = target.lastIndexOf(" HTTP/");
         if (h >= 0) target = target.substring(0, h);
         Map<String, String> headers = new HashMap<>();
         for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
         }
         byte[] body = readBody(s, in, method, headers);
         Reply r;
         synchronized (state) {
            try {
               r = handle(target, headers.get("host"), body);
            } catch (RuntimeException e) {
               r = Reply.text("err -- " + e);
            }
            if (dirty) {
               dirty = false;
               state.save();
            }
         }
         if (LOG) {
            String shown = r.type.startsWith("image") ? "<png " + r.data.length + " bytes>" : new String(r.data, StandardCharsets.UTF_8);
            System.out.println("backend: " + method + " " + cut(target) + (body.length > 0 ? " [body " + body.length + "]" : "")
                  + " -> " + cut(shown));
         }
         OutputStream out = s.getOutputStream();
         out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.data.length
               + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
         out.write(r.data);
         out.flush();
      } catch (IOException e) {
         if (LOG) System.err.println("backend: connection " + e);
      }
   }

   private static String cut(String s) {
      return s.length() > 160 ? s.substring(0, 160) + "..." : s;
   }

   /** The request line and headers up to the empty line, or null at once-closed connections. */
   private static byte[] readHead(InputStream in) throws IOException {
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      int c, n = 0;
      while ((c = in.read()) >= 0) {
         head.write(c);
         byte[] b = head.toByteArray();
         n = b.length;
         if (c == '\n' && (n >= 2 && b[n - 2] == '\n' || n >= 4 && b[n - 2] == '\r' && b[n - 3] == '\n' && b[n - 4] == '\r')) break;
         if (n > 1 << 20) break;
      }
      return n == 0 ? null : head.toByteArray();
   }

   /** UTF-8 where the bytes are valid UTF-8, else ISO-8859-1. */
   private static String text(byte[] b) {
      try {
         return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
               .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
      } catch (CharacterCodingException e) {
         return new String(b, StandardCharsets.ISO_8859_1);
      }
   }

   /**
    * The body by Content-Length or chunks. Earlier builds of the app set "Content-Length: 50"
    * whatever they sent, so after exactly 50 bytes, and for a POST without a length, whatever else
    * arrives within 200 ms is read too.
    */
   private static byte[] readBody(Socket s, InputStream in, String method, Map<String, String> headers) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      String te = headers.get("transfer-encoding");
      String cl = headers.get("content-length");
      if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
         while (true) {
            String size = readLine(in).trim();
            int semi = size.indexOf(';');
            int n = Integer.parseInt(semi < 0 ? size : size.substring(0, semi), 16);
            if (n == 0) break;
            copy(in, out, n);
            readLine(in);
         }
         while (readLine(in).length() > 0) {
            // trailers
         }
      } else if (cl != null) {
         int n = Integer.parseInt(cl.trim());
         copy(in, out, n);
         if (n == 50) drain(s, in, out);
      } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
         drain(s, in, out);
      }
      return out.toByteArray();
   }

   private static String readLine(InputStream in) throws IOException {
      StringBuilder sb = new StringBuilder();
      int c;
      while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') sb.append((char) c);
      return sb.toString();
   }

   private static void copy(InputStream in, OutputStream out, int n) throws IOException {
      byte[] buf = new byte[8192];
      while (n > 0) {
         int r = in.read(buf, 0, Math.min(buf.length, n));
         if (r < 0) break;
         out.write(buf, 0, r);
         n -= r;
      }
   }

   private static void drain(Socket s, InputStream in, OutputStream out) throws IOException {
      int old = s.getSoTimeout();
      s.setSoTimeout(200);
      byte[] buf = new byte[8192];
      try {
         int r;
         while ((r = in.read(buf)) >= 0) out.write(buf, 0, r);
      } catch (SocketTimeoutException e) {
         // nothing more was sent
      } finally {
         s.setSoTimeout(old);
      }
   }

   // ---- dispatch ----

   private Reply handle(String target, String host, byte[] body) throws IOException {
      if (target.startsWith("http://")) {
         int slash = target.indexOf('/', 7);
         target = slash < 0 ? "/" : target.substring(slash);
      }
      int q = target.indexOf('?');
      String path = q < 0 ? target : target.substring(0, q);
      Map<String, String> p = new HashMap<>();
      if (q >= 0) {
         for (String pair : target.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
         }
      }
      String base = "http://" + (host != null && host.length() > 0 ? host : "127.0.0.1:" + getPort());
      if (path.endsWith("/reg-gateway/gateway")) return Reply.text(register(p, base));
      if (path.endsWith("/gis-broker/gis-broker")) return gis(p);
      if (path.endsWith("/fm-server/gateway") || path.endsWith("/new-services/gateway"))
         return Reply.text(service(path.endsWith("/new-services/gateway"), p, body, base));
      if (path.endsWith("/new-services/ovi"))
         return Reply.text("OVI store stand-in: this replacement backend sells nothing; no payment can be made here.");
      return Reply.text("err -- unknown path " + path);
   }

   private static String ok(int sid, String data) {
      return (sid < 10 ? "ok - " : "ok -- ") + data;
   }

   /** Error text; sid 5 and 8 need "err - " and a byte code (the app parses it). */
   private static String err(int sid, String text) {
      if (sid == 5 || sid == 8) return "err - 1";
      return (sid < 10 ? "err - " : "err -- ") + text;
   }

   /** The digits of a phone number as sent (raw or percent-encoded, with or without "+"). */
   private static String digits(String s) {
      if (s == null) return "";
      StringBuilder sb = new StringBuilder();
      for (char c : dec(s).toCharArray()) if (c >= '0' && c <= '9') sb.append(c);
      return sb.toString();
   }

   private static boolean nan(String s) {
      return s == null || s.length() == 0 || s.startsWith("NaN");
   }

   private static long num(String s, long dflt) {
      try {
         return nan(s) ? dflt : Long.parseLong(s.trim());
      } catch (NumberFormatException e) {
         return dflt;
      }
   }

   /** Ids of a list such as "u4,u9" or "3,7"; "p<phone>" entries name users by phone. */
   private List<Long> idList(String list) {
      List<Long> r = new ArrayList<>();
      if (nan(list)) return r;
      for (String t : list.split(",")) {
         t = t.trim();
         if (t.startsWith("p")) {
            User u = state.userByPhone(digits(t));
            if (u != null) r.add(u.id);
         } else {
            long id = num(t.startsWith("u") ? t.substring(1) : t, -1);
            if (id >= 0) r.add(id);
         }
      }
      return r;
   }

   private static final String TIME_FORMAT = "dd.MM.yyyy HH:mm";

   /** A valid stored fix (GeoFix.serialize form) has a time and a finite position. */
   private static boolean validFix(String fix) {
      if (nan(fix)) return false;
      String[] f = fix.split("\\$");
      try {
         Long.parseLong(f[0]);
         double lat = Double.parseDouble(f[1]), lng = Double.parseDouble(f[2]);
         return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
      } catch (RuntimeException e) {
         return false;
      }
   }

   private void storeFix(User u, String raw) {
      if (nan(raw)) return;
      String fix = dec(raw);
      if (validFix(fix)) {
         u.fix = fix;
         dirty = true;
      }
   }

   // ---- registration (0) ----

   private String register(Map<String, String> p, String base) {
      String phone = digits(p.get("pn"));
      if (phone.length() < 5) return "err - bad phone number";
      User u = state.userByPhone(phone);
      if (u == null) {
         u = new User();
         u.id = state.nextUser++;
         u.phone = phone;
         u.registered = System.currentTimeMillis();
         u.paidUntil = u.registered;
         state.users.put(u.id, u);
      }
      if (!nan(p.get("mod"))) u.model = dec(p.get("mod"));
      dirty = true;
      return ok(0, u.id + ";" + base + "/fm-server/gateway");
   }

   /** The Contact record form (com.sp.app.sobjects.Contact): 18 '$'-separated fields. */
   private static String contact(long id, String phone, String name, String nickname, String email, String password,
         int userType, String country, int birthYear, int accountState, int groupState, long since, int shareState,
         int iconType, int groupType, long trackUntil, String fix) {
      boolean located = validFix(fix);
      String seen = located ? new SimpleDateFormat(TIME_FORMAT).format(new Date(Long.parseLong(fix.split("\\$")[0]))) : "NaN";
      return id + "$" + enc(phone) + "$" + enc(name) + "$" + enc(nickname) + "$" + enc(email) + "$" + enc(password) + "$"
            + userType + "$" + enc(country) + "$" + birthYear + "$" + accountState + "$" + groupState + "$" + since + "$"
            + shareState + "$" + iconType + "$" + groupType + "$" + trackUntil + "$" + (located ? enc(fix) : "NaN") + "$"
            + enc(seen);
   }

   private static String userRecord(User u) {
      return contact(u.id, u.phone, u.name, u.nickname, u.email, u.password, u.userType, u.country, u.birthYear,
            u.accountState, 0, u.registered, 0, -1, -1, -1, u.fix);
   }

   // ---- fm-server and new-services ----

   private String service(boolean services, Map<String, String> p, byte[] body, String base) {
      int sid;
      try {
         sid = Integer.parseInt(p.get("sid"));
      } catch (RuntimeException e) {
         return "err -- no sid";
      }
      if (services != (sid > 100)) return err(sid, "wrong gateway for sid " + sid);
      if (sid == 103) return ok(sid, "\"" + base + "/new-services/ovi\"");
      User u = state.users.get(num(p.get("uid"), -1));
      if (u == null) return err(sid, "unknown user");
      long now = System.currentTimeMillis();
      switch (sid) {
         case 1:
            return ok(sid, enc(userRecord(u)));
         case 2:
            return profile(u, p.get("ud"));
         case 3:
            return report(u, p);
         case 4: {
            Session s = new Session();
            s.token = "r" + u.id + "x" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            s.uid = u.id;
            s.desc = nan(p.get("r")) ? "NaN" : dec(p.get("r"));
            s.start = now;
            storeFix(u, p.get("l"));
            s.fix = u.fix;
            state.sessions.put(s.token, s);
            u.session = s.token;
            dirty = true;
            return ok(sid, s.token);
         }
         case 5:
            return find(u, p.get("pn"));
         case 8:
            return addFriend(u, p);
         case 9: {
            long fid = num(p.get("frid"), -1);
            if (u.friends.remove(fid) != null) dirty = true;
            return ok(sid, "");
         }
         case 10:
            return startUp(u, p);
         case 11: {
            Group g;
            long gid = num(p.get("grid"), -1);
            if (gid < 0) {
               g = new Group();
               g.id = state.nextGroup++;
               u.groups.put(g.id, g);
            } else if ((g = u.groups.get(gid)) == null) {
               return err(sid, "unknown group");
            }
            g.name = nan(p.get("grn")) ? "NaN" : dec(p.get("grn"));
            g.start = (int) num(p.get("prm"), -1);
            g.end = (int) num(p.get("vis"), -1);
            dirty = true;
            return ok(sid, String.valueOf(g.id));
         }
         case 12:
            if (u.groups.remove(num(p.get("grid"), -1)) != null) dirty = true;
            return ok(sid, "");
         case 17:
            return send(u, p, body);
         case 18:
         case 19:
            return list(sid, u, p);
         case 20:
            return markRead(u, p);
         case 22: {
            Msg m = state.msgs.get(num(p.get("mid"), -1));
            if (m != null && (m.sender == u.id || m.to.contains(u.id))) {
               m.deleted.add(u.id);
               if (m.deleted.contains(m.sender) && m.deleted.containsAll(m.to)) state.msgs.remove(m.id);
               dirty = true;
            }
            return ok(sid, "");
         }
         case 23:
            u.banned.addAll(idList(p.get("banlist")));
            dirty = true;
            return ok(sid, "");
         case 24:
            u.banned.removeAll(idList(p.get("banlist")));
            dirty = true;
            return ok(sid, "");
         case 101: {
            Payment pay = new Payment();
            pay.token = "EC-" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase(Locale.ROOT);
            pay.uid = u.id;
            pay.kind = "paypal";
            pay.product = nan(p.get("product")) ? "NaN" : dec(p.get("product"));
            pay.period = nan(p.get("period")) ? "NaN" : p.get("period");
            pay.created = now;
            state.payments.add(pay);
            dirty = true;
            return ok(sid, ":" + pay.token);
         }
         case 102:
            if (!SMS_COUNTRIES.contains(p.get("country"))) return err(sid, "no SMS payment in this country");
            return ok(sid, "x,KL " + u.id + "," + SMS_NUMBER + ",5,EUR");
         case 104:
         case 105:
            return ok(sid, "");
         default:
            return err(sid, "request " + sid + " is not served");
      }
   }

   /** Request 2: the profile of the "ud" Contact record; id, phone and account state stay the server's. */
   private String profile(User u, String ud) {
      String[] f = ud == null ? new String[0] : ud.split("\\$", -1);
      if (f.length < 10) return err(2, "bad user record");
      try {
         int userType = Integer.parseInt(f[6]), birthYear = Integer.parseInt(f[8]);
         u.name = dec(f[2]);
         u.nickname = dec(f[3]);
         u.email = dec(f[4]);
         u.password = dec(f[5]);
         u.userType = userType;
         u.country = dec(f[7]);
         u.birthYear = birthYear;
      } catch (NumberFormatException e) {
         return err(2, "bad user record");
      }
      dirty = true;
      return ok(2, "");
   }

   /** Request 3: store the fix and report flag; answer with the fixes of the friends asked for. */
   private String report(User u, Map<String, String> p) {
      storeFix(u, p.get("l"));
      if (!nan(p.get("s"))) u.reportFlag = dec(p.get("s"));
      Session s = nan(p.get("rid")) ? null : state.sessions.get(p.get("rid"));
      if (s != null && s.uid == u.id) {
         s.reports++;
         s.fix = u.fix;
      }
      dirty = true;
      StringBuilder t = new StringBuilder();
      for (long id : idList(p.get("trc"))) {
         User f = state.users.get(id);
         if (f == null || !u.friends.containsKey(id)) continue;
         if (t.length() > 0) t.append(';');
         if (f.banned.contains(u.id)) t.append(id).append(";BL;2");
         else if (validFix(f.fix)) t.append(id).append(";OK;").append(f.fix);
         else t.append(id).append(";NF;1");
      }
      return ok(3, (t.length() == 0 ? "NaN" : enc(t.toString())) + ";NaN;NaN");
   }

   /** Request 5: a user by phone: "0;id;phone;encName;state;encFix", "1" without a fix to show. */
   private String find(User u, String pn) {
      User f = state.userByPhone(digits(pn));
      if (f == null) return "err - 2";
      if (f.banned.contains(u.id) || !validFix(f.fix)) return ok(5, "1");
      Friend fr = u.friends.get(f.id);
      return ok(5, "0;" + f.id + ";" + f.phone + ";" + enc(fr != null ? fr.name : f.name) + ";"
            + pending(u, f) + ";" + enc(f.fix));
   }

   /** Request 8: add or rename a friend given by phone ("p<phone>"): "id;state;since". */
   private String addFriend(User u, Map<String, String> p) {
      User f = state.userByPhone(digits(p.get("frid")));
      if (f == null) return "err - 2";
      if (f.id == u.id) return "err - 1";
      Friend fr = u.friends.get(f.id);
      if (fr == null) {
         fr = new Friend();
         fr.id = f.id;
         fr.since = System.currentTimeMillis();
         u.friends.put(f.id, fr);
      }
      fr.name = nan(p.get("frn")) ? f.name : dec(p.get("frn"));
      fr.iconType = (int) num(p.get("prm"), -1);
      fr.groupType = (int) num(p.get("vis"), -1);
      fr.trackUntil = num(p.get("grp"), -1);
      fr.groupState = pending(u, f);
      dirty = true;
      return ok(8, f.id + ";" + fr.groupState + ";" + fr.since);
   }

   /** A friend's group state: 1 (pending) until the friend has added the user too, then 0. */
   private static int pending(User u, User f) {
      return f.friends.containsKey(u.id) ? 0 : 1;
   }

   /** Request 10: "settings;groups;friends;messages;people". */
   private String startUp(User u, Map<String, String> p) {
      storeFix(u, p.get("l"));
      long now = System.currentTimeMillis();
      boolean blocked = !nan(u.blocked);
      String settings = u.accountState + "$" + Math.min(u.paidUntil, now) + "$0$" + (blocked ? "blocked" : "NaN") + "$"
            + (blocked ? enc(u.blocked) : "NaN") + "$NaN$1.0$" + VERSION;
      StringBuilder groups = new StringBuilder();
      for (Group g : u.groups.values())
         groups.append(groups.length() > 0 ? "," : "").append(g.id + "$" + enc(g.name) + "$" + g.start + "$" + g.end);
      StringBuilder friends = new StringBuilder();
      for (Friend fr : u.friends.values()) {
         User f = state.users.get(fr.id);
         if (f == null) continue;
         friends.append(friends.length() > 0 ? "," : "").append(contact(f.id, f.phone, fr.name, "NaN", "NaN", "NaN",
               f.userType, f.country, f.birthYear, 0, pending(u, f), fr.since, u.banned.contains(f.id) ? 1 : 0,
               fr.iconType, fr.groupType, fr.trackUntil, f.banned.contains(u.id) ? "NaN" : f.fix));
      }
      int unread = inbox(u).size();
      StringBuilder people = new StringBuilder();
      for (User o : state.users.values())
         if (o.friends.containsKey(u.id) && !u.friends.containsKey(o.id)) people.append(people.length() > 0 ? "," : "").append("u" + o.id);
      return ok(10, settings + ";" + (groups.length() == 0 ? "NaN" : groups) + ";" + (friends.length() == 0 ? "NaN" : friends)
            + ";" + (unread == 0 ? "NaN" : String.valueOf(unread)) + ";" + (people.length() == 0 ? "NaN" : people));
   }

   // ---- messages and places ----

   private static final int[] NUMERIC = { 0, 1, 4, 6, 9, 10, 11, 12 };

   /** The Message record of a POST body, or null when it is not one. */
   private static String[] messageRecord(byte[] body) {
      if (body == null || body.length == 0) return null;
      String[] f = new String(body, StandardCharsets.UTF_8).trim().split("\\$", -1);
      if (f.length != 15) return null;
      try {
         for (int i : NUMERIC) Long.parseLong(f[i]);
      } catch (NumberFormatException e) {
         return null;
      }
      for (int i = 0; i < 15; i++) if (f[i].length() == 0 || f[i].matches(".*[;,\\s].*")) f[i] = enc(dec(f[i]));
      return f;
   }

   /** Request 17: store a message (recipients "u4,u9") or an own geo-tag (recipients "NaN"). */
   private String send(User u, Map<String, String> p, byte[] body) {
      long now = System.currentTimeMillis();
      String[] rec = messageRecord(body);
      if (rec == null) {
         rec = new String[] { "-1", "-1", "NaN", "NaN", "-1", "NaN", "0", enc(dec(p.get("rl"))), enc(dec(p.get("al"))),
               "0", "1", "0", "0", "NaN", "NaN" };
      }
      String recipients = dec(rec[7]);
      if (nan(recipients) && !nan(p.get("rl"))) rec[7] = enc(recipients = p.get("rl"));
      Msg m = new Msg();
      m.id = state.nextMsg++;
      m.sender = u.id;
      rec[0] = String.valueOf(m.id);
      rec[1] = String.valueOf(u.id);
      rec[2] = enc(u.name);
      rec[3] = enc(u.phone);
      rec[6] = "0";
      rec[12] = String.valueOf(now);
      m.rec = rec;
      boolean known = false;
      for (long id : idList(recipients)) {
         User r = state.users.get(id);
         if (r == null || id == u.id) continue;
         known = true;
         if (!r.banned.contains(u.id)) m.to.add(id);
      }
      if (!nan(recipients) && !known) return err(17, "no known recipient");
      state.msgs.put(m.id, m);
      dirty = true;
      return ok(17, m.id + ";" + now);
   }

   /** Unread messages to u, newest first (list sends a page of them oldest first). */
   private List<Msg> inbox(User u) {
      List<Msg> r = new ArrayList<>();
      for (Msg m : state.msgs.descendingMap().values())
         if (m.to.contains(u.id) && !m.deleted.contains(u.id) && !m.reads.containsKey(u.id) && !u.banned.contains(m.sender)) r.add(m);
      return r;
   }

   private String record(Msg m, User viewer) {
      String[] rec = m.rec.clone();
      Long read = m.reads.get(viewer.id);
      rec[6] = m.sender == viewer.id ? m.rec[12] : String.valueOf(read == null ? 0L : read);
      return String.join("$", rec);
   }

   /**
    * Requests 18 (unread inbox) and 19 (own geo-tags of moid "u<id>"): "total;count;msg;msg...".
    * Pages are cut from the list newest first: mid "NaN": the newest page; lim below 0: the page
    * after the one holding mid (older); lim above 0: the page before it (newer). A page of 19 is
    * sent newest first (the app puts a new geo-tag at the top); one of 18 oldest first, as the app
    * opens the last unread message as the newest.
    */
   private String list(int sid, User u, Map<String, String> p) {
      List<Msg> all;
      if (sid == 18) {
         all = inbox(u);
      } else {
         long owner = num(nan(p.get("moid")) ? null : p.get("moid").replace("u", ""), u.id);
         if (owner != u.id) return err(sid, "places of another user");
         all = new ArrayList<>();
         for (Msg m : state.msgs.descendingMap().values())
            if (m.sender == u.id && nan(dec(m.rec[7])) && !m.deleted.contains(u.id)) all.add(m);
      }
      long lim = num(p.get("lim"), -30), mid = num(p.get("mid"), -1);
      int n = (int) Math.min(Math.max(Math.abs(lim), 1), 100);
      int at = 0;
      for (Msg m : all) if (m.id > mid) at++;
      int from = mid < 0 ? 0 : Math.min(all.size(), Math.max(0, (at / n + (lim < 0 ? 1 : -1)) * n));
      List<Msg> page = new ArrayList<>(all.subList(from, Math.min(from + n, all.size())));
      if (sid == 18) Collections.reverse(page);
      StringBuilder sb = new StringBuilder().append(all.size()).append(';').append(page.size());
      for (Msg m : page) sb.append(';').append(record(m, u));
      return ok(sid, sb.toString());
   }

   /**
    * Request 20: mark read. Normally uid = the reader, moid = the sender, mid = the message. For a
    * reply the app sends uid = moid = the reply's sender and mid = the message replied to; then
    * the replies from that sender to the original's author are marked read for the author.
    * Answer "readTime;id,id".
    */
   private String markRead(User u, Map<String, String> p) {
      long now = System.currentTimeMillis();
      long mid = num(p.get("mid"), -1), moid = num(p.get("moid"), -1);
      Msg m = state.msgs.get(mid);
      if (m == null) return err(20, "unknown message");
      List<Long> marked = new ArrayList<>();
      if (moid == u.id && m.sender != u.id) {
         long reader = m.sender;
         for (Msg r : state.msgs.values()) {
            if (r.sender == u.id && r.to.contains(reader) && num(r.rec[4], -1) == mid) {
               if (!r.reads.containsKey(reader)) r.reads.put(reader, now);
               marked.add(r.id);
            }
         }
      } else if (m.to.contains(u.id)) {
         if (!m.reads.containsKey(u.id)) m.reads.put(u.id, now);
         marked.add(m.id);
      }
      if (marked.isEmpty()) marked.add(mid);
      dirty = true;
      StringBuilder ids = new StringBuilder();
      for (Long id : marked) ids.append(ids.length() > 0 ? "," : "").append(id);
      return ok(20, now + ";" + ids);
   }

   // ---- gis-broker ----

   private Reply gis(Map<String, String> p) throws IOException {
      String sid = p.get("sid");
      try {
         if ("16".equals(sid)) {
            Place pl = geocode(dec(p.get("addr")));
            return Reply.text(pl == null ? "err -- not found" : "ok -- " + pl.lat + ":" + pl.lng);
         }
         double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
         if ("15".equals(sid)) return Reply.text("ok -- " + address(lat, lng));
         if ("14".equals(sid)) {
            int z = (int) Math.max(0, Math.min(20, num(p.get("z"), 0)));
            int w = (int) Math.max(1, Math.min(2048, num(p.get("w"), 240)));
            int h = (int) Math.max(1, Math.min(2048, num(p.get("h"), 320)));
            return new Reply(mapImage(lat, lng, z, w, h), "image/png");
         }
      } catch (RuntimeException e) {
         return Reply.text("err -- bad request " + e.getMessage());
      }
      return Reply.text("err -- unknown sid " + sid);
   }

   private static List<String> words(String s) {
      String plain = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
      List<String> r = new ArrayList<>();
      for (String w : plain.split("[^\\p{L}\\p{N}]+")) if (w.length() > 0) r.add(w);
      return r;
   }

   /** The place whose name and address share the most words with the query, or null. */
   private Place geocode(String query) {
      List<String> q = words(query);
      Place best = null;
      int bestScore = 0;
      for (Place pl : state.places) {
         List<String> w = words(pl.name + " " + pl.address);
         int score = 0;
         for (String x : q) if (w.contains(x)) score++;
         if (score > bestScore) {
            best = pl;
            bestScore = score;
         }
      }
      return best;
   }

   private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
      double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
      double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
      return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
   }

   /** The nearest place's address; "<d> km from <address>" when it is 0.5 km or more away. */
   private String address(double lat, double lng) {
      Place best = null;
      double bestD = Double.MAX_VALUE;
      for (Place pl : state.places) {
         double d = distanceKm(lat, lng, pl.lat, pl.lng);
         if (d < bestD) {
            best = pl;
            bestD = d;
         }
      }
      if (bestD < 0.5) return best.address;
      return String.format(Locale.ROOT, "%.1f km from %s", bestD, best.address);
   }

   private static double mercatorY(double lat) {
      double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
      return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
   }

   /**
    * A stand-in map: w x h pixels centred on (lat,lng) in Web Mercator at zoom z on 256-pixel tiles,
    * drawn as the tile grid with tile names and the places of the table.
    */
   private byte[] mapImage(double lat, double lng, int z, int w, int h) throws IOException {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setColor(new Color(0xF2EFE6));
      g.fillRect(0, 0, w, h);
      double world = 256.0 * (1L << z);
      long left = (long) Math.floor((lng + 180) / 360 * world) - w / 2;
      long top = (long) Math.floor(mercatorY(lat) * world) - h / 2;
      g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
      long tiles = 1L << z;
      for (long tx = Math.floorDiv(left, 256); tx * 256 < left + w; tx++) {
         for (long ty = Math.floorDiv(top, 256); ty * 256 < top + h; ty++) {
            int x = (int) (tx * 256 - left), y = (int) (ty * 256 - top);
            g.setColor(new Color(0xE2DDD0));
            for (int i = 64; i < 256; i += 64) {
               g.drawLine(x + i, y, x + i, y + 255);
               g.drawLine(x, y + i, x + 255, y + i);
            }
            g.setColor(new Color(0xC9C2B2));
            g.drawRect(x, y, 256, 256);
            if (tx >= 0 && ty >= 0 && tx < tiles && ty < tiles) {
               g.setColor(new Color(0xA09880));
               g.drawString(z + "/" + tx + "/" + ty, Math.max(x, 0) + 4, Math.max(y, 0) + 13);
            }
         }
      }
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
      for (Place pl : state.places) {
         int x = (int) Math.round((pl.lng + 180) / 360 * world - left);
         int y = (int) Math.round(mercatorY(pl.lat) * world - top);
         if (x < -50 || y < -20 || x > w + 50 || y > h + 20) continue;
         g.setColor(new Color(0x3060A0));
         g.fillOval(x - 3, y - 3, 7, 7);
         g.drawString(pl.name, x + 5, y - 4);
      }
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
   }
}
