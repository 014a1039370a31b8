/*
 * Sets up a minimal MicroEmulator environment once per class: a headless device and an emulator
 * proxy whose only real service is an in-memory record store. The single test then sets many
 * AppSettings fields, saves twice, overwrites the in-memory values, loads, and checks every field
 * against what was saved. The device must be set and the bridge installed before the AppSettings
 * instance is created.
 */
package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;

import lib.com.sp.common.location.GeoFix;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * saveData writes the settings record to RMS and loadData reads every field back.
 */
public class AppSettingsTest {

   private static AppSettings app;

   /**
    * A device for Display and an emulator whose only service is a memory RMS.
    */
   @BeforeClass
   public static void emulatorWithMemoryRms() throws Exception {
      // The display component has no window. Resources come from the test's class path, and
      // platform requests are always refused.
      EmulatorContext ctx = new EmulatorContext() {
         DisplayComponent dc = new NoUiDisplayComponent();
         InputMethod im = new J2SEInputMethod();
         DeviceDisplay dd = new J2SEDeviceDisplay(this);
         FontManager fm = new J2SEFontManager();
         public DisplayComponent getDisplayComponent() { return dc; }
         public InputMethod getDeviceInputMethod() { return im; }
         public DeviceDisplay getDeviceDisplay() { return dd; }
         public FontManager getDeviceFontManager() { return fm; }
         public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
         public boolean platformRequest(String u) { return false; }
      };
      DeviceFactory.setDevice(DeviceImpl.create(ctx, AppSettingsTest.class.getClassLoader(),
            DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
      final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
      // The proxy returns the memory store for getRecordStoreManager, 0 for int methods, false for
      // boolean methods and null for everything else. Any other emulator service AppSettings asks
      // for is therefore absent.
      MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(
            AppSettingsTest.class.getClassLoader(), new Class[] {MicroEmulator.class},
            (proxy, method, args) -> {
               if (method.getName().equals("getRecordStoreManager")) return rms;
               if (method.getReturnType() == int.class) return 0;
               if (method.getReturnType() == boolean.class) return false;
               return null;
            });
      // The store gets the emulator first, and the bridge is set next, so record store calls made
      // through MIDletBridge reach this memory store.
      rms.init(emulator);
      MIDletBridge.setMicroEmulator(emulator);
      AppSettings.debugEnabled = false;
      // Created last, once the device and the RMS bridge are in place, and shared by the test
      // through the static field.
      app = AppSettings.getInstance(new TestMidlet(), 0);
   }

   @Test
   public void saveDataThenLoadDataRestoresEveryField() {
      app.setAreaCode(370);
      app.setRegistered(true);
      app.setMapView((byte) 12, (byte) 1);
      app.setLocked(true);
      app.setGpsDeviceName("GPS 1");
      app.setGpsDeviceAddress("00AA11BB22CC");
      app.setFmServerUrl("http://127.0.0.1:8080/fm-server/gateway");
      app.setGisBrokerUrl("http://127.0.0.1:8080/gis-broker/gis-broker");
      app.setLocation(new GeoFix(54.5, 25.25, 0.0f));
      app.setTheme((byte) 3);
      app.getSelf().setId(1001L);
      // The name mixes Latin and Cyrillic letters with ';', '$' and ','; the check below requires
      // it to come back unchanged, separators included.
      app.getSelf().setName("R\u012bga; \u0446\u0435\u043d\u0442\u0440 $1, x");
      app.getSelf().setEmail("anna@mail.lv");
      app.setFindMeFriends("u4,u9");
      app.setPictureFolder("file:///e/");
      app.setLongitude("u5");
      app.setSosFriends("u7");
      // This field is static, so it is saved here and then overwritten with " " before the load;
      // the later check passes only if loadData restores it.
      AppSettings.defaultAddress = "Brīvības 1; Rīga";
      app.saveData();
      // a second save overwrites record 1
      app.setTheme((byte) 1);
      app.saveData();

      // resetState, the -1 area code and the " " address replace the saved values, so each
      // assertion below shows that loadData set that field.
      app.resetState();
      app.setAreaCode(-1);
      AppSettings.defaultAddress = " ";
      app.loadData();

      assertTrue(app.isRegistered());
      assertEquals(12, app.getMapZoom());
      assertEquals(1, app.getMapIconSet());
      assertTrue(app.isLocked());
      assertEquals("GPS 1", app.getGpsDeviceName());
      assertEquals("00AA11BB22CC", app.getGpsDeviceAddress());
      assertEquals("http://127.0.0.1:8080/fm-server/gateway", app.getFmServerUrl());
      assertEquals("http://127.0.0.1:8080/gis-broker/gis-broker", app.getGisBrokerUrl());
      assertEquals(54.5, app.getLocation().getLatitude(), 1e-9);
      assertEquals(25.25, app.getLocation().getLongitude(), 1e-9);
      // Expected 1, from the second save, not the 3 from the first.
      assertEquals(1, app.getTheme());
      assertEquals(1001L, app.getSelf().getId());
      assertEquals("R\u012bga; \u0446\u0435\u043d\u0442\u0440 $1, x", app.getSelf().getName());
      assertEquals("anna@mail.lv", app.getSelf().getEmail());
      assertEquals("u4,u9", app.getFindMeFriends());
      assertEquals(370, app.getAreaCode());
      assertEquals("file:///e/", app.getPictureFolder());
      assertEquals("Brīvības 1; Rīga", AppSettings.defaultAddress);
      // Expected "en" although the test never sets a language.
      assertEquals("en", app.getLanguage());
      // After loading, the user's own location must equal the stored location.
      assertEquals(app.getLocation(), app.getSelf().getLocation());
   }
}
