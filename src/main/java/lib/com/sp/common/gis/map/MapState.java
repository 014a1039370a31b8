package lib.com.sp.common.gis.map;

import lib.com.sp.common.gis.items.GeoPoint;

/**
 * What the map shows: centre, zoom (0..15), screen size, icon option and heading. One shared
 * instance is the live state kept by MapView (AppSettings.getMapState() returns it); copies are
 * snapshots that travel with a map image request.
 */
public final class MapState {

   private static MapState instance = new MapState();

   GeoPoint center = null;
   byte zoom = ZoomLevels.DEFAULT;
   int width = 240;
   int height = 320;
   byte option = 0;
   int heading = 0;

   public MapState() {
   }

   /**
    * Copy
    */
   public MapState(MapState other) {
      this.center = other.center;
      this.zoom = other.zoom;
      this.width = other.width;
      this.height = other.height;
      this.option = other.option;
      this.heading = other.heading;
   }

   public static MapState getInstance() {
      return instance;
   }

   public GeoPoint getCenter() {
      return center;
   }

   public void setCenter(GeoPoint center) {
      this.center = center;
   }

   public byte getZoom() {
      return zoom;
   }

   public void setZoom(byte zoom) {
      this.zoom = zoom;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public byte getOption() {
      return option;
   }

   public void setOption(byte option) {
      this.option = option;
   }

   /**
    * Degrees clockwise from north of the item the map last followed.
    */
   public int getHeading() {
      return heading;
   }

   public void setHeading(int heading) {
      this.heading = heading;
   }
}
