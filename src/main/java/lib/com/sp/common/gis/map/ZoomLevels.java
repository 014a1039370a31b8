package lib.com.sp.common.gis.map;

/**
 * Zoom levels 0..15 of the 256-pixel tile pyramid: at level z the world is 256 &lt;&lt; z pixels wide.
 */
public final class ZoomLevels {

   public static final byte MIN = 0;
   public static final byte MAX = 15;
   public static final byte DEFAULT = 8;

   private static int[] worldSizes = null;

   private ZoomLevels() {
   }

   /**
    * Fills the table of world sizes in pixels, one per level.
    */
   public static void init() {
      if (worldSizes == null) {
         int[] sizes = new int[MAX + 1];
         for (int z = MIN; z <= MAX; z++) {
            sizes[z] = 256 << z;
         }
         worldSizes = sizes;
      }
   }

   /**
    * World size in pixels at the given level, which is clamped to 0..15.
    */
   public static int getWorldSize(int zoom) {
      init();
      return worldSizes[clamp(zoom)];
   }

   public static byte clamp(int zoom) {
      if (zoom < MIN) {
         return MIN;
      }
      if (zoom > MAX) {
         return MAX;
      }
      return (byte) zoom;
   }
}
