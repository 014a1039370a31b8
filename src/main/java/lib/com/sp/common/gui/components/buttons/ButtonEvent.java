/*
 * Represents one button with pressed, expanded, toggle and checked state. paint draws it as a
 * rounded soft key. paintItem draws it as a list row and, when the row is selected and expanded
 * with entries, places and paints its sub-menu. paintRow is also called by ButtonPanel for each
 * sub-menu entry. The sub-menu is created on first use by addItem, setListener or getSubMenu.
 */
package lib.com.sp.common.gui.components.buttons;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.draw.Point;

/**
 * One soft-key or menu button. It can hold a sub-menu of buttons (addItem), shown while it is
 * expanded, or act as a check toggle (setToggle).
 */
public class ButtonEvent extends Painter {
	private String text;
	private boolean pressed = false;
	private boolean expanded = false;
	private boolean toggle = false;
	private boolean checked = false;
	private ButtonPanel subMenu = null;

	public ButtonEvent(String text) {
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLabel(String text) {
		setText(text);
	}

	public String getLabel() {
		return text;
	}

	public void setPosition(Point p) {
		x = p.getX();
		y = p.getY();
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	/**
	 * This closes the sub-menu but keeps its entries and listener; toggle and checked are left
	 * unchanged.
	 */
	public void reset() {
		pressed = false;
		expanded = false;
		if (subMenu != null) {
			subMenu.close();
		}
	}

	public void addItem(ButtonEvent b) {
		getSubMenu().addEntry(b);
	}

	public ButtonPanel getSubMenu() {
		// ButtonPanel's constructor reads Painter.theme, so the theme must be set before the first
		// call.
		if (subMenu == null) {
			subMenu = new ButtonPanel();
		}
		return subMenu;
	}

	/**
	 * The sub-menu receives the keys while this button is expanded.
	 */
	public boolean hasChild() {
		// An expanded button with an empty sub-menu reports no child.
		return expanded && subMenu != null && subMenu.entries.size() > 0;
	}

	public ButtonPanel getChild() {
		return subMenu;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Listener told about the sub-menu entries.
	 */
	public void setListener(ButtonListener l) {
		// This creates the sub-menu if needed. The listener is told about entries released in that
		// panel, not about this button.
		getSubMenu().panelListener = l;
	}

	public void setToggle(ButtonListener owner, boolean toggle) {
		// This only makes paintRow draw a check box; checked is set separately and is not flipped
		// here.
		this.toggle = toggle;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void paint(Graphics g) {
		paintFocused(g, true);
	}

	/**
	 * A soft-key button; an unfocused one is drawn greyed.
	 */
	public void paintFocused(Graphics g, boolean focused) {
		// Pressed takes precedence, so a pressed button shows the highlight colour even when
		// unfocused.
		if (pressed) {
			g.setColor(Painter.theme.getHighlightColor());
		} else if (focused) {
			g.setColor(Painter.theme.getGradientEndColor());
		} else {
			g.setColor(Painter.theme.getBorderColor());
		}
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(Painter.theme.getBorderColor());
		g.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
		Font f = Painter.theme.getFont();
		g.setFont(f);
		g.setColor(Painter.theme.getTitleTextColor());
		// The text is centred vertically; for example, height 26 and font height 16 put its top at
		// y + 5.
		g.drawString(text, x + width / 2, y + (height - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * A row of the soft-key list, as wide as the list; the selected expanded row shows its sub-menu
	 * beside it.
	 */
	public void paintItem(Graphics g, boolean selected, boolean separator) {
		// For example, screen width 240, x 2 and scroll bar 8 give a row 226 wide.
		int w = BaseCanvas.screenWidth - x - Painter.theme.getScrollBarWidth() - 4;
		paintRow(g, x, y, w, height, selected, separator);
		if (selected && hasChild()) {
			// ButtonPanel stacks its rows upward from y, so the sub-menu ends at this row's bottom
			// edge. It paints only while its own visible flag is set.
			subMenu.setX(BaseCanvas.screenWidth / 2);
			subMenu.setY(y + height);
			subMenu.setWidth(BaseCanvas.screenWidth / 2 - Painter.theme.getScrollBarWidth() - 4);
			subMenu.paint(g);
		}
	}

	/**
	 * For h 20 the 10-pixel box starts at ry + 5, the check fills its inner 6×6, and the text
	 * moves 14 pixels right.
	 */
	final void paintRow(Graphics g, int rx, int ry, int w, int h, boolean selected, boolean separator) {
		Font f = Painter.theme.getFont();
		if (selected || pressed) {
			g.setColor(Painter.theme.getSelectionColor());
			g.fillRect(rx, ry, w, h);
		}
		int tx = rx + 4;
		if (toggle) {
			Painter.drawBox(g, tx, ry + (h - 10) / 2, 10, 10, selected);
			if (checked) {
				g.setColor(Painter.theme.getHighlightColor());
				g.fillRect(tx + 2, ry + (h - 10) / 2 + 2, 6, 6);
			}
			tx += 14;
		}
		g.setFont(f);
		// A pressed but unselected row gets the selection fill with normal text colour.
		g.setColor(selected ? Painter.theme.getSelectedTextColor() : Painter.theme.getTextColor());
		g.drawString(text, tx, ry + (h - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		if (separator) {
			g.setColor(Painter.theme.getSeparatorColor());
			g.drawLine(rx, ry + h - 1, rx + w, ry + h - 1);
		}
	}
}
