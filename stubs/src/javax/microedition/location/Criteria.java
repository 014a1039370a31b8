/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria, for running the app
 * under MicroEmulator, which has no location API. Only the members the app calls. The values are
 * kept but the stand-in provider ignores them.
 */
package javax.microedition.location;

public class Criteria {
   private int horizontalAccuracy;
   private int verticalAccuracy;
   private int preferredResponseTime;
   private int preferredPowerConsumption;
   private boolean costAllowed = true;
   private boolean speedAndCourseRequired;
   private boolean altitudeRequired;
   private boolean addressInfoRequired;

   public Criteria() {
   }

   public void setHorizontalAccuracy(int accuracy) { horizontalAccuracy = accuracy; }

   public void setVerticalAccuracy(int accuracy) { verticalAccuracy = accuracy; }

   public void setPreferredResponseTime(int time) { preferredResponseTime = time; }

   public void setPreferredPowerConsumption(int level) { preferredPowerConsumption = level; }

   public void setCostAllowed(boolean costAllowed) { this.costAllowed = costAllowed; }

   public void setSpeedAndCourseRequired(boolean required) { speedAndCourseRequired = required; }

   public void setAltitudeRequired(boolean required) { altitudeRequired = required; }

   public void setAddressInfoRequired(boolean required) { addressInfoRequired = required; }
}
