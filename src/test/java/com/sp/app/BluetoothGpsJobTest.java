package com.sp.app;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fixes from a Bluetooth GPS receiver: Settings > "GPS receiver" (MainMenu event 38) scans,
 * the device list (LocationForm) shows the receiver stand-in (stubs.gps.BtGpsReceiver, address
 * 0000B7C05001, run as its own JVM that hosts BlueCove's emulator registry on port 8090), the user
 * picks it, and from then on every "report now" (key 5 on the map) gives the backend the
 * receiver's NMEA track (Vilnius) as this phone's position, not the built-in GPS's (Riga).
 */
public class BluetoothGpsJobTest {
   private static final String ADDRESS = "0000B7C05001";
   private final List<String> receiverLog = Collections.synchronizedList(new ArrayList<String>());
   private Process receiver;
   private Phone phone;

   @Before
   public void startReceiver() throws Exception {
      File track = File.createTempFile("bt-track", ".txt");
      track.deleteOnExit();
      Files.write(track.toPath(), "54.6872,25.2797\n54.6874,25.2801\n".getBytes(StandardCharsets.UTF_8));
      String cp = jarOf("stubs.gps.BtGpsReceiver") + File.pathSeparator + jarOf("javax.bluetooth.LocalDevice")
            + File.pathSeparator + jarOf("com.intel.bluetooth.emu.Device");
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      receiver = new ProcessBuilder(java, "-cp", cp, "-Dgps.track=" + track, "-Dgps.interval=500",
            "stubs.gps.BtGpsReceiver").redirectErrorStream(true).start();
      Thread reader = new Thread("bt-receiver-log") {
         public void run() {
            try {
               BufferedReader in = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
               for (String l; (l = in.readLine()) != null;) receiverLog.add(l);
            } catch (Exception e) {
               // the receiver was stopped
            }
         }
      };
      reader.setDaemon(true);
      reader.start();
      long end = System.currentTimeMillis() + 10000;
      while (!logHas("BT GPS receiver " + ADDRESS)) {
         if (System.currentTimeMillis() > end || !receiver.isAlive())
            throw new AssertionError("receiver did not start: " + receiverLog);
         Thread.sleep(100);
      }
   }

   @After
   public void stop() throws Exception {
      if (phone != null) phone.stop();
      if (receiver != null) {
         receiver.destroy();
         receiver.waitFor();
      }
   }

   @Test
   public void fixesFromTheChosenReceiverReachTheBackend() throws Exception {
      System.setProperty("bluecove.stack", "emulator");
      phone = Phone.start(Phone.options());
      phone.register("20000001", "Anna", "anna@example.lv", "abc").dismissReminder();

      phone.menu(10).waitReady("SettingsForm", 5000);
      phone.menu(6);                                      // "GPS receiver" (msg 227): a new scan
      phone.waitForForm("LocationForm", 20000).waitForText(ADDRESS, 5000);
      assertThat(phone.screenText(), containsString(Phone.msg(70))); // "Select GPS device"
      phone.key(Phone.LEFT_SOFT);                         // OK: this receiver

      phone.waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return logHas("client connected");
         }
      }, 10000, "the phone to connect to the receiver");
      phone.waitReady("MainMenu", 5000).menu(5).waitReady("GisMapForm", 5000);
      for (int i = 0; i < 3; i++) {                      // each report: the receiver's track
         final String before = fix();
         Thread.sleep(600);                              // the receiver sends a fix every 500 ms
         phone.key('5');                                 // report now
         phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
               return !fix().equals(before);
            }
         }, 5000, "a new report");
         assertThat(fixOf(), startsWith("54.687"));
         assertThat(fixOf(), containsString("%2425.2"));
      }
   }

   private boolean logHas(String text) {
      synchronized (receiverLog) {
         for (String l : receiverLog)
            if (l.contains(text)) return true;
      }
      return false;
   }

   /** The fix= field of the user record as reported ("<time>%24<lat>%24<lng>%24..."), "" before any. */
   private String fix() throws Exception {
      String u = phone.backendRecords("U").get(0);
      return u.contains(" fix=") ? u.substring(u.indexOf(" fix=") + 5) : "";
   }

   /** The reported fix from its latitude on. */
   private String fixOf() throws Exception {
      String fix = fix();
      return fix.substring(fix.indexOf("%24") + 3);
   }

   /** The class path entry (jar or folder) a class is loaded from, without loading it. */
   private static String jarOf(String className) throws Exception {
      java.net.URL u = BluetoothGpsJobTest.class.getClassLoader().getResource(className.replace('.', '/') + ".class");
      String s = u.toString();
      if (s.startsWith("jar:")) return new File(new java.net.URI(s.substring(4, s.indexOf("!/")))).getPath();
      return new File(new java.net.URI(s)).getPath().replace(className.replace('.', '/') + ".class", "");
   }
}
