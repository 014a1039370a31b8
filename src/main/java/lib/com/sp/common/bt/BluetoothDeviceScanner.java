package lib.com.sp.common.bt;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Bluetooth device scan (JSR-82). LocationService loads this class by its name.
 */
public final class BluetoothDeviceScanner implements DiscoveryListener {

   private final Vector devices = new Vector();
   private boolean completed = false;

   public BluetoothDeviceScanner() {
   }

   /**
    * Runs a general inquiry and waits for it to end. Returns one {name, address} row per device
    * found; a device whose name cannot be read is named by its address.
    */
   public String[][] scan() throws IOException, InterruptedException {
      DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      devices.removeAllElements();
      synchronized (this) {
         completed = false;
         if (agent.startInquiry(DiscoveryAgent.GIAC, this)) {
            while (!completed) {
               wait();
            }
         }
      }
      String[][] rows = new String[devices.size()][2];
      for (int i = 0; i < rows.length; i++) {
         RemoteDevice device = (RemoteDevice) devices.elementAt(i);
         rows[i][1] = device.getBluetoothAddress();
         try {
            rows[i][0] = device.getFriendlyName(false);
         } catch (IOException ex) {
            rows[i][0] = rows[i][1];
         }
         if (rows[i][0] == null) {
            rows[i][0] = rows[i][1];
         }
      }
      return rows;
   }

   public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
      if (!devices.contains(device)) {
         devices.addElement(device);
      }
   }

   public synchronized void inquiryCompleted(int discType) {
      completed = true;
      notifyAll();
   }

   public void servicesDiscovered(int transID, ServiceRecord[] records) {
   }

   public void serviceSearchCompleted(int transID, int respCode) {
   }
}
