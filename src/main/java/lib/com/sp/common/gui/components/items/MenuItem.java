package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Image;

/**
 * One row of a SelectableMenu: text, icon, the action id run when it is chosen, and whether a
 * separator line is drawn under it.
 */
public class MenuItem {
	private String text;
	private Image image;
	private int action;
	private boolean separator = false;

	public MenuItem(String text, Image image, int action) {
		this.text = text;
		this.image = image;
		this.action = action;
	}

	public MenuItem(String text, Image image, int action, boolean separator) {
		this(text, image, action);
		this.separator = separator;
	}

	public String getText() {
		return text;
	}

	public Image getImage() {
		return image;
	}

	public int getAction() {
		return action;
	}

	public boolean hasSeparator() {
		return separator;
	}
}
