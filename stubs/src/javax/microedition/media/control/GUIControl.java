/*
 * Stand-in for JSR-135 (Mobile Media API) javax.microedition.media.control.GUIControl, which
 * MicroEmulator 2.0.4 lacks (its media package is the MIDP 2.0 audio subset). Only the members the
 * app calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
   int USE_GUI_PRIMITIVE = 0;

   Object initDisplayMode(int mode, Object arg);
}
