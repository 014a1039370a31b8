package lib.com.sp.common.location;

/**
 * Holds a start point and the location service opened for it. Both are null until set, and the
 * setters store the references given.
 */
public final class LocationPair{

   /**
    * Where the location service starts from
    */
   private StartPoint start;

   /**
    * The location service opened for the start point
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
