package lib.com.sp.common.gis.items;

/**
 * An immutable point on the map. Every constructor takes the longitude first, then the latitude.
 */
public final class GeoPoint {

   private final double longitude;
   private final double latitude;

   public GeoPoint(double longitude, double latitude) {
      this.longitude = longitude;
      this.latitude = latitude;
   }

   public double getLatitude() {
      return latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   /**
    * The point as "lat,lon", e.g. "56.9465378,24.1048495".
    */
   public String toText() {
      return latitude + "," + longitude;
   }
}
