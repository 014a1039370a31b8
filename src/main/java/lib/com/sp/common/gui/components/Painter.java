package lib.com.sp.common.gui.components;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.lang.LanguageResources;

/**
 * Base of everything painted on a form: bars, items and buttons. BaseCanvas sets the shared theme
 * and texts.
 */
public abstract class Painter {
	/**
	 * The theme and texts shared by all painters; BaseCanvas keeps them equal to its own.
	 */
	public static Theme theme = null;
	public static LanguageResources texts = null;

	protected int x, y, width, height;
	protected boolean visible = true;
	protected boolean focused = false;
	protected int align = Graphics.LEFT;

	public abstract void paint(Graphics g);

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) { this.visible = visible; }

	public boolean isShown() { return visible; }

	public int getAlign() { return align; }

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public void setX(int x) { this.x = x; }

	public void setY(int y) { this.y = y; }

	public void setWidth(int width) { this.width = width; }

	public void setHeight(int height) { this.height = height; }

	public void setFocused(boolean focused) { this.focused = focused; }

	public boolean isFocusable() { return true; }

	/**
	 * Key codes arrive already mapped by BaseCanvas.translateKey.
	 */
	public void onKeyPressed(int keyCode) {}

	public void onKeyRepeated(int keyCode) {}

	/**
	 * Draws a white box with a border; a highlighted box gets the selection colour as its border.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, boolean highlighted) {
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(highlighted ? theme.getSelectionColor() : theme.getBorderColor());
		g.drawRect(x, y, w - 1, h - 1);
	}
}
