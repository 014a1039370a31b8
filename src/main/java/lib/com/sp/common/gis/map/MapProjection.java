package lib.com.sp.common.gis.map;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.utils.MathUtils;

/**
 * Spherical Web Mercator on 256-pixel tiles. At zoom z the world is W = 256 &lt;&lt; z pixels wide:
 * x = (lon + 180) / 360 * W and y = (0.5 - ln((1 + sin(lat)) / (1 - sin(lat))) / (4 pi)) * W.
 * The screen shows the map state's centre in its middle.
 */
public final class MapProjection {

   /**
    * Mercator reaches the poles only at infinity, so latitudes are clamped to the square world.
    */
   public static final double MAX_LATITUDE = 85.0511287798;

   private MapProjection() {
   }

   /**
    * Screen position of the point in the live map state, or null while the map has no centre.
    */
   public static Point toScreen(GeoPoint p) {
      return toScreen(p, MapState.getInstance());
   }

   public static Point toScreen(GeoPoint p, MapState s) {
      if (p == null || s.center == null) {
         return null;
      }
      double x = toPixelX(p.getLongitude(), s.zoom) - toPixelX(s.center.getLongitude(), s.zoom);
      double y = toPixelY(p.getLatitude(), s.zoom) - toPixelY(s.center.getLatitude(), s.zoom);
      return new Point((int) Math.floor(x + 0.5) + s.width / 2, (int) Math.floor(y + 0.5) + s.height / 2);
   }

   /**
    * The point shown at the screen position (x, y) in the given state.
    */
   public static GeoPoint toPoint(int x, int y, MapState s) {
      double px = toPixelX(s.center.getLongitude(), s.zoom) + (x - s.width / 2);
      double py = toPixelY(s.center.getLatitude(), s.zoom) + (y - s.height / 2);
      return new GeoPoint(toLongitude(px, s.zoom), toLatitude(py, s.zoom));
   }

   /**
    * World pixel column of a longitude; e.g. 7.7783203125 at zoom 6 gives 8546.
    */
   public static double toPixelX(double lon, int zoom) {
      return (lon + 180.0) / 360.0 * ZoomLevels.getWorldSize(zoom);
   }

   /**
    * World pixel row of a latitude; e.g. 48.56024979174329 at zoom 6 gives 5657.
    */
   public static double toPixelY(double lat, int zoom) {
      if (lat > MAX_LATITUDE) {
         lat = MAX_LATITUDE;
      } else if (lat < -MAX_LATITUDE) {
         lat = -MAX_LATITUDE;
      }
      double s = Math.sin(Math.toRadians(lat));
      double m = MathUtils.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI);
      return (0.5 - m) * ZoomLevels.getWorldSize(zoom);
   }

   public static double toLongitude(double px, int zoom) {
      return px / ZoomLevels.getWorldSize(zoom) * 360.0 - 180.0;
   }

   /**
    * Inverse of toPixelY: lat = atan(sinh(pi * (1 - 2y / W))).
    */
   public static double toLatitude(double py, int zoom) {
      double n = Math.PI * (1.0 - 2.0 * py / ZoomLevels.getWorldSize(zoom));
      double sinh = (MathUtils.exp(n) - MathUtils.exp(-n)) / 2.0;
      return Math.toDegrees(MathUtils.atan(sinh));
   }
}
