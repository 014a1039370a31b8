package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.ItemListener;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Base of the dialog items: the owner form, a label drawn above the value, a font and one
 * listener that is told when the value changes. On its own it only paints its label.
 */
public class FormItem extends Painter {
	protected FormContainer owner = null;
	protected String label = null;
	protected Font font = null;
	/** Told by notifyListener; the three setters below are one role under the callers' names. */
	protected ItemListener listener = null;

	public FormItem(FormContainer owner) {
		this.owner = owner;
		this.font = theme.getTextFont();
		// Items are as wide as the content area, less a small margin on each side.
		this.width = BaseCanvas.getContentWidth() - 4;
		updateHeight();
	}

	public void setLabel(String label) {
		this.label = label;
		updateHeight();
	}

	public void setFont(Font font) {
		this.font = font;
		updateHeight();
	}

	public void setItemListener(ItemListener listener) {
		this.listener = listener;
	}

	public void setListener(ItemListener listener) {
		this.listener = listener;
	}

	public void setChangeListener(ItemListener listener) {
		this.listener = listener;
	}

	public boolean isFocused() {
		return focused;
	}

	protected final void notifyListener() {
		if (listener != null) {
			listener.itemChanged(this);
		}
	}

	/**
	 * Height of the label line, 0 when there is no label.
	 */
	protected int getLabelHeight() {
		return label == null ? 0 : font.getHeight() + 2;
	}

	/**
	 * Height of the part below the label; subclasses with a value box override it.
	 */
	protected int getBodyHeight() {
		return 0;
	}

	protected final void updateHeight() {
		height = getLabelHeight() + getBodyHeight();
	}

	/**
	 * Draws the label at the top of the item.
	 */
	protected final void paintLabel(Graphics g) {
		if (label != null) {
			g.setFont(font);
			g.setColor(theme.getTextColor());
			g.drawString(label, x + 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the label and the value box of an item stepped with left and right, with arrows at both
	 * ends while focused; returns the y of the value text, which the item draws itself.
	 */
	protected final int paintStepper(Graphics g) {
		paintLabel(g);

		int boxY = y + getLabelHeight();
		int boxH = getBodyHeight() - 2;
		drawBox(g, x + 2, boxY, width - 4, boxH, focused);

		g.setFont(font);
		g.setColor(theme.getTextColor());
		int textY = boxY + (boxH - font.getHeight()) / 2;
		if (focused) {
			g.drawString("<", x + 5, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString(">", x + width - 5, textY, Graphics.TOP | Graphics.RIGHT);
		}
		return textY;
	}

	public void paint(Graphics g) {
		paintLabel(g);
	}
}
