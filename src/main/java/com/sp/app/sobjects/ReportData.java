package com.sp.app.sobjects;

/**
 * A custom location report started from ReportStatusForm: its name, start time and type (index
 * of the report type choice). getDescription() is sent StringCodec-encoded as "r" of request 4;
 * it is the name as typed.
 */
public final class ReportData {

   private String name;
   private long time;
   private int type = 0;

   public ReportData(String name, long time) {
      this.name = name;
      this.time = time;
   }

   public int getType() { return type; }
   public void setType(int type) { this.type = type; }
   public String getDescription() { return name; }
}
