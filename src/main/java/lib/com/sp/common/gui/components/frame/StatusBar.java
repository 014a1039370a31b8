/*
 * Paints the top status strip: an optional gradient title band with the current time
 * right-aligned, then a row of state icons that get a red crossing mark for off states. Icon slots
 * start at x 20 and are spaced by the first status icon's width less 2; slot 1 holds the mode icon
 * and slot 4 the right state icon. Callers set the three byte fields, and paint only reads them.
 */
package lib.com.sp.common.gui.components.frame;

import com.sp.app.AppSettings;
import com.sp.app.sobjects.ContactIcons;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.GraphicsUtils;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.utils.PhoneUtils;

public final class StatusBar extends Painter implements ContactIcons {
	private boolean showTitle;

	/**
	 * Indexes modeIcons; any value below 0 hides the mode icon.
	 */
	byte leftIcon;
	/**
	 * leftState and rightState start at -1; isLeftValid accepts only 0 or 1, and isLeftOn only 1.
	 */
	byte leftState;
	byte rightState;

	public StatusBar() {
		showTitle = true;
		leftIcon = 0;
		leftState = -1;
		rightState = -1;
	}

	public final byte getLeftIcon() {
		return leftIcon;
	}

	public final byte getLeftState() {
		return leftState;
	}

	public final byte getRightState() {
		return rightState;
	}

	public final void setLeftState(final byte val) {
		leftState = val;
	}

	public final void setLeftIcon(final byte val) {
		leftIcon = val;
	}

	public final boolean isLeftValid() {
		if (leftState == 1 || leftState == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isLeftOn() {
		if (leftState == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final void setRightState(final byte val) {
		rightState = val;
	}

	public final void paint(final Graphics g) {
		try {
			if (visible) {
				int titleWidth = 0;
				if (showTitle) {
//				 draw panel title
					g.setColor (Painter.theme .getGradientStartColor());
					GraphicsUtils.fillRectAlpha (g, 0, 0, BaseCanvas.screenWidth,
					               Painter.theme .getTitleHeight(), true,
					               Painter.theme .getGradientStartColor(),
					               Painter.theme .getGradientEndColor(), 0.6);

					g.setFont (Painter.theme .getTitleFont());
					g.setColor (Painter.theme .getTitleTextColor());

					g.drawString (PhoneUtils.getTimeString (false),
					              BaseCanvas.screenWidth - 5, 0, Graphics.RIGHT | Graphics.TOP);
				}

				// Example: a 16-pixel icon gives a 14-pixel step, so slot 4 starts at x 20 + 56 =
				// 76.
				final int iconWidth = ContactIcons.statusIcons[0].getWidth() - 2;
				final int iconHeight = ContactIcons.statusIcons[0].getHeight() - 2;

				g.drawImage (ContactIcons.statusIcons[0], 20 + iconWidth * 0,
				             1, Graphics.LEFT | Graphics.TOP);

				// The first icon is marked both for state 0 and for the unset value -1.
				if (leftState < 1) {
					g.setColor (0xff0000);
					drawMarker (g, 20 + iconWidth * 0, 1 + iconHeight,
					            20 + iconWidth * 0 + iconWidth - 2, 1);
				}

				if (leftIcon > -1) {
					g.drawImage (ContactIcons.modeIcons[leftIcon],
					             20 + iconWidth * 1,
					             1, Graphics.LEFT | Graphics.TOP);

				}

				// The right icon is drawn only once rightState is 0 or more, and is marked only at
				// 0.
				if (rightState > -1) {
					g.drawImage (ContactIcons.statusIcons[4],
					             20 + iconWidth * 4,
					             1, Graphics.LEFT | Graphics.TOP);

					if (rightState == 0) {
						g.setColor (0xff0000);

						drawMarker (g, 20 + iconWidth * 4, 1 + iconHeight,
						            20 + iconWidth * 4 + iconWidth - 2, 1);
					}
				}
			}

		} catch (Exception e) {
			// Errors are logged only when debugging is enabled; otherwise they are dropped.
			if (AppSettings.debugEnabled) {
				AppSettings.alertForm.log ("StatusBar.drawIt() Exception->" +
				                                             e);
			}
		}
	}

	/**
	 * Draws the diagonal from (left, bottom) at the bottom-left up to (right, top) at the top-right three times,
	 * each one pixel apart, to thicken the stroke.
	 */
	private static void drawMarker(final Graphics g, final int left, final int bottom,
	                               final int right, final int top) {
		g.drawLine (left, bottom + 1, right + 1, top);

		/* let's make it fatter by doing extra lines */
		g.drawLine (left, bottom, right, top);

		/* make it really fat by adding what amounts to a wide point at the angle */
		g.drawLine (left - 1, bottom, right, top - 1);
	}

	// Names callers use for the state setters.
	/** Fixes in a row since the GPS last had none. */
	private int fixCount;

	public final void setGpsState(final byte val) { setRightState(val); fixCount = val == 1 ? fixCount + 1 : 0; }

	public final int getFixCount() { return fixCount; }
	public final void setEnabled(final boolean val) { setLeftState(val ? (byte) 1 : (byte) 0); }
	public final boolean isTracking() { return rightState > -1; }
}
