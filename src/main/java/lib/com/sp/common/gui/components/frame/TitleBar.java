package lib.com.sp.common.gui.components.frame;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.Painter;

/**
 * Screen background, title band with the application icon and the form title, paging arrows
 * with their labels, and the border under the band. Paint order: background, rows, then title and
 * border over the rows.
 */
public final class TitleBar {
	private static Image icon = null;

	private String text;
	private boolean prevEnabled = false;
	private boolean nextEnabled = false;
	/**
	 * Labels beside the paging arrows; null gives no label.
	 */
	private String prevLabel = null;
	private String nextLabel = null;

	public TitleBar(String text) {
		this.text = text;
	}

	public static void setIcon(Image image) {
		icon = image;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPrevEnabled(boolean enabled) { prevEnabled = enabled; }

	public void setNextEnabled(boolean enabled) { nextEnabled = enabled; }

	public boolean isPrevEnabled() { return prevEnabled; }

	public boolean isNextEnabled() { return nextEnabled; }

	public void setPrevLabel(String label) { prevLabel = label; }

	public void setNextLabel(String label) { nextLabel = label; }

	public void paintBackground(Graphics g) {
		g.setColor(Painter.theme.getBackgroundColor());
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	public void paintTitle(Graphics g) {
		int h = Painter.theme.getTitleHeight();
		int w = BaseCanvas.screenWidth;
		g.setColor(Painter.theme.getGradientEndColor());
		g.fillRect(0, 0, w, h);

		int x = 2;
		if (icon != null) {
			g.drawImage(icon, x, h / 2, Graphics.LEFT | Graphics.VCENTER);
			x += icon.getWidth() + 2;
		}

		Font f = Painter.theme.getTitleFont();
		g.setFont(f);
		g.setColor(Painter.theme.getTitleTextColor());
		int ty = (h - f.getHeight()) / 2;
		if (text != null) {
			g.drawString(text, x, ty, Graphics.LEFT | Graphics.TOP);
		}

		// The next arrow sits at the right edge and the previous arrow left of it, each with its
		// label before it.
		int right = w - 4;
		if (nextEnabled) {
			g.fillTriangle(right, h / 2, right - 6, h / 2 - 5, right - 6, h / 2 + 5);
			right -= 8;
			if (nextLabel != null) {
				g.drawString(nextLabel, right, ty, Graphics.RIGHT | Graphics.TOP);
				right -= f.stringWidth(nextLabel) + 4;
			}
		}
		if (prevEnabled) {
			g.fillTriangle(right - 6, h / 2, right, h / 2 - 5, right, h / 2 + 5);
			right -= 8;
			if (prevLabel != null) {
				g.drawString(prevLabel, right, ty, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	public void paintBorder(Graphics g) {
		int h = Painter.theme.getTitleHeight();
		g.setColor(Painter.theme.getBorderColor());
		g.drawLine(0, h, BaseCanvas.screenWidth, h);
	}
}
