/*
 * Stores one position fix, with latitude, longitude, altitude, accuracies, speed, bearing,
 * timestamp and provider, mode and source tags, plus a flag that tells a real fix from an empty
 * one. Coordinate constructors check ranges through private setters that throw
 * IllegalArgumentException. serialize writes the fields joined by '$', and the String constructor
 * reads them back in the same order, so the two must change together. bearingTo and distanceTo
 * treat two fixes as points on a sphere and return the great-circle bearing in degrees and the
 * haversine distance in meters. equals compares only position and altitude, within a small
 * tolerance.
 */
package lib.com.sp.common.location;

import java.util.Date;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.utils.MathUtils;
import lib.com.sp.common.utils.TextTokenizer;

public final class GeoFix{

    private double latitude;
    private double longitude;
    private float altitude;
    public String label;

    private float horizontalAccuracy;
    private float verticalAccuracy;
    private boolean valid;
    /**
     * Time when the coordinate is received in milliseconds
     */
    private long time;

    /**
     * Current speed
     */
    private float speed;
    /**
     * Current bearing or course angle
     */
    private float bearing;


    /**
     * Default mode 1; serialize writes it and the String constructor parses it back as a byte.
     */
    private byte mode=1;

    /**
     * provider and source start as the text "NaN", so an untouched fix still writes a token for
     * each field.
     */
    private String provider="NaN";

    public void setSource(String source){
      // Null or empty input is ignored and the previous source is kept.
      if (source==null || source.length()==0) return;
      this.source=source;
    }

    public String getSource(){
      return this.source;
    }


    private String source="NaN";

    public final byte getMode(){
        return mode;
    }

    public final void setMode(byte mode){
        this.mode=mode;
    }

    public final String getProvider(){
      return provider;
    }

    public void setProvider(String provider){
      this.provider=provider;
    }

    /**
     * Serialize the geo fix
     * @return String
     */
    public String serialize(){
      // Field order is time, latitude, longitude, altitude, bearing, speed, horizontal and
      // vertical accuracy, provider, mode, source; for example, a fix at 48.5, 2.25 with time 1000
      // and defaults elsewhere gives "1000$48.5$2.25$0.0$0.0$0.0$0.0$0.0$NaN$1$NaN".
      StringBuffer sb=new StringBuffer();
      sb.append(time);
      sb.append("$");
      sb.append(latitude);
      sb.append("$");
      sb.append(longitude);
      sb.append("$");

      String snumber=String.valueOf(altitude);
      // NaN is detected from the string form: a NaN altitude is written as 0, a NaN bearing as -1
      // and a NaN speed as 0, while the accuracies are written as they are, and Float.parseFloat
      // reads "NaN" back.
      if (snumber.startsWith("NaN")){
        sb.append("0");
      }
      else{
        sb.append(altitude);
      }
      sb.append("$");

      snumber=String.valueOf(bearing);
      if (snumber.startsWith("NaN")){
      sb.append("-1");
      }
      else{
      sb.append(bearing);
      }
      sb.append("$");

      snumber=String.valueOf(speed);
      if (snumber.startsWith("NaN")){
      sb.append("0");
      }
      else{
      sb.append(speed);
      }
      sb.append("$");

      sb.append(horizontalAccuracy);
      sb.append("$");
      sb.append(verticalAccuracy);
      sb.append("$");

      // A null provider, possible through setProvider, is written as "NaN" so the token count
      // stays the same.
      if (provider!=null){
        sb.append(provider);
      }
      else{
        sb.append("NaN");
      }

      sb.append("$");
      sb.append(mode);
      sb.append("$");
      sb.append(source);

      return sb.toString();
    }

