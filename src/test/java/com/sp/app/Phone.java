package com.sp.app;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.server.Backend;

/**
 * Test harness: one KidsLocator phone run in-process by MicroEmulator's Headless mode, against the
 * stand-in backend (stubs.server.Backend) and the SMS/GPS stand-ins, driven by key presses.
 *
 * <pre>
 * Phone p = Phone.start(Phone.options());                // new backend on a free port, new phone
 * p.register("20000001", "Anna", "anna@example.lv", "abc"); // registration the plain way (+371 number)
 * p.dismissReminder();                                   // start-up sync's payment reminder: Later
 * p.menu(0).waitReady("GroupMembersForm", 5000);         // MainMenu item 0, Friends
 * assertTrue(p.shows("Peter"));                          // a string the current screen paints
 * p.stop();                                              // MIDlet destroyed, own backend stopped
 * </pre>
 *
 * Start: start(Options) makes a temporary folder with a copy of KidsLocator.jad whose Server-URL
 * is the backend, sms/inbox and sms/outbox folders (system properties sms.inbox, sms.outbox), the
 * GPS track (gps.track from Options.track, one "lat,lon" a line, "-" a tick without a fix;
 * gps.interval 500 ms) and the backend's state file (Options.backendState lines are written to
 * it first, e.g. "U id=1001 phone=37120000001"). Then Headless.main(--appclassloader system --rms
 * memory|file com.sp.app.KidsLocator --propertiesjad jad). microedition.locale comes from
 * Options.locale (the system class loader has no emulator rewrite, so the app reads the plain
 * system property). Options.backend shares one backend between phones (the caller stops it).
 * Options.midletLoader loads the MIDlet as run.sh does instead, through MicroEmulator's own
 * MIDlet class loader and its class rewriter (--appclassloader strict, the app's classes found
 * where KidsLocator.class is): the app's classes are then not the test's, so keep to what the
 * screen shows (screensSeen stays empty; formName, screenText, waitIdle work).
 *
 * One phone life per JVM: the app keeps state in statics (AppSettings' singleton, MainMenu's
 * forms and flags such as reminderShown), as a phone's VM does. restart() is the phone switched
 * off and on: it waits until the MIDlet has ended by itself, clears AppSettings' singleton and
 * starts it again on the same record store (needs Options.keepRms: --rms file under a temporary
 * user.home) and backend. A later start() in the same JVM also clears the singleton, but
 * MainMenu's statics carry over (e.g. the payment reminder shows once per JVM), so run each test
 * class in its own JVM (surefire reuseForks=false) and keep to one phone a class where you can.
 *
 * What the user sees: current()/formName() the screen shown (simple class name), screenText()
 * the strings it paints (painted through a recording Graphics), shows(text) the same with white
 * space folded (wrapped lines match), screensSeen() the screens since the start in order,
 * displayImage() the emulated screen's pixels (what earlier paints left, e.g. the map image),
 * screenshot(name) a PNG in /tmp/kl-shots for a human. msg(n)/msg(lang, n) and uaText read the
 * app's own text resources, so asserts follow the resource files.
 *
 * Keys: raw MicroEmulator codes (LEFT_SOFT -6, RIGHT_SOFT -7, FIRE -5, UP -1, DOWN -2, LEFT -3,
 * RIGHT -4, '0'..'9', '*', '#'); key() presses and releases, then waits until the event thread has
 * run them (and any setCurrent they made). In the app's forms LEFT deletes the last character of
 * a text field; the left soft key is the form's action (or opens its menu when it has several),
 * the right soft key Back/Cancel; on alerts LEFT_SOFT is Yes and FIRE or RIGHT_SOFT is OK/No.
 * type(s) sends each character as its key code (a QWERTY keypad): InputField appends letters and
 * signs as typed, while digits are digit keys (multi-tap letters in a text field). menu(index) and
 * selectAction(action) pick a menu screen's item, softMenu(index) an item of a form's soft-key
 * menu; back(form) presses Back (OK on alerts) until that form is shown.
 *
 * Waiting: replies come from background threads; waitFor/waitForForm/waitForText/waitIdle (busy
 * spinner gone)/waitReady (form shown and not busy) all poll with a timeout and fail with the
 * current screen's text. MainMenu brings itself to the front ~5 s after it starts the GPS;
 * dismissReminder() waits that out.
 *
 * SMS and backend: outbox() the sent SMS (first line the address), dropSms(from, text) delivers
 * one; backendState()/backendRecords(kind) read the backend's state file (see BackendState),
 * waitBackend(regex) waits for a line of it. recordPlatformRequests() starts writing down the URLs
 * the app hands to the phone (MIDlet.platformRequest: calls, the browser); waitRequest(url) waits
 * for one.
 */
