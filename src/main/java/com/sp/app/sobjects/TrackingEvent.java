package com.sp.app.sobjects;

/**
 * A named group with optional start and end hours (request 11: grid, grn, prm, vis). An id below
 * 0 marks a new entry or the placeholder; hours below 0 are sent as "NaN".
 */
public final class TrackingEvent {

   private long id = -1L;
   private String name = "NaN";
   private int startHour = -1;
   private int endHour = -1;

   public TrackingEvent() {
   }

   public TrackingEvent(TrackingEvent src) {
      this.id = src.id;
      this.name = src.name;
      this.startHour = src.startHour;
      this.endHour = src.endHour;
   }

   public long getId() { return id; }
   public void setId(long id) { this.id = id; }
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public int getStartHour() { return startHour; }
   public void setStartHour(int startHour) { this.startHour = startHour; }
   public int getEndHour() { return endHour; }
   public void setEndHour(int endHour) { this.endHour = endHour; }
}