    /**
     * Recreate instance based on previously computed string
     * @param serializedFix String
     */
    public GeoFix(String serializedFix){
      // Reads the tokens in serialize's order; on a parse error or a missing token the exception
      // is printed, fields parsed so far keep their values and valid stays false.
      try{
        TextTokenizer tk=new TextTokenizer(serializedFix,"$");
        time=Long.parseLong(tk.nextToken());
        latitude=Double.parseDouble(tk.nextToken());
        longitude=Double.parseDouble(tk.nextToken());

        altitude=Float.parseFloat(tk.nextToken());
        bearing=Float.parseFloat(tk.nextToken());
        speed=Float.parseFloat(tk.nextToken());
        horizontalAccuracy=Float.parseFloat(tk.nextToken());
        verticalAccuracy=Float.parseFloat(tk.nextToken());
        provider=tk.nextToken();
        mode=Byte.parseByte(tk.nextToken());
        source=tk.nextToken();

        // valid is set only after all eleven fields have parsed.
        valid=true;
      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }

    /**
     * Copy
     * @param other GeoFix
     */
    public GeoFix(GeoFix other){
      // other must not be null; every field, label included, is copied.
      this.label=other.label;
      this.altitude = other.altitude;
      this.latitude = other.latitude;
      this.longitude = other.longitude;
      this.horizontalAccuracy = other.horizontalAccuracy;
      this.verticalAccuracy = other.verticalAccuracy;
      this.speed = other.speed;
      this.bearing = other.bearing;
      this.valid = other.valid;
      this.time = other.time;
      this.mode=other.mode;
      this.source=other.source;
      this.provider=other.provider;
    }

    /**
     *
     * @param latitude double
     * @param longitude double
     * @param altitude float
     */
    public GeoFix(double latitude, double longitude, float altitude){
        // The setters reject out-of-range coordinates with IllegalArgumentException; time is the
        // current clock and the accuracies stay 0.
        setLatitude(latitude);
        setLongitude(longitude);
        this.altitude = altitude;
        valid = true;
        time = System.currentTimeMillis();
    }

    /**
     * Create a new instance of GeoFix
     * @param latitude double
     * @param longitude double
     * @param altitude float
     * @param source String
     */
    public GeoFix(double latitude,
                  double longitude,
                  float altitude,
                  String source){
      // Unlike setSource, this stores source as given, null included.
      setLatitude(latitude);
      setLongitude(longitude);
      this.altitude = altitude;
      valid = true;
      time = System.currentTimeMillis();
      this.source=source;
   }

    /**
     *
     * @param latitude double
     * @param longitude double
     * @param altitude float
     * @param horizontalAccuracy float
     * @param verticalAccuracy float
     */
    public GeoFix(double latitude, double longitude, float altitude,
                  float horizontalAccuracy, float verticalAccuracy){
        // Unlike the shorter coordinate constructors, this one does not set time, which stays 0;
        // the accuracy setters reject negative values.
        valid = true;
        setLatitude(latitude);
        setLongitude(longitude);
        this.altitude = altitude;
        setHorizontalAccuracy(horizontalAccuracy);
        setVerticalAccuracy(verticalAccuracy);
    }

  /**
   * Constructor
   * @param label String
   * @param bearing short
   * @param lon double
   * @param lat double
   * @param speed float
   * @param altitude float
   * @param measurementDate Date
   */
  private GeoFix(String label,
                short bearing,
                double lon,
                double lat,
                float speed,
                float altitude,
                Date measurementDate){
    // Coordinates are assigned directly, without the range checks of setLatitude and setLongitude;
    // note that lon comes before lat in the argument order.
    this.label=label;
    this.bearing=bearing;
    this.longitude=lon;
    this.latitude=lat;
    // Speeds of -1 or below are stored as 0, so -3 becomes 0 and -0.5 is kept.
    if (speed>-1.0)
      this.speed=speed;
    else{
       this.speed=0;
    }
    this.altitude= altitude;
    // A null date stamps the fix with the current time.
    if (null==measurementDate){
      this.time= System.currentTimeMillis();
    }
    else{
      this.time= measurementDate.getTime();
    }
    this.valid=true;
  }

  /**
   * Constructor
   * @param waypoint GeoPoint
   */
  public GeoFix(GeoPoint waypoint){
    // Altitude is set to 0, and the range checks still apply.
    this(waypoint.getLatitude(),waypoint.getLongitude()
         ,0.0f);
  }

  /**
   * Constructor
   * @param lon double
   * @param lat double
   */
  public GeoFix( String label,short bearing,double lon, double lat, float speed,float altitude){
   // Passing a null date makes the time the current clock.
   this(label,bearing,lon,lat,speed,altitude,null);
  }

  public GeoFix(){
    // An empty fix: valid is false, so getPoint returns null, and the coordinates are 0.
    valid = false;
    time = System.currentTimeMillis();
    speed = 0;
    bearing = 0;
  }

  public GeoPoint toPoint(){
    // GeoPoint takes longitude first here.
    return new GeoPoint(longitude,latitude);
  }

  /** Null for an empty fix (one never given a position). */
  public GeoPoint getPoint(){return valid?toPoint():null;}

  public double getLatitude(){
      return latitude;
  }

  public double getLongitude(){
      return longitude;
  }

  public float getAltitude(){
      return altitude;
  }

  private void setLatitude(double latitude){
      // Accepts -90 up to but not including 90, so 90.0 itself throws, as does NaN.
      if ((Double.isNaN(latitude)) || (latitude < -90.0) ||
          (latitude >= 90.0))
          throw new IllegalArgumentException("Latitude (" + latitude +
                                             ") is invalid.");
      this.latitude = latitude;
  }

  private void setLongitude(double longitude){
      // Accepts -180 up to but not including 180, so 180.0 throws and must be given as -180.0.
      if ((Double.isNaN(longitude)) || (longitude < -180.0) ||
          (longitude >= 180.0))
          throw new IllegalArgumentException("Longitude (" + longitude +
                                             ") is invalid.");
      this.longitude = longitude;
  }


  /**
   * Compute the relative bearing from this instance to the specified geo fix
   *
   * @param to the geo coordinate to compute the relative bearing towards.
   * @return the relative heading to the parameter location, in degrees.
   */
  public final float bearingTo(GeoFix to){
      if (to == null ){
          throw new IllegalArgumentException("azimuthTo does not accept a null parameter.");
      }

      double lat1 = Math.toRadians(latitude);
      double lng1 = Math.toRadians(longitude);
      double lat2 = Math.toRadians(to.latitude);
      double lng2 = Math.toRadians(to.longitude);

      double dLon = lng2 - lng1;
      double cLat1 = Math.cos(lat1);
      double cLat2 = Math.cos(lat2);
      // x is the east component and y the north component of the direction to the target, using
      // the standard initial-bearing formula.
      double x = cLat2 * Math.sin(dLon);
      double y = (cLat1 * Math.sin(lat2)) - (Math.sin(lat1) * cLat2 * Math.cos(dLon));

      double angle=MathUtils.atan2(x, y);

      angle = Math.toDegrees(angle);
      // Adding 360 and taking the remainder maps a negative angle into [0, 360): -90 becomes 270,
      // and 90 becomes 450 % 360 = 90.
      angle += 360.0;
      angle %= 360.0;
      return (float)angle;
  }

  /**
   * Calculates the distance in meters from this coordinate to another coordinate.
   *
   *
   * Haversine formulation:
   *  R is earth's radius, N and E are lat/lon in radians:

   a = sin2((N1-N2)/2) + cos(N1).cos(N2).sin2((E1-E2)/2)
   c = 2.asin(sqrt(a))
   d = R.c
   *
   * @param to the parameter to compute the distance to.
   * @return the distance from this coordinate to the parameter as meters.
   */
  public final float distanceTo(GeoFix to ){
      if (to == null ){
          throw new IllegalArgumentException("distance does not accept a null parameter.");
      }

      double lat1 = Math.toRadians(latitude);
      double lng1 = Math.toRadians(longitude);
      double lat2 = Math.toRadians(to.latitude);
      double lng2 = Math.toRadians(to.longitude);

      // Half-differences feed the sin² terms of the haversine formula above.
      double dLat = (lat1 - lat2) / 2.0;
      double dLon = (lng1 - lng2) / 2.0;

     double a = Math.sin(dLat) * Math.sin(dLat) + Math.cos(lat1) * Math.cos(lat2) * (Math.sin(dLon) * Math.sin(dLon));
     double c = 2.0 * MathUtils.asin(Math.sqrt(a));
     // Uses an earth radius of 6371000 m; two points 1 degree of latitude apart on one meridian
     // give c ≈ 0.017453 rad and about 111195 m.
     double distance = (c * 6371000.0);
     return (float)distance;
  }

  public final boolean equals(Object other){
      if (other == null){
          return false;
      }

      if (!(other instanceof GeoFix)){
          return false;
      }

      GeoFix that = (GeoFix) other;

      // Latitude and longitude match when they lie within 0.000001 degree on either side, boundary
      // included; time, speed, bearing, accuracies and label are not compared.
      if (this.latitude < (that.latitude - 0.000001) || (this.latitude > (that.latitude + 0.000001))){
          return false;
      }

      if (this.longitude < (that.longitude - 0.000001) || (this.longitude > (that.longitude + 0.000001))){
          return false;
      }

      // A fix with a NaN altitude equals only one whose altitude is also NaN.
      if (Double.isNaN(altitude) && !Double.isNaN(that.altitude)){
          return false;
      }

      if (!Double.isNaN(altitude) && Double.isNaN(that.altitude)){
          return false;
      }

      // When both altitudes are NaN, the already matching coordinates decide, and the result is
      // equal.
      if (Double.isNaN(altitude) && Double.isNaN(that.altitude)){
          return true;
      }

      if (this.altitude < (that.altitude - 0.000001) || (this.altitude > (that.altitude + 0.000001))){
          return false;
      }

      return true;
  }
  /**
   * Prints the coordinate in a readable format.
   */
  public final String toString(){
      StringBuffer sb = new StringBuffer();
      String s = "";
      // Signs become hemisphere letters: latitude -33.5, longitude 151.25 and altitude 10 give
      // "33.5S 151.25E 10.0m".
      if (latitude >= 0.0){
          s = String.valueOf(latitude);
          sb.append(s);
          sb.append("N ");
      }
      else{
          s = String.valueOf(-1.0 * latitude);
          sb.append(s);
          sb.append("S ");
      }

      if (longitude >= 0.0){
          s = String.valueOf(longitude);
          sb.append(s);
          sb.append("E");
      }
      else{
          s = String.valueOf(-1.0 * longitude);
          sb.append(s);
          sb.append("W");
      }

      // A NaN altitude is left out of the text.
      if (!Double.isNaN(altitude)){
          sb.append(' ');
          sb.append(altitude);
          sb.append('m');
      }

      return sb.toString();
  }

 private void setHorizontalAccuracy(float horizontalAccuracy){
     // NaN and values of 0 or more are accepted; a negative value throws.
     if ((Float.isNaN(horizontalAccuracy)) || (horizontalAccuracy >= 0.0f)){
         this.horizontalAccuracy = horizontalAccuracy;
     }
     else{
          throw new IllegalArgumentException("Horizontal accuracy (" + horizontalAccuracy +
                                             ") is invalid.");
     }
  }

  private void setVerticalAccuracy(float verticalAccuracy){
     if ((Float.isNaN(verticalAccuracy)) || (verticalAccuracy >= 0.0f)){
         this.verticalAccuracy = verticalAccuracy;
     }
     else{
          throw new IllegalArgumentException("Vertical accuracy (" + verticalAccuracy + ") is invalid.");
     }
  }

  public float getSpeed(){
    return this.speed;
  }

  public float getBearing(){
    return this.bearing;
  }

  public long getTime(){
    return this.time;
  }

  public boolean isValid(){
    return valid;
  }

  public void setBearing(float bearing){
    // No range check is made; serialize writes a NaN bearing as -1.
    this.bearing=bearing;
  }

  public void setSpeed(float value){
    // As in the private constructor, -1 or below becomes 0, while -0.5 is kept as it is.
    if (value > -1.0) {
      this.speed = value;
    }
    else{
      this.speed = 0;
    }
  }

  public void setTime(long time){
    this.time=time;
  }

}
