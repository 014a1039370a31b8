package lib.com.sp.common.gis.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sp.app.AppSettings;
import com.sp.app.forms.gis.GisMapForm;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.services.map.MapServiceRequest;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.services.ServiceDispatcher;

/**
 * The map under the markers. It keeps the live MapState (centre, zoom, screen size), asks the
 * gis-broker for the image of what is on screen through ServiceDispatcher (one request at a time;
 * a move while one is out asks again when it returns) and draws the last image where its own
 * centre lies now. Until an image has come nothing is drawn over the form's plain background.
 */
public final class MapView {

   /**
    * The most recently constructed view, used by the static helpers.
    */
   private static MapView current = null;

   private final GisMapForm form;
   private final AppSettings app;
   private final MapState state = MapState.getInstance();

   private Image image = null;
   private MapState imageState = null;
   private boolean loading = false;
   private boolean dirty = false;
   private boolean requested = false;

   public MapView(GisMapForm form, AppSettings app) {
      this.form = form;
      this.app = app;
      state.setSize(form.getWidth(), form.getHeight());
      state.setZoom(ZoomLevels.clamp(app.getMapZoom()));
      state.setOption(app.getMapIconSet());
      current = this;
   }

   /**
    * Map centre; before the first move it is the app's own location (null if it has none).
    */
   public static GeoPoint getCenter() {
      MapState s = MapState.getInstance();
      if (s.center == null && current != null) {
         GeoFix own = current.app.getLocation();
         if (own != null) {
            s.center = own.toPoint();
         }
      }
      return s.center;
   }

   /**
    * True when the point lies on the screen.
    */
   public static boolean isVisible(GeoPoint p) {
      MapState s = MapState.getInstance();
      Point pos = MapProjection.toScreen(p, s);
      return pos != null && pos.getX() >= 0 && pos.getX() <= s.width && pos.getY() >= 0 && pos.getY() <= s.height;
   }

   /**
    * True when the point lies outside the middle half of the screen.
    */
   public static boolean needsCentering(GeoPoint p) {
      MapState s = MapState.getInstance();
      Point pos = MapProjection.toScreen(p, s);
      return pos == null || pos.getX() < s.width / 4 || pos.getX() > s.width * 3 / 4
            || pos.getY() < s.height / 4 || pos.getY() > s.height * 3 / 4;
   }

   /**
    * Takes the screen size again and asks for a new image; the old one stays drawn until then.
    */
   public static void reset() {
      if (current != null) {
         current.state.setSize(current.form.getWidth(), current.form.getHeight());
         current.request();
      }
   }

   /**
    * An image has been loaded.
    */
   public boolean isReady() {
      return image != null;
   }

   /**
    * No image request is out.
    */
   public boolean isIdle() {
      return !loading;
   }

   /**
    * Centres the map on the point (a null centre keeps the old one) at the zoom, with the icon
    * option (0 small, 1 large).
    */
   public void moveTo(GeoPoint centre, byte zoom, byte option) {
      if (centre != null) {
         state.center = centre;
      }
      state.zoom = ZoomLevels.clamp(zoom);
      state.option = option;
      request();
   }

   /**
    * Arrow-key steps of a quarter screen: (0,1) shows more of the north, (1,0) more of the west.
    */
   public void scroll(int dx, int dy) {
      pan(dx * state.width / 4, dy * state.height / 4);
   }

   /**
    * Shifts the map content by (dx, dy) pixels, so the point shown at the screen centre minus
    * (dx, dy) becomes the new centre.
    */
   public void pan(int dx, int dy) {
      if (getCenter() == null) {
         return;
      }
      state.center = MapProjection.toPoint(state.width / 2 - dx, state.height / 2 - dy, state);
      request();
      form.refresh();
   }

   /**
    * A map image reply (the MapServiceRequest carrying the PNG bytes and the state it was asked
    * for).
    */
   public void onData(Object data) {
      loading = false;
      if (data instanceof MapServiceRequest) {
         MapServiceRequest reply = (MapServiceRequest) data;
         try {
            byte[] png = reply.getData();
            image = Image.createImage(png, 0, png.length);
            imageState = reply.getState();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      next();
   }

   /**
    * A failed map image request; the last image (or the plain background) stays.
    */
   public void onMessage(String message) {
      loading = false;
      if (AppSettings.debugEnabled) {
         AppSettings.alertForm.log("map()->" + message);
      }
      next();
   }

   public void paint(Graphics g) {
      if (!requested) {
         getCenter();
         request();
      }
      if (image != null && imageState.zoom == state.zoom && state.center != null) {
         Point pos = MapProjection.toScreen(imageState.center, state);
         g.drawImage(image, pos.getX(), pos.getY(), Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   private void next() {
      if (dirty) {
         dirty = false;
         request();
      }
      if (MainMenu.busyLeftOn) {
         MainMenu.hideBusy();
      }
      form.refresh();
   }

   private void request() {
      if (state.center == null) {
         return;
      }
      requested = true;
      if (loading) {
         dirty = true;
         return;
      }
      loading = true;
      ServiceDispatcher.enqueue(new MapServiceRequest(form, new MapState(state)));
   }
}
