package lib.com.sp.common.location;

/**
 * Where the location service starts from: the internal GPS (JSR-179), or else the Bluetooth GPS
 * receiver with the given address and name.
 */
public final class StartPoint {

   private boolean internal = false;
   private String address = null;
   private String name = null;

   public StartPoint() {
   }

   public void setInternal(boolean internal) {
      this.internal = internal;
   }

   public boolean isInternal() {
      return internal;
   }

   /**
    * Bluetooth address of the receiver, e.g. "00112233AABB"; null for the internal GPS.
    */
   public void setAddress(String address) {
      this.address = address;
   }

   public String getAddress() {
      return address;
   }

   public void setName(String name) {
      this.name = name;
   }
}
