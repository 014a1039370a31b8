package lib.com.sp.common.gui.components.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.Painter;

/**
 * Block of text wrapped to the item width, with an optional image on its left, that scrolls by
 * lines. The height is that of the lines from the scroll position down, so the items under the
 * panel move up as it scrolls.
 */
public class TextPanel extends Painter {
	private String text;
	private Image image;
	private Font font;
	private Vector lines = new Vector(5);
	private int scrollPosition = 0;
	private int alignment = Graphics.LEFT;
	private int paddingX = 2;
	private int paddingY = 2;
	/** -1: no background is filled. */
	private int background = -1;
	private boolean selectable = true;

	public TextPanel(String text) {
		this(text, null);
	}

	public TextPanel(String text, Image image) {
		this.text = text == null ? "" : text;
		this.image = image;
		this.font = theme.getTextFont();
		this.width = BaseCanvas.getContentWidth() - 4;
		wrap();
	}

	public String getText() {
		return text;
	}

	/**
	 * New text starts at the top again.
	 */
	public void setText(String text) {
		this.text = text == null ? "" : text;
		scrollPosition = 0;
		wrap();
	}

	public void setFont(Font font) {
		this.font = font;
		wrap();
	}

	/**
	 * Graphics.LEFT (4) or Graphics.HCENTER (1).
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * Style 1 centres the text; other styles keep the alignment.
	 */
	public void setStyle(int style) {
		if (style == 1) {
			alignment = Graphics.HCENTER;
		}
	}

	public void setWidth(int width) {
		this.width = width;
		wrap();
	}

	public void setPaddingX(int paddingX) {
		this.paddingX = paddingX;
		wrap();
	}

	public void setPaddingY(int paddingY) {
		this.paddingY = paddingY;
		wrap();
	}

	public void setBackground(int color) {
		this.background = color;
	}

	/**
	 * A panel that is not selectable is skipped by the dialog's focus.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isFocusable() {
		return selectable;
	}

	public int getLineCount() {
		return lines.size();
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public int getScrollOffset() {
		return getScrollPosition();
	}

	/**
	 * Number of lines that do not fit on one screen, i.e. the scroll positions the panel adds.
	 */
	public int getScrollRange() {
		int visible = BaseCanvas.getContentHeight() / font.getHeight();
		return lines.size() > visible ? lines.size() - visible : 0;
	}

	public boolean isAtStart() {
		return scrollPosition == 0;
	}

	/**
	 * True when the last visibleLines lines are showing.
	 */
	public boolean isAtEnd(int visibleLines) {
		return scrollPosition + visibleLines >= lines.size();
	}

	public void scrollUp() {
		if (scrollPosition > 0) {
			scrollPosition--;
			updateHeight();
		}
	}

	/**
	 * Stops when only the last line is left at the top.
	 */
	public void scrollDown() {
		if (scrollPosition < lines.size() - 1) {
			scrollPosition++;
			updateHeight();
		}
	}

	private int getTextX() {
		return image == null ? paddingX : paddingX + image.getWidth() + 4;
	}

	/**
	 * Splits the text at line breaks and then at spaces so each line fits the width beside the
	 * image; a word wider than that is split by characters.
	 */
	private void wrap() {
		lines.removeAllElements();
		int maxWidth = width - getTextX() - paddingX;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			String line = "";
			int pos = 0;
			while (pos < paragraph.length()) {
				int next = paragraph.indexOf(' ', pos);
				String word = next < 0 ? paragraph.substring(pos) : paragraph.substring(pos, next + 1);
				pos += word.length();
				if (font.stringWidth(line + word.trim()) <= maxWidth) {
					line = line + word;
				} else {
					if (line.length() > 0) {
						lines.addElement(line.trim());
					}
					line = word;
					while (line.length() > 1 && font.stringWidth(line.trim()) > maxWidth) {
						int cut = line.length() - 1;
						while (cut > 1 && font.stringWidth(line.substring(0, cut)) > maxWidth) {
							cut--;
						}
						lines.addElement(line.substring(0, cut));
						line = line.substring(cut);
					}
				}
			}
			lines.addElement(line.trim());
			start = end + 1;
		}
		if (scrollPosition > lines.size() - 1) {
			scrollPosition = 0;
		}
		updateHeight();
	}

	private void updateHeight() {
		int textHeight = (lines.size() - scrollPosition) * font.getHeight();
		if (image != null && scrollPosition == 0 && image.getHeight() > textHeight) {
			textHeight = image.getHeight();
		}
		height = textHeight + 2 * paddingY;
	}

	public void paint(Graphics g) {
		// the background is filled behind the text only, inside the vertical padding
		if (background != -1) {
			g.setColor(background);
			g.fillRect(x, y + paddingY, width, height - 2 * paddingY);
		}

		if (image != null && scrollPosition == 0) {
			g.drawImage(image, x + paddingX, y + paddingY, Graphics.TOP | Graphics.LEFT);
		}

		g.setFont(font);
		g.setColor(theme.getTextColor());
		int textX = x + getTextX();
		if (alignment == Graphics.HCENTER) {
			textX = textX + (width - getTextX() - paddingX) / 2;
		}
		int lineY = y + paddingY;
		int bottom = BaseCanvas.screenHeight;
		for (int i = scrollPosition; i < lines.size() && lineY < bottom; i++) {
			g.drawString((String) lines.elementAt(i), textX, lineY, Graphics.TOP | alignment);
			lineY += font.getHeight();
		}
	}
}