public final class Phone {
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   /** Start options; fields may be changed before start. */
   public static final class Options {
      public String locale = "en"; // null: the phone reports no locale
      public String track = "56.9496,24.1052\n56.9500,24.1060\n";
      public boolean keepRms = false;
      public Backend backend;
      /** Lines added to a new backend's state file before it starts (see BackendState). */
      public String backendState = "";
      /** Load the MIDlet through MicroEmulator's MIDlet class loader, as run.sh does. */
      public boolean midletLoader = false;
   }

   public static Options options() {
      return new Options();
   }

   private final Options options;
   private final File dir;
   private final File inbox, outbox, jad;
   private final Backend backend;
   private final boolean ownBackend;
   private MIDlet midlet;
   private final List<String> seen = java.util.Collections.synchronizedList(new ArrayList<String>());
   private final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>()); // platform requests
   private volatile boolean sampling;
   private static boolean homeSet, started;

   private Phone(Options o) throws IOException {
      options = o;
      dir = Files.createTempDirectory("kl-phone").toFile();
      inbox = new File(dir, "sms/inbox");
      outbox = new File(dir, "sms/outbox");
      inbox.mkdirs();
      outbox.mkdirs();
      ownBackend = o.backend == null;
      File stateFile = new File(dir, "backend-state.txt");
      if (ownBackend && o.backendState.length() > 0)
         Files.write(stateFile.toPath(), o.backendState.getBytes(StandardCharsets.UTF_8));
      backend = ownBackend ? Backend.start(0, stateFile) : o.backend;
      File trackFile = new File(dir, "track.txt");
      Files.write(trackFile.toPath(), o.track.getBytes(StandardCharsets.UTF_8));
      jad = new File(dir, "KidsLocator.jad");
      StringBuilder sb = new StringBuilder();
      for (String line : Files.readAllLines(findJad().toPath(), StandardCharsets.UTF_8)) {
         if (line.startsWith("Server-URL:")) line = "Server-URL: http://127.0.0.1:" + backend.getPort();
         sb.append(line).append('\n');
      }
      Files.write(jad.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
      System.setProperty("sms.inbox", inbox.getPath());
      System.setProperty("sms.outbox", outbox.getPath());
      System.setProperty("gps.track", trackFile.getPath());
      System.setProperty("gps.interval", "500");
      if (o.locale == null) System.clearProperty("microedition.locale");
      else System.setProperty("microedition.locale", o.locale);
      if (o.keepRms && !homeSet) {
         // MicroEmulator keeps its record stores under user.home/.microemulator, read once.
         System.setProperty("user.home", new File(dir, "home").getPath());
         homeSet = true;
      }
   }

   private static File findJad() {
      return new File("KidsLocator.jad");
   }

   /** Starts a backend (unless given) and the MIDlet; returns once the MIDlet's first screen is set. */
   public static Phone start(Options o) throws Exception {
      Phone p = new Phone(o);
      p.launch();
      return p;
   }

   private void launch() throws Exception {
      final Field instance = AppSettings.class.getDeclaredField("instance");
      instance.setAccessible(true);
      final Field display = AppSettings.class.getDeclaredField("display");
      display.setAccessible(true);
      Object oldSettings = instance.get(null);
      // MicroEmulator keeps one Display: the last MIDlet's screen stays current until replaced
      final Displayable stale = oldSettings == null ? null : ((Display) display.get(oldSettings)).getCurrent();
      if (started) {
         // A new phone VM: the app's one singleton must not carry over from the last MIDlet.
         instance.set(null, null);
      }
      started = true;
      // The test thread and the emulator's current MIDlet would still name the ended MIDlet, from
      // which MicroEmulator then fails to load resources for the new one's threads.
      MIDletBridge.setThreadMIDletContext(null);
      MIDletBridge.setCurrentMIDlet(null);
      seen.clear();
      sampling = true;
      Thread sampler = new Thread("phone-screens") {
         public void run() {
            String last = "";
            long spinUntil = System.currentTimeMillis() + 3000; // start-up screens may flash by
            while (sampling) {
               try {
                  // the new MIDlet's Display, as soon as its constructor has made the settings
                  Object settings = instance.get(null);
                  Display dsp = settings == null ? null : (Display) display.get(settings);
                  Displayable d = dsp == null ? null : dsp.getCurrent();
                  if (d == stale) d = null;
                  String name = d == null ? "" : d.getClass().getSimpleName();
                  if (!name.equals(last) && name.length() > 0) seen.add(name);
                  last = name;
               } catch (Exception e) {
                  // between two MIDlets
               }
               if (System.currentTimeMillis() < spinUntil) continue;
               try {
                  Thread.sleep(1);
               } catch (InterruptedException e) {
                  return;
               }
            }
         }
      };
      sampler.setDaemon(true);
      sampler.start();
      Headless.main(new String[] { "--appclassloader", options.midletLoader ? "strict" : "system", "--rms", options.keepRms ? "file" : "memory",
            "com.sp.app.KidsLocator", "--propertiesjad", jad.getPath() });
      midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet == null) throw new IllegalStateException("MIDlet did not start");
      flush();
   }

   /**
    * Simple class names of the screens shown since the MIDlet (re)started, in order, as sampled
    * continuously for 3 s after a start, then every millisecond.
    */
   public List<String> screensSeen() {
      synchronized (seen) {
         return new ArrayList<String>(seen);
      }
   }

   /**
    * The phone switched off and on: waits until the MIDlet has ended (it calls notifyDestroyed
    * itself), clears the app's VM-wide singleton and starts it again against the same backend.
    */
   public void restart() throws Exception {
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return destroyed();
         }
      }, 10000, "the MIDlet to end");
      launch();
   }

   /** True once the MIDlet has called notifyDestroyed. */
   public boolean destroyed() {
      return MIDletBridge.getCurrentMIDlet() != midlet || MIDletBridge.getMIDletContext(midlet) == null;
   }

   public void stop() {
      try {
         if (!destroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      } catch (Throwable t) {
         // the app may already be gone
      }
      sampling = false;
      if (ownBackend) backend.stop();
   }

   public Backend backend() {
      return backend;
   }

   public MIDlet midlet() {
      return midlet;
   }

   /** The backend's state file (one record a line: U users, F friends, M messages, S sessions...). */
   public String backendState() throws IOException {
      File f = backend.getStateFile();
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
   }

   /** Lines of the state file that start with the given kind letter, e.g. "U". */
   public List<String> backendRecords(String kind) throws IOException {
      List<String> r = new ArrayList<String>();
      for (String l : backendState().split("\n"))
         if (l.startsWith(kind + " ")) r.add(l);
      return r;
   }

   /** Waits until a line of the backend's state file matches the regex. */
   public Phone waitBackend(final String regex) throws Exception {
      waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            for (String l : backendState().split("\n"))
               if (l.matches(regex)) return true;
            return false;
         }
      }, 5000, "a backend record " + regex);
      return this;
   }

   // ---- display ----

   /**
    * Waits until every event queued so far on the display's event thread has run, twice over:
    * a setCurrent made by a key handler is itself queued behind the first round.
    */
   public void flush() throws InterruptedException {
      if (destroyed()) return;
      flushOnce();
      flushOnce();
   }

   private void flushOnce() throws InterruptedException {
      final CountDownLatch l = new CountDownLatch(1);
      try {
         Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
               l.countDown();
            }
         });
      } catch (RuntimeException e) {
         if (destroyed()) return; // the MIDlet ended meanwhile
         throw e;
      }
      for (int i = 0; i < 50; i++) {
         if (l.await(100, TimeUnit.MILLISECONDS) || destroyed()) return;
      }
      throw new IllegalStateException("display event thread is stuck");
   }

   public Displayable current() {
      return destroyed() ? null : Display.getDisplay(midlet).getCurrent();
   }

   /** Simple class name of the current screen, "" when none. */
   public String formName() {
      Displayable d = current();
      return d == null ? "" : d.getClass().getSimpleName();
   }

   private DisplayAccess displayAccess() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Press and release of one raw key code, then waits for the event queue. */
   public Phone key(int code) throws InterruptedException {
      if (destroyed()) throw new IllegalStateException("the MIDlet has ended");
      DisplayAccess da = displayAccess();
      da.keyPressed(code);
      da.keyReleased(code);
      flush();
      return this;
   }

   /** A release alone, as a screen gets it when the key's press went to the screen before. */
   public Phone release(int code) throws InterruptedException {
      displayAccess().keyReleased(code);
      flush();
      return this;
   }

   /** A press alone (the key held), then waits for the event queue. */
   public Phone press(int code) throws InterruptedException {
      displayAccess().keyPressed(code);
      flush();
      return this;
   }

   /** A tap at x, y of the screen: pointer press and release, then waits for the event queue. */
   public Phone tap(int x, int y) throws InterruptedException {
      displayAccess().pointerPressed(x, y);
      displayAccess().pointerReleased(x, y);
      flush();
      return this;
   }

   /** Several keys, each with key(). */
   public Phone keys(int... codes) throws InterruptedException {
      for (int c : codes) key(c);
      return this;
   }

   /** Each character as its key code (no pause: in a free-text field repeated digits multi-tap). */
   public Phone type(String s) throws InterruptedException {
      for (char c : s.toCharArray()) key(c);
      return this;
   }

   /** The strings the current screen paints, one per drawString call, joined by '\n'. */
   public String screenText() throws Exception {
      final Displayable d = current();
      if (!(d instanceof Canvas)) return d == null ? "" : String.valueOf(d.getTitle());
      final StringBuilder sb = new StringBuilder();
      final Exception[] err = new Exception[1];
      final CountDownLatch l = new CountDownLatch(1);
      Display.getDisplay(midlet).callSerially(new Runnable() {
         public void run() {
            try {
               Image img = Image.createImage(d.getWidth(), d.getHeight());
               paint((Canvas) d, new RecordingGraphics(img.getGraphics(), sb));
            } catch (Exception e) {
               err[0] = e;
            } finally {
               l.countDown();
            }
         }
      });
      if (!l.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("display event thread is stuck");
      if (err[0] != null) throw err[0];
      return sb.toString();
   }

   private static void paint(Canvas c, Graphics g) throws Exception {
      for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass()) {
         try {
            Method m = k.getDeclaredMethod("paint", Graphics.class);
            m.setAccessible(true);
            m.invoke(c, g);
            return;
         } catch (NoSuchMethodException e) {
            // look further up
         }
      }
   }

   /**
    * A copy of the emulated screen as the phone shows it (MicroEmulator's display image, which
    * keeps what earlier paints left; the map form repaints only what changed).
    */
   public BufferedImage displayImage() throws Exception {
      flush();
      Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
      Object img = display.getClass().getMethod("getDisplayImage").invoke(display);
      BufferedImage bi = (BufferedImage) img.getClass().getMethod("getImage").invoke(img);
      BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
      copy.getGraphics().drawImage(bi, 0, 0, null);
      return copy;
   }

   /** Writes displayImage() to /tmp/kl-shots/NAME.png (for looking at, not for asserting). */
   public File screenshot(String name) throws Exception {
      BufferedImage bi = displayImage();
      File out = new File("/tmp/kl-shots/" + name + ".png");
      out.getParentFile().mkdirs();
      ImageIO.write(bi, "png", out);
      return out;
   }

   // ---- waiting ----

   /** Polls the condition every 100 ms until it holds; fails with the current screen otherwise. */
   public void waitFor(Callable<Boolean> cond, long timeoutMs, String what) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (true) {
         Boolean ok;
         try {
            ok = cond.call();
         } catch (RuntimeException e) {
            ok = false;
         }
         if (Boolean.TRUE.equals(ok)) return;
         if (System.currentTimeMillis() > end) {
            String text = "";
            try {
               text = screenText();
            } catch (Exception e) {
               text = e.toString();
            }
            throw new AssertionError("timed out waiting for " + what + "; screen " + formName() + ": " + text);
         }
         Thread.sleep(100);
      }
   }

   /** Waits until the current screen's simple class name is one of the names. */
   public Phone waitForForm(final String name, long timeoutMs) throws Exception {
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return formName().equals(name);
         }
      }, timeoutMs, "form " + name);
      flush();
      return this;
   }

   /** Waits until the app's busy spinner (BaseCanvas.progress, painted over forms) is gone. */
   public Phone waitIdle(long timeoutMs) throws Exception {
      waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception { // the app's BaseCanvas, whichever loader loaded it
            ClassLoader app = midlet.getClass().getClassLoader();
            Object p = Class.forName("lib.com.sp.common.gui.BaseCanvas", true, app).getField("progress").get(null);
            return !(Boolean) p.getClass().getMethod("isActive").invoke(p);
         }
      }, timeoutMs, "the busy indicator to go");
      flush();
      return this;
   }

   /** waitForForm, then waitIdle: the form is shown and takes keys. */
   public Phone waitReady(String name, long timeoutMs) throws Exception {
      waitForForm(name, timeoutMs);
      return waitIdle(timeoutMs);
   }

   /**
    * True if the current screen paints the text; wrapped lines count as one text (all runs of
    * white space are compared as one space).
    */
   public boolean shows(String text) throws Exception {
      return norm(screenText()).contains(norm(text));
   }

   private static String norm(String s) {
      return s.replaceAll("\\s+", " ").trim();
   }

   /** Waits until the current screen paints the text (see shows). */
   public Phone waitForText(final String text, long timeoutMs) throws Exception {
      waitFor(new Callable<Boolean>() {
         public Boolean call() throws Exception {
            return shows(text);
         }
      }, timeoutMs, "text \"" + text + "\"");
      return this;
   }

   // ---- app paths shared by the job tests ----

   /**
    * Registration the plain way, from the RegistrationForm of a new phone to the registration-completed
    * alert dismissed: local number (after the default dial code 371), name, e-mail, PIN twice.
    * Returns when the form after registration (MainMenu or its start-up dialogs) is shown.
    */
   public Phone register(String localNumber, String name, String email, String pin) throws Exception {
      waitReady("RegistrationForm", 10000);
      keys(DOWN, DOWN).type(localNumber).key(LEFT_SOFT); // country, phone field; OK
      waitReady("MessageForm", 5000).key(LEFT_SOFT);      // number confirmed
      waitForText(msg(13), 10000).waitIdle(10000);       // profile step: Continue
      key(LEFT_SOFT);
      key(DOWN).type(name).keys(DOWN, DOWN).type(email);  // name, (year kept), e-mail
      key(DOWN).type(pin).key(DOWN).type(pin).key(LEFT_SOFT);
      waitForText(msg(48), 10000);                        // "Registration completed"
      key(FIRE);
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return !formName().equals("RegistrationForm") && !formName().equals("MessageAlert");
         }
      }, 10000, "the screen after registration");
      return this;
   }

   /**
    * After start-up sync: waits for the unpaid-account reminder (PaymentDialog), answers "Later"
    * and waits until MainMenu is shown and has settled: MainMenu brings itself to the front about
    * 5 s after it starts the GPS (its pendingStart), which would pull the user out of any form
    * opened earlier.
    */
   public Phone dismissReminder() throws Exception {
      waitReady("PaymentDialog", 15000);
      long shown = System.currentTimeMillis();
      key(LEFT_SOFT);
      waitForForm("MainMenu", 5000);
      long rest = shown + 6500 - System.currentTimeMillis();
      if (rest > 0) Thread.sleep(rest);
      return waitReady("MainMenu", 5000);
   }

   /**
    * On a menu screen (MainMenu, the settings menu): moves the highlight to item index and fires.
    * MainMenu: 0 Friends, 1 SOS, 2 Find Me, 3 find user, 4 add friend, 5 my location (map),
    * 6 messages, 7 save place, 8 camera, 9 call, 10 settings.
    */
   public Phone menu(int index) throws Exception {
      waitIdle(10000);
      lib.com.sp.common.gui.forms.menu.SelectableMenu m = (lib.com.sp.common.gui.forms.menu.SelectableMenu) current();
      for (int i = 0; i < 30 && m.getSelectedIndex() != index; i++) key(m.getSelectedIndex() < index ? DOWN : UP);
      return key(FIRE);
   }

   /** On a menu screen: moves down to the item with the action code and fires. */
   public Phone selectAction(int action) throws Exception {
      lib.com.sp.common.gui.forms.menu.SelectableMenu m = (lib.com.sp.common.gui.forms.menu.SelectableMenu) current();
      for (int i = 0; i < 15 && m.getItem(m.getSelectedIndex()).getAction() != action; i++) key(DOWN);
      return key(FIRE);
   }

   /** Opens the form's soft-key menu, moves down to item index and presses it. */
   public Phone softMenu(int index) throws Exception {
      waitIdle(10000).key(LEFT_SOFT);
      for (int i = 0; i < index; i++) key(DOWN);
      return key(LEFT_SOFT);
   }

   /** Back (FIRE on alerts) until the form is shown, at most 5 presses, then waitReady. */
   public Phone back(String form) throws Exception {
      for (int i = 0; i < 5 && !formName().equals(form); i++) {
         key(formName().endsWith("Alert") ? FIRE : RIGHT_SOFT);
         Thread.sleep(300);
      }
      return waitReady(form, 5000);
   }

   // ---- SMS and messages ----

   /** Sent SMS, oldest first: each the file's text (first line the address). */
   public List<String> outbox() throws IOException {
      List<String> r = new ArrayList<String>();
      File[] files = outbox.listFiles();
      if (files == null) return r;
      Arrays.sort(files);
      for (File f : files)
         if (!f.getName().startsWith(".")) r.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      return r;
   }

   /** Delivers one incoming SMS to the phone's inbox folder. */
   public void dropSms(String from, String text) throws IOException {
      File tmp = new File(inbox, ".sms" + System.nanoTime() + ".tmp");
      Files.write(tmp.toPath(), (from + "\n" + text).getBytes(StandardCharsets.UTF_8));
      if (!tmp.renameTo(new File(inbox, "sms" + System.nanoTime() + ".txt"))) throw new IOException("rename " + tmp);
   }

   /** Message N of the app's resource file for a language ("en", "ru", ...), as the app shows it. */
   public static String msg(String lang, int n) throws IOException {
      String[] parts = resource("/messages.en").split("@");
      for (int i = 1; i + 1 < parts.length; i += 2) {
         if (parts[i].trim().startsWith(lang)) {
            String e = parts[i + 1].split(";", -1)[n];
            return e.substring(e.indexOf(':') + 1).trim();
         }
      }
      throw new IllegalArgumentException("no language " + lang);
   }

   /** Text i (0 registration text, 1 event-log text) of a language in the app's /ua.en. */
   public static String uaText(String lang, int i) throws IOException {
      String[] parts = resource("/ua.en").split("@");
      for (int k = 0; k + 2 < parts.length; k += 3)
         if (parts[k].trim().startsWith(lang)) return parts[k + 1 + i].trim();
      throw new IllegalArgumentException("no language " + lang);
   }

   private static String resource(String name) throws IOException {
      java.io.InputStream in = Phone.class.getResourceAsStream(name);
      if (in == null) in = new java.io.FileInputStream("src/main/resources" + name);
      try {
         java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
         byte[] buf = new byte[8192];
         for (int k; (k = in.read(buf)) > 0;) out.write(buf, 0, k);
         byte[] b = out.toByteArray();
         return new String(b, 3, b.length - 3, StandardCharsets.UTF_8); // the app skips 3 bytes (BOM)
      } finally {
         in.close();
      }
   }

   public static String msg(int n) throws IOException {
      return msg("en", n);
   }

   // ---- platform requests ----

   /** From now on notes the URLs the app hands to the phone (MIDlet.platformRequest). */
   public Phone recordPlatformRequests() {
      org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            requests.add(title + " " + text);
         }
      });
      return this;
   }

   /** Waits until a platform request noted since recordPlatformRequests() contains the url. */
   public Phone waitRequest(final String url) throws Exception {
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            synchronized (requests) {
               for (String r : requests)
                  if (r.contains(url)) return true;
            }
            return false;
         }
      }, 5000, "platform request " + url + " in " + requests);
      return this;
   }

   /** A Graphics that paints through to another and writes down every string drawn. */
   static final class RecordingGraphics extends Graphics {
      private final Graphics g;
      private final StringBuilder out;

      RecordingGraphics(Graphics g, StringBuilder out) {
         this.g = g;
         this.out = out;
      }

      private void note(String s) {
         if (s != null && s.length() > 0) out.append(s).append('\n');
      }

      public void drawString(String s, int x, int y, int a) { note(s); g.drawString(s, x, y, a); }
      public void drawSubstring(String s, int o, int l, int x, int y, int a) { note(s.substring(o, o + l)); g.drawSubstring(s, o, l, x, y, a); }
      public void drawChars(char[] c, int o, int l, int x, int y, int a) { note(new String(c, o, l)); g.drawChars(c, o, l, x, y, a); }
      public void drawChar(char c, int x, int y, int a) { note(String.valueOf(c)); g.drawChar(c, x, y, a); }
      public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
      public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
      public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
      public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
      public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
      public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
      public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
      public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
      public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
      public int getBlueComponent() { return g.getBlueComponent(); }
      public int getClipHeight() { return g.getClipHeight(); }
      public int getClipWidth() { return g.getClipWidth(); }
      public int getClipX() { return g.getClipX(); }
      public int getClipY() { return g.getClipY(); }
      public int getColor() { return g.getColor(); }
      public Font getFont() { return g.getFont(); }
      public int getGrayScale() { return g.getGrayScale(); }
      public int getGreenComponent() { return g.getGreenComponent(); }
      public int getRedComponent() { return g.getRedComponent(); }
      public int getStrokeStyle() { return g.getStrokeStyle(); }
      public int getTranslateX() { return g.getTranslateX(); }
      public int getTranslateY() { return g.getTranslateY(); }
      public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
      public void setColor(int c) { g.setColor(c); }
      public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
      public void setFont(Font f) { g.setFont(f); }
      public void setGrayScale(int v) { g.setGrayScale(v); }
      public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
      public void translate(int x, int y) { g.translate(x, y); }
      public void drawRegion(Image i, int a, int b, int c, int d, int t, int x, int y, int an) { g.drawRegion(i, a, b, c, d, t, x, y, an); }
      public void drawRGB(int[] r, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(r, o, s, x, y, w, h, a); }
      public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
      public void copyArea(int a, int b, int c, int d, int e, int f, int an) { g.copyArea(a, b, c, d, e, f, an); }
      public int getDisplayColor(int c) { return g.getDisplayColor(c); }
   }
}
