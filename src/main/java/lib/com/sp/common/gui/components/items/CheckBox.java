package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Check box item with its label beside the box. It also holds the shared tick image that
 * BaseForm.drawSelectionBox draws; without that image a checked box is filled instead.
 */
public class CheckBox extends ActionItem {
	private static Image checkImage = null;
	private boolean checked = false;

	public CheckBox(FormContainer owner) {
		super(owner);
	}

	public static void setCheckImage(Image image) {
		checkImage = image;
	}

	public static Image getCheckImage() {
		return checkImage;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * The label sits beside the box, so the item is one line high.
	 */
	protected int getLabelHeight() {
		return 0;
	}

	protected int getBodyHeight() {
		return font.getHeight() + 4;
	}

	/**
	 * Fire, or a second tap (-5), toggles the box and tells the listener.
	 */
	public void onKeyPressed(int keyCode) {
		if (keyCode == -23 || keyCode == -5) {
			checked = !checked;
			notifyListener();
		}
	}

	public void paint(Graphics g) {
		int size = font.getHeight();
		BaseForm.drawSelectionBox(g, checked, x + 2, y + 2, size, focused);

		if (label != null) {
			g.setFont(font);
			g.setColor(theme.getTextColor());
			g.drawString(label, x + size + 7, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
