/*
 * Stand-in for JSR-135 javax.microedition.media.Manager. It shadows MicroEmulator 2.0.4's own
 * Manager (whose createPlayer returns null for every locator), so the stand-in jar must come BEFORE
 * MicroEmulator's jar on the class path. Only the member the app calls: createPlayer(String).
 * "capture://..." locators give the stand-in camera (stubs.camera.CapturePlayer); any other locator
 * gives null, as MicroEmulator's does. (MicroEmulator's own classes reach Manager only from its tone
 * player, which only its own createPlayer could make, so nothing else is needed at run time.)
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
   private Manager() {
   }

   public static Player createPlayer(String locator) throws IOException, MediaException {
      if (locator != null && locator.startsWith("capture://")) {
         return new stubs.camera.CapturePlayer(locator);
      }
      return null;
   }
}
