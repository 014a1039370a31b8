package lib.com.sp.common.gui.components.buttons;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.Painter;

/**
 * A panel of buttons as high as the soft-key bar: the base of ButtonBar, and the sub-menu a
 * ButtonEvent opens, a list drawn upward from its y with a wrapping selection. Hidden until
 * setVisible(true); release reports the selected entry to the listener.
 */
public class ButtonPanel extends Painter {
	Vector entries = new Vector(4);
	private int index = 0;
	ButtonListener panelListener = null;

	public ButtonPanel() {
		height = Painter.theme.getSoftKeyBarHeight();
		visible = false;
	}

	final void addEntry(ButtonEvent b) {
		entries.addElement(b);
	}

	public void setSelectedIndex(int i) {
		index = i;
	}

	public void next() {
		index = index + 1 < entries.size() ? index + 1 : 0;
	}

	public void previous() {
		index = index > 0 ? index - 1 : entries.size() - 1;
	}

	public void press() {
		((ButtonEvent) entries.elementAt(index)).setPressed(true);
	}

	public void release() {
		ButtonEvent b = (ButtonEvent) entries.elementAt(index);
		b.setPressed(false);
		if (panelListener != null) {
			panelListener.onButtonPressed(b);
		}
	}

	public void close() {
		visible = false;
		index = 0;
	}

	/**
	 * Rows stack upward from y, as many as fit below the title; the window follows the selection.
	 */
	public void paint(Graphics g) {
		if (!visible || entries.size() == 0) {
			return;
		}
		int rowH = Painter.theme.getFont().getHeight() + 6;
		int rows = Math.min(entries.size(), Math.max(1, (y - Painter.theme.getContentTop()) / rowH));
		int first = index >= rows ? index - rows + 1 : 0;

		g.setColor(0xc0c0c0);
		g.fillRect(x, y - rows * rowH, width, rows * rowH);
		for (int j = 0; j < rows; j++) {
			((ButtonEvent) entries.elementAt(first + j)).paintRow(g, x, y - (j + 1) * rowH, width, rowH,
			        first + j == index, true);
		}
	}
}
