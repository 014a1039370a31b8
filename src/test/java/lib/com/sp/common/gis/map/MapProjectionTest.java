package lib.com.sp.common.gis.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.draw.Point;

/**
 * Web Mercator on 256-pixel tiles: the app's fallback location is the north-west corner of tile
 * z14/8546/5657, i.e. world pixel (8546, 5657) at zoom 6; screen positions follow from the map
 * centre and go back to the same point.
 */
public class MapProjectionTest {

   private static final GeoPoint FALLBACK = new GeoPoint(7.7783203125, 48.56024979174329);

   private static MapState state(GeoPoint centre, int zoom) {
      MapState s = new MapState();
      s.setCenter(centre);
      s.setZoom((byte) zoom);
      s.setSize(240, 320);
      return s;
   }

   @Test
   public void knownPointLandsOnItsWorldPixel() {
      assertEquals(8546.0, MapProjection.toPixelX(FALLBACK.getLongitude(), 6), 1e-6);
      assertEquals(5657.0, MapProjection.toPixelY(FALLBACK.getLatitude(), 6), 1e-6);
      assertEquals(128.0, MapProjection.toPixelY(0.0, 0), 1e-9);
   }

   @Test
   public void knownPointLandsOnScreenAndBack() {
      // Centre (0,0) is world pixel (8192, 8192) at zoom 6 and sits at screen (120, 160).
      MapState s = state(new GeoPoint(0.0, 0.0), 6);
      Point p = MapProjection.toScreen(FALLBACK, s);
      assertEquals(120 + 8546 - 8192, p.getX());
      assertEquals(160 + 5657 - 8192, p.getY());

      GeoPoint back = MapProjection.toPoint(p.getX(), p.getY(), s);
      assertEquals(FALLBACK.getLongitude(), back.getLongitude(), 1e-9);
      assertEquals(FALLBACK.getLatitude(), back.getLatitude(), 1e-9);
   }

   @Test
   public void centreIsTheScreenMiddle() {
      GeoPoint riga = new GeoPoint(24.1048495, 56.9465378);
      MapState s = state(riga, 8);
      Point p = MapProjection.toScreen(riga, s);
      assertEquals(120, p.getX());
      assertEquals(160, p.getY());

      GeoPoint q = MapProjection.toPoint(200, 40, s);
      Point back = MapProjection.toScreen(q, s);
      assertEquals(200, back.getX());
      assertEquals(40, back.getY());
   }
}
