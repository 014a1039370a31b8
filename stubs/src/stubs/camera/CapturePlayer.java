/*
 * Stand-in for the phone's camera behind JSR-135 (not part of the app): the player that the
 * stand-in javax.microedition.media.Manager.createPlayer returns for "capture://..." locators.
 * It is a Player and its own VideoControl. There is no live viewfinder: the display calls only keep
 * their values. getSnapshot(imageType) draws a test picture (sky, sun, a house, the shot number
 * and the time) with java.awt and returns it as PNG bytes, whatever encoding is asked for; the
 * size comes from "width=W&height=H" in imageType (e.g. "encoding=jpeg&width=320&height=240"),
 * 160x120 when absent or when imageType is null.
 */
package stubs.camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class CapturePlayer implements Player, VideoControl {
   private static int shots;

   private final String locator;
   private int state = UNREALIZED;
   private boolean visible;
   private int displayX, displayY, displayWidth = 160, displayHeight = 120;
   private boolean fullScreen;

   public CapturePlayer(String locator) {
      this.locator = locator;
   }

   // --- Player

   public void realize() throws MediaException {
      if (state == CLOSED) throw new IllegalStateException("closed");
      if (state < REALIZED) state = REALIZED;
   }

   public void prefetch() throws MediaException {
      realize();
      if (state < PREFETCHED) state = PREFETCHED;
   }

   public void start() throws MediaException {
      prefetch();
      state = STARTED;
   }

   public void stop() throws MediaException {
      if (state == CLOSED) throw new IllegalStateException("closed");
      if (state == STARTED) state = PREFETCHED;
   }

   public void deallocate() {
      if (state == CLOSED) throw new IllegalStateException("closed");
      if (state > REALIZED) state = REALIZED;
   }

   public void close() {
      state = CLOSED;
   }

   public long setMediaTime(long now) throws MediaException {
      return 0;
   }

   public long getMediaTime() {
      return TIME_UNKNOWN;
   }

   public int getState() {
      return state;
   }

   public long getDuration() {
      return TIME_UNKNOWN;
   }

   public String getContentType() {
      return "image/png";
   }

   public void setLoopCount(int count) {
   }

   /**
    * The listener is dropped, so no player events ever arrive, whereas a JSR-135 player reports
    * state changes to its listeners.
    */
   public void addPlayerListener(PlayerListener playerListener) {
   }

   public void removePlayerListener(PlayerListener playerListener) {
   }

   public Control[] getControls() {
      // This returns the control in every state, whereas a JSR-135 player throws
      // IllegalStateException here when unrealized or closed.
      return new Control[] { this };
   }

   public Control getControl(String controlType) {
      if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException();
      // Any type name with this ending is accepted, not only the JSR-135 control names.
      if (controlType.endsWith("VideoControl") || controlType.endsWith("GUIControl")) return this;
      return null;
   }

   // --- VideoControl

   public Object initDisplayMode(int mode, Object arg) {
      // This gives null for every mode, whereas under JSR-135 on MIDP, USE_GUI_PRIMITIVE returns
      // an Item.
      return null;
   }

   public void setDisplayLocation(int x, int y) {
      displayX = x;
      displayY = y;
   }

   public void setDisplaySize(int width, int height) throws MediaException {
      displayWidth = width;
      displayHeight = height;
   }

   public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
      fullScreen = fullScreenMode;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public byte[] getSnapshot(String imageType) throws MediaException {
      if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException();
      int w = param(imageType, "width", 160), h = param(imageType, "height", 120);
      int shot;
      synchronized (CapturePlayer.class) {
         shot = ++shots;
      }
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(0x87CEEB));
      g.fillRect(0, 0, w, h);
      g.setColor(new Color(0x4CAF50));
      g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
      g.setColor(Color.YELLOW);
      g.fillOval(w * 3 / 4, h / 10, w / 6, w / 6);
      g.setColor(new Color(0xB22222));
      g.fillRect(w / 5, h / 2, w / 4, h / 4);
      g.fillPolygon(new int[] { w / 5 - w / 20, w / 5 + w / 8, w / 5 + w / 4 + w / 20 },
            new int[] { h / 2, h / 3, h / 2 }, 3);
      g.setColor(Color.BLACK);
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 10)));
      g.drawString("Shot " + shot + "  " + new SimpleDateFormat("HH:mm:ss").format(new Date()), 4, h - 6);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         ImageIO.write(img, "png", out);
      } catch (IOException e) {
         throw new MediaException(e.toString());
      }
      return out.toByteArray();
   }

   private static int param(String imageType, String name, int dflt) {
      if (imageType == null) return dflt;
      for (String p : imageType.split("&")) {
         if (p.startsWith(name + "=")) {
            try {
               return Integer.parseInt(p.substring(name.length() + 1).trim());
            } catch (NumberFormatException e) {
               return dflt;
            }
         }
      }
      return dflt;
   }
}
