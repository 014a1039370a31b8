package lib.com.sp.common.location;

/**
 * Holds a start and a destination. Both are null until set, and the setters store the references
 * given.
 */
public final class LocationPair{

   /**
    * Starting waypoint
    */
   private StartPoint start;

   /**
    * Destination waypoint
    */
   private LocationService end;

   public LocationPair(){
   }

  /**
   *
   * @return StartPoint
   */
  public StartPoint getStart() {
    return start;
  }

   /**
    *
    * @param start StartPoint
    */
   public void setStart(StartPoint start){
     this.start = start;
   }

  /**
   *
   * @return LocationService
   */
  public LocationService getEnd() {
    return end;
  }


  /**
   *
   * @param end LocationService
   */
  public void setEnd(LocationService end){
    this.end = end;
  }

}
