/*
 * Draws a vertical scroll indicator: a half-width track along one screen edge plus a thumb whose
 * length and offset come from an item count and a position. Call setCount before setPosition,
 * because both the thumb length and the division in setPosition depend on the count.
 */
package lib.com.sp.common.gui.components.frame;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.GraphicsUtils;
import lib.com.sp.common.gui.components.Painter;

public final class ScrollBar extends Painter {
	private int side;
	private int thumbLength;
	private int thumbOffset;
	private int count;

	/**
	 * top is the top y; the width comes from the theme and the height from the client height.
	 */
	public ScrollBar(final int top) {
		side = 0;
		thumbLength = 0;
		thumbOffset = 0;
		count = 0;

		x = 0;
		y = top;
		width = Painter.theme.getScrollBarWidth();
		height = BaseCanvas.getClientHeight();
	}

	/**
	 * The thumb is height / count but never shorter than 50 pixels; for example, height 200 with
	 * 10 items gives 20, which is raised to 50. A count of zero or less gives no thumb.
	 */
	public final void setCount(final int c) {
		this.count = c;

		if (count > 0) {
			thumbLength = height / count;
			if (thumbLength < 50) {
				thumbLength = 50;
			}
		} else {
			thumbLength = 0;
		}
	}

	/**
	 * Example: height 200, thumb 50, count 10 and position 9 give 9 * 150 / 9 = 150, the bottom of
	 * the track. With a count of 0 the offset is left unchanged.
	 */
	public final void setPosition(final int val) {
		if (count > 0) {
			thumbOffset = val * (height - thumbLength) / Math.max(count - 1, 1);
		}
	}

	public final void setSide(final int val) {
		side = val;
	}

	public final void paintAt(final Graphics g, final int x) {
		if (isShown()) {
			g.setColor (Painter.theme.getScrollThumbColor());

			GraphicsUtils.fillRectAlpha (g, x - width + 2, y, width / 2, height,
			               false, Painter.theme.getScrollStartColor(),
			               Painter.theme.getScrollTrackColor(), 0.6);

			// A thumb as long as the whole track is not drawn.
			if (thumbLength < height) {
				GraphicsUtils.fillRectAlpha (g, x - width, y + thumbOffset, width,
				               thumbLength, false, Painter.theme.getScrollStartColor(),
				               Painter.theme.getScrollThumbColor(), 0.6);
			}
		}
	}

	/**
	 * Side 0 draws at the right screen edge; any other value draws at the left edge.
	 */
	public final void paint(final Graphics g) {
		if (isShown()) {
			g.setColor (Painter.theme.getScrollThumbColor());
			if (side == 0) {
				GraphicsUtils.fillRectAlpha (g, BaseCanvas.screenWidth - width + 2, y, width / 2, height,
				               false, Painter.theme.getScrollStartColor(),
				               Painter.theme.getScrollTrackColor(), 0.6);

				if (thumbLength < height) {
					GraphicsUtils.fillRectAlpha (g, BaseCanvas.screenWidth - width, y + thumbOffset, width,
					               thumbLength, false, Painter.theme.getScrollStartColor(),
					               Painter.theme.getScrollThumbColor(), 0.6);
				}
			} else {
				GraphicsUtils.fillRectAlpha (g, 2, y, width / 2, height, false,
				               Painter.theme.getScrollStartColor(),
				               Painter.theme.getScrollTrackColor(), 0.6);

				if (thumbLength < height) {
					GraphicsUtils.fillRectAlpha (g, 0,
					               y + thumbOffset,
					               width, thumbLength, false, Painter.theme.getScrollStartColor(),
					               Painter.theme.getScrollThumbColor(), 0.6);
				}
			}
		}
	}
}
