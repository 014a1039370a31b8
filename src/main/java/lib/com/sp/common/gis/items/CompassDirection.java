package lib.com.sp.common.gis.items;

/**
 * Names the compass direction of a bearing.
 */
public final class CompassDirection {

   private static final String[] NAMES = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

   private CompassDirection() {
   }

   /**
    * Bearing in degrees clockwise from north to one of 8 directions; e.g. 100 gives "E". A negative
    * bearing (unknown) gives "-".
    */
   public static String fromBearing(long bearing) {
      if (bearing < 0) {
         return "-";
      }
      return NAMES[(int) (((bearing % 360) * 2 + 45) / 90) % 8];
   }
}
