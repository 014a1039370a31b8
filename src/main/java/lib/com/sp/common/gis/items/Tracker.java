package lib.com.sp.common.gis.items;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gis.map.MapProjection;
import lib.com.sp.common.gis.map.MapState;
import lib.com.sp.common.gis.map.MapView;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.location.GeoFix;

/**
 * Follows one fix on the map: keeps its last positions as a trail and draws the trail with a
 * heading arrow at the newest position. While following, the map recentres on the fix when it
 * nears the screen edge.
 */
public final class Tracker {

   private static final int TRAIL_LENGTH = 20;

   private final Vector trail = new Vector();
   private boolean active = false;
   private boolean following = false;
   private int heading = 0;

   public Tracker() {
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public void setFollowing(boolean following) {
      this.following = following;
   }

   /**
    * Adds the fix to the trail when it moved, and hands its heading (when known) to the map
    * state.
    */
   public void update(MapState s, GeoFix src) {
      if (src == null || src.getPoint() == null) {
         return;
      }
      if (src.getBearing() >= 0) {
         heading = (int) src.getBearing();
         s.setHeading(heading);
      }
      GeoPoint p = src.toPoint();
      GeoPoint last = trail.isEmpty() ? null : (GeoPoint) trail.lastElement();
      if (last == null || last.getLatitude() != p.getLatitude() || last.getLongitude() != p.getLongitude()) {
         trail.addElement(p);
         if (trail.size() > TRAIL_LENGTH) {
            trail.removeElementAt(0);
         }
      }
      if (following && MapView.needsCentering(p)) {
         s.setCenter(p);
         MapView.reset();
      }
   }

   /**
    * Blue trail while the app is tracking, grey otherwise; the arrow is larger from zoom 8 on.
    */
   public void paint(Graphics g, boolean tracking, int zoom) {
      Point prev = null;
      g.setColor(tracking ? 0x0000cc : 0x808080);
      for (int i = 0; i < trail.size(); i++) {
         Point s = MapProjection.toScreen((GeoPoint) trail.elementAt(i));
         if (prev != null && s != null) {
            g.drawLine(prev.getX(), prev.getY(), s.getX(), s.getY());
         }
         prev = s;
      }
      if (prev != null) {
         int r = zoom < 8 ? 6 : 10;
         drawHeading(g, prev.getX(), prev.getY(), heading, r, r);
      }
   }

   /**
    * Draws an arrow centred on (x, y) pointing headingDeg degrees clockwise from north; w and h
    * are its half width and half height.
    */
   public static void drawHeading(Graphics g, int x, int y, int headingDeg, int w, int h) {
      double a = Math.toRadians(headingDeg);
      int tx = x + (int) (w * Math.sin(a));
      int ty = y - (int) (h * Math.cos(a));
      int lx = x + (int) (w * Math.sin(a + 2.5));
      int ly = y - (int) (h * Math.cos(a + 2.5));
      int rx = x + (int) (w * Math.sin(a - 2.5));
      int ry = y - (int) (h * Math.cos(a - 2.5));
      g.setColor(0xcc0000);
      g.fillTriangle(tx, ty, lx, ly, x, y);
      g.fillTriangle(tx, ty, rx, ry, x, y);
   }
}
