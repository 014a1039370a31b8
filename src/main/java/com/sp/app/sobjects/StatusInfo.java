package com.sp.app.sobjects;

/**
 * The owner's report settings: report status (index into the group status texts, -1 = none),
 * GPS mode (-1 off / ask an address, 0 searching, 1 fix) and report interval in minutes.
 *
 * Report flag form (request 3, value "s", StringCodec-encoded by the caller):
 *   status$gpsMode$interval      e.g. 0$1$5
 */
public final class StatusInfo {

   /** Status code given to a friend whose location came back in a report reply. */
   public static byte trackedState = 1;

   private byte status = 0;
   private byte gpsMode = -1;
   private byte interval = 1;

   public StatusInfo() {
   }

   public int getStatus() { return status; }
   public void setStatus(byte status) { this.status = status; }
   public void setMode(byte status) { this.status = status; }

   public int getGpsMode() { return gpsMode; }
   public void setGpsMode(byte gpsMode) { this.gpsMode = gpsMode; }
   public void setTracking(byte gpsMode) { this.gpsMode = gpsMode; }

   public int getInterval() { return interval; }
   public int getIntervalMultiplier() { return interval; }
   public void setInterval(byte interval) { this.interval = interval; }
   public void setIntervalMultiplier(byte interval) { this.interval = interval; }

   public boolean isReporting() { return status >= 0; }

   public String getReportFlag() {
      return status + "$" + gpsMode + "$" + interval;
   }
}
