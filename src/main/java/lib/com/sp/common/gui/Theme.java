/*
 * Holds the colours, fonts and sizes the GUI reads through getters. forId builds a new Theme from
 * one of four sets of four colours: gradient start, gradient end, selection and highlight. The
 * remaining colours, every font and every size are the same whatever the id. Text is always black
 * and the background always white.
 */
package lib.com.sp.common.gui;

import javax.microedition.lcdui.Font;

/**
 * Fonts, colours and sizes of the GUI. forId gives the four themes offered in the settings:
 * 0 "Blue sky", 1 "Orange", 2 "Green pease", 3 "Rock&Roll"; other ids give theme 0.
 */
public final class Theme {
	/**
	 * The fonts are created once and shared by every theme, so switching theme changes only
	 * colours.
	 */
	private static final Font SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font SMALL_BOLD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font MEDIUM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font MEDIUM_BOLD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * These four are the only values that differ between themes; each colour getter returns one of
	 * them or a fixed value.
	 */
	private int gradientStart;
	private int gradientEnd;
	private int selection;
	private int highlight;
	private int text = 0x000000;
	private int background = 0xFFFFFF;

	private Theme(int gradientStart, int gradientEnd, int selection, int highlight) {
		this.gradientStart = gradientStart;
		this.gradientEnd = gradientEnd;
		this.selection = selection;
		this.highlight = highlight;
	}

	/**
	 * Each call builds a new Theme. For example, id 3 gives selection 0xC00000, which is also
	 * returned as the scroll thumb colour.
	 */
	public static Theme forId(byte id) {
		switch (id) {
		case 1: return new Theme(0xFFC080, 0xE06000, 0xF08020, 0xC04000);
		case 2: return new Theme(0xB0E090, 0x408020, 0x60A030, 0x306010);
		case 3: return new Theme(0x808080, 0x202020, 0xC00000, 0x800000);
		// Reached by 0 and by every id other than 1, 2 or 3, including negative bytes.
		default: return new Theme(0x90C0F0, 0x2050A0, 0x3070C0, 0x104080);
		}
	}

	// fonts
	public Font getFont() { return MEDIUM; }
	public Font getListFont() { return MEDIUM; }
	public Font getItemFont() { return MEDIUM; }
	public Font getNormalFont() { return MEDIUM; }
	public Font getMainFont() { return MEDIUM_BOLD; }
	public Font getHighlightFont() { return MEDIUM_BOLD; }
	public Font getTextFont() { return SMALL; }
	public Font getSmallFont() { return SMALL; }
	public Font getPlainFont() { return SMALL; }
	public Font getTitleFont() { return SMALL_BOLD; }

	// colours
	public int getTextColor() { return text; }
	public int getItemColor() { return text; }
	public int getBackgroundColor() { return background; }
	public int getBorderColor() { return 0x808080; }
	public int getSeparatorColor() { return 0xC0C0C0; }
	public int getShadowColor() { return 0x404040; }
	public int getSelectionColor() { return selection; }
	public int getSelectedTextColor() { return 0xFFFFFF; }
	public int getHighlightColor() { return highlight; }
	public int getPointerColor() { return highlight; }
	public int getTitleTextColor() { return 0xFFFFFF; }
	public int getGradientStartColor() { return gradientStart; }
	public int getGradientEndColor() { return gradientEnd; }
	public int getScrollStartColor() { return 0xE0E0E0; }
	public int getScrollTrackColor() { return 0xA0A0A0; }
	public int getScrollThumbColor() { return selection; }
	/**
	 * The spinner fades from the theme's dark gradient end to a fixed near-white.
	 */
	public int getSpinnerStartColor() { return gradientEnd; }
	public int getSpinnerEndColor() { return 0xF0F0F0; }

	// sizes; the content starts below the title band, and rows start 7 pixels lower
	public int getScrollBarWidth() { return 8; }
	/**
	 * These four getters each return 22 on their own, so changing one does not move the others.
	 */
	public int getTitleHeight() { return 22; }
	public int getTitleBarHeight() { return 22; }
	public int getHeaderHeight() { return 22; }
	public int getContentTop() { return 22; }
	public int getContentLeft() { return 2; }
	public int getSoftKeyBarHeight() { return 26; }
	public int getBottomMargin() { return 30; }
	public int getPaddingX() { return 2; }
	public int getPaddingY() { return 2; }

	// map label styles, passed to MapLabel.setStyle
	public int getLabelStyle() { return 0; }
	public int getCompactLabelStyle() { return 1; }
}
