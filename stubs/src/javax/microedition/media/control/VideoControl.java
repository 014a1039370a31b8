/*
 * Stand-in for JSR-135 (Mobile Media API) javax.microedition.media.control.VideoControl, which
 * MicroEmulator 2.0.4 lacks. Only the members the app calls. The stand-in camera
 * (stubs.camera.CapturePlayer) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
   int USE_DIRECT_VIDEO = 1;

   Object initDisplayMode(int mode, Object arg);

   void setDisplayLocation(int x, int y);

   void setDisplaySize(int width, int height) throws MediaException;

   void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

   void setVisible(boolean visible);

   byte[] getSnapshot(String imageType) throws MediaException;
}
