package lib.com.sp.common.gui;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers.
 */
public final class GraphicsUtils {
	private GraphicsUtils() {}

	/**
	 * Fills a rectangle with a gradient from color1 to color2, drawn with the given opacity over
	 * what is already there. horizontal means a horizontal bar, shaded from top to bottom; otherwise
	 * it is shaded from left to right.
	 */
	public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, boolean horizontal,
	                                 int color1, int color2, double alpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int a = ((int) (alpha * 255)) << 24;
		int steps = horizontal ? h : w;
		int[] rgb = new int[w * h];
		for (int i = 0; i < steps; i++) {
			int r = mix((color1 >> 16) & 0xFF, (color2 >> 16) & 0xFF, i, steps);
			int gr = mix((color1 >> 8) & 0xFF, (color2 >> 8) & 0xFF, i, steps);
			int b = mix(color1 & 0xFF, color2 & 0xFF, i, steps);
			int c = a | (r << 16) | (gr << 8) | b;
			if (horizontal) {
				for (int j = 0; j < w; j++) rgb[i * w + j] = c;
			} else {
				for (int j = 0; j < h; j++) rgb[j * w + i] = c;
			}
		}
		// MicroEmulator's drawRGB does not clip (MIDP says it should), so clip to the clip area.
		int cx = Math.max(x, g.getClipX()), cy = Math.max(y, g.getClipY());
		int cw = Math.min(x + w, g.getClipX() + g.getClipWidth()) - cx;
		int ch = Math.min(y + h, g.getClipY() + g.getClipHeight()) - cy;
		if (cw > 0 && ch > 0) {
			g.drawRGB(rgb, (cy - y) * w + (cx - x), w, cx, cy, cw, ch, true);
		}
	}

	private static int mix(int c1, int c2, int i, int steps) {
		return steps > 1 ? c1 + (c2 - c1) * i / (steps - 1) : c1;
	}
}
