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
   private LocationService service;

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
  public LocationService getService() {
    return service;
  }


  /**
   *
   * @param service LocationService
   */
  public void setService(LocationService service){
    this.service = service;
  }

}
