/*
 * Animates a busy indicator, chosen by mode. Mode 1 slides a block rightward and wraps it, 3 grows
 * a fill from the left, 0 bounces a block between margins above a localized label, and 2 (the
 * default) turns a twelve-dot spinner in the screen centre. Each paint draws one frame and then
 * advances position or spinnerFrame, so the speed follows how often paint is called. setMode
 * changes only the margin, not the position.
 */
package lib.com.sp.common.gui.components.frame;

import com.sp.app.AppSettings;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.GraphicsUtils;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.utils.MathUtils;

public final class ProgressBar extends Painter {
	private byte mode;
	private volatile boolean forward;
	private int position;
	private int margin;
	private int step;
	private String label;

	private int spinnerFrame;

	public ProgressBar() {
		mode = 2;
		forward = true;
		position = 0;
		margin = 10;
		step = 10;

		label = " ";
	}

	/**
	 * Only the bouncing mode 0 keeps a 10-pixel margin on each side; the other modes use 0.
	 */
	public final void setMode(final byte lmode) {
		mode = lmode;

		if (mode == 0) {
			margin = 10;
		} else {
			margin = 0;
		}
	}

	public final void paint(final Graphics g) {
		try {
			if (!visible) {
				return;
			}

			// Block width; for example, a 240-pixel screen with no margin and step 10 gives 24.
			final int blockWidth = (BaseCanvas.screenWidth - margin) / step;

			if (mode == 1) {
				if (position > BaseCanvas.screenWidth - 2) {
					// Restarts the block at 22 pixels left of the screen edge in the example above
					// (24 - 2), so it slides back into view.
					position = -( (BaseCanvas.screenWidth - margin) / step - 2);
				}

				g.setColor (0xFFFFFF);
				g.fillRect (0, BaseCanvas.screenHeight - 20,
				            BaseCanvas.screenWidth, 19);

				g.setColor (0xE6E6E6);
				GraphicsUtils.fillRectAlpha (g, position, BaseCanvas.screenHeight - 18, blockWidth, 16, true, Painter.theme.getGradientStartColor(),
				               Painter.theme.getGradientEndColor(), 0.6);
				g.setColor (0xE6E6E6);
				g.drawRect (0, BaseCanvas.screenHeight - 20,
				            BaseCanvas.screenWidth - 1, 19);

				position += step;
			} else if (mode == 3) {
				g.setColor (0xFFFFFF);
				g.fillRect (0, BaseCanvas.screenHeight - 20,
				            BaseCanvas.screenWidth, 19);

				g.setColor (0xE6E6E6);
				GraphicsUtils.fillRectAlpha (g, 0, BaseCanvas.screenHeight - 18, position, 16, true, Painter.theme.getGradientStartColor(),
				               Painter.theme.getGradientEndColor(), 0.6);
				g.setColor (0xE6E6E6);
				g.drawRect (0, BaseCanvas.screenHeight - 20,
				            BaseCanvas.screenWidth - 1, 19);

				position += step;
			} else if (mode == 0) {
				// Turns back once position passes the screen width minus the block width minus 28,
				// and turns forward again when it falls below the margin; position is measured
				// from the margin.
				if (forward && position > BaseCanvas.screenWidth - blockWidth - 20 - 8) {
					forward = false;
				}

				if (!forward && position < margin) {
					forward = true;
				}

				g.setColor (0xFFFFFF);
				g.fillRect (margin, BaseCanvas.screenHeight - 15, BaseCanvas.screenWidth - margin * 2, 10);
				g.setColor (0xc0c0c0);
				GraphicsUtils.fillRectAlpha (g, margin, BaseCanvas.screenHeight - 12, BaseCanvas.screenWidth - margin * 2, 4, true,
				               Painter.theme.getGradientEndColor(), 0x808080, 0.6);
				g.setColor (0xE6E6E6);
				GraphicsUtils.fillRectAlpha (g, margin + position, BaseCanvas.screenHeight - 15, blockWidth, 10, true, Painter.theme.getGradientStartColor(),
				               Painter.theme.getGradientEndColor(), 0.6);

				if (forward) {
					position += step;
				} else {
					position -= step;
				}

				g.setFont (Painter.theme.getTextFont());
				g.setColor (Painter.theme.getTextColor());

				g.drawString (Painter.texts.translate (label),
				              BaseCanvas.screenWidth / 2,
				              BaseCanvas.screenHeight - 20 + 5, Graphics.HCENTER | Graphics.BASELINE);
			} else if (mode == 2) {
				drawSpinner (g, BaseCanvas.screenWidth / 2 - 50,
				             BaseCanvas.screenHeight / 2 - 50, 100, 100);
				// Twelve frames, one for each dot.
				spinnerFrame = (spinnerFrame + 1) % 12;
			}
		} catch (Exception e) {
			if (AppSettings.debugEnabled) {
				AppSettings.alertForm.log ("ProgressBar.drawIt() Exception->" + e);
			}
		}
	}

	/**
	 * Dots are size/6 wide on a circle of radius size/3; a 100 by 100 box gives 16-pixel dots on a
	 * 33-pixel radius. Each dot is shifted back by half its size so it is centred on its point.
	 */
	private void drawSpinner(final Graphics g, int x, int y, int width, int height) {
		int size = Math.min(width, height), bSize = size / 6, bHalf = bSize / 2;
		double radius = size / 3;
		int cx = x + size / 2 - bHalf, cy = y + size / 2 - bHalf;

		double angle;
		int bx, by, shade;

		// align
		int align = getAlign();
		// HCENTER shifts the spinner by half the spare width and RIGHT by all of it; a square
		// box has no spare width.
		if (align == Graphics.HCENTER) {
			cx += (width - size) / 2;
		} else if (align == Graphics.RIGHT) {
			cx += width - size;
		}

		// setup colors
		int c1 = Painter.theme.getSpinnerStartColor(), c2 = Painter.theme.getSpinnerEndColor();
		int c1r = (c1 & 0x00ff0000) >> 16;
		int c1g = (c1 & 0x0000ff00) >> 8;
		int c1b = c1 & 0x000000ff;
		int c2r = (c2 & 0x00ff0000) >> 16;
		int c2g = (c2 & 0x0000ff00) >> 8;
		int c2b = c2 & 0x000000ff;

		// Each dot's colour step is one twelfth of each channel's difference, truncated toward
		// zero.
		int rStep = (c2r - c1r) / 12, gStep = (c2g - c1g) / 12, bStep = (c2b - c1b) / 12;

		for (int i = 1; i <= 12; i++) {
			// Dots sit like hours on a clock and run clockwise: i = 3 is at 0 degrees on the right
			// and i = 12 at 90 degrees at the top. y is negated because screen y grows downward.
			angle = Math.toRadians(((i - 3) * -30 + 360) % 360);
			bx = (int) MathUtils.round(radius * Math.cos(angle));
			by = (int) MathUtils.round(radius * Math.sin(angle)) * -1;

			// The shade index shifts with spinnerFrame, so the shading appears to travel around
			// the circle from frame to frame.
			shade = (i - spinnerFrame + 12) % 12;

			g.setColor(c1r + rStep * shade, c1g + gStep * shade, c1b + bStep * shade);

			g.fillRoundRect(cx + bx, cy + by, bSize, bSize, bSize, bSize);
		}
	}


	// Names callers use for setVisible and isVisible.
	public final void setActive(final boolean val) { setVisible(val); }
	public final void setBusy(final boolean val) { setVisible(val); }
	public final boolean isActive() { return isVisible(); }
	public final boolean isBusy() { return isVisible(); }
	public final boolean isShowing() { return isVisible(); }
}
