package lib.com.sp.common.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.frame.ProgressBar;
import lib.com.sp.common.lang.LanguageResources;
import lib.com.sp.common.utils.PhoneUtils;

/**
 * Full-screen canvas under every form. Holds the state all forms share, which KidsLocator sets up
 * with setGuiBuilder, setSettings and initialize, and maps raw key codes to the internal ones:
 * -21 left soft key, -22 right soft key, -23 fire, -1 up, -6 down, -2 left, -5 right, -8 clear;
 * positive codes are unchanged.
 */
public abstract class BaseCanvas extends Canvas {
	/**
	 * The settings; context is the same object.
	 */
	public static AppSettings app, context;
	/**
	 * The language resources under all the names forms use; initialize sets them all.
	 */
	public static LanguageResources lang, strings, texts, resources, localizer, language;
	/**
	 * The theme; applyTheme sets all names and Painter.theme.
	 */
	public static Theme theme, skin, fonts;
	/**
	 * The one busy indicator. The overlay names are the same object: while it is visible, forms
	 * paint it last and ignore their soft keys.
	 */
	public static ProgressBar progress, busyIndicator, loading, loader, indicator;
	public static ProgressBar overlay;

	public static int screenWidth, screenHeight;
	/**
	 * Taps on the same row or spot; the lists use clickCount and the other forms tapCount.
	 */
	public static int clickCount, tapCount;
	/**
	 * 0 Nokia, 1 Sony Ericsson, 2 any other, from microedition.platform.
	 */
	public static byte vendor = 2;
	public static byte platformType = 0;
	public static boolean indicatorVisible = false;
	public static Displayable pendingScreen = null;
	/**
	 * Text the log screen starts with.
	 */
	public static StringItem console = new StringItem(null, "");
	public static LocationSettings locationSettings = new LocationSettings();

	private static GuiBuilder guiBuilder = null;
	private static String statusMessage = null;
	private static String tickerText = null;

	protected int width, height;

	public BaseCanvas() {
		this(true);
	}

	public BaseCanvas(boolean fullScreen) {
		setFullScreenMode(fullScreen);
		width = getWidth();
		height = getHeight();
		// The first canvas gives the screen size; the shared state is not needed here.
		if (screenWidth == 0) {
			screenWidth = width;
			screenHeight = height;
		}
	}

	public static void setGuiBuilder(GuiBuilder builder) {
		guiBuilder = builder;
	}

	public static void setSettings(AppSettings settings) {
		app = context = settings;
	}

	/**
	 * Runs before the strings load, when the locale may be null, again after, and on a language switch.
	 */
	public static void initialize() {
		LanguageResources l = app != null ? app.getLocale() : null;
		lang = strings = texts = resources = localizer = language = l;
		Painter.texts = l;

		if (theme == null) {
			applyTheme(guiBuilder != null ? guiBuilder.getTheme() : Theme.forId((byte) 0));
		}

		if (progress == null) {
			progress = new ProgressBar();
		}
		busyIndicator = loading = loader = indicator = progress;
		overlay = progress;

		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("Nokia")) {
			vendor = 0;
		} else if (platform != null && platform.startsWith("SonyEricsson")) {
			vendor = 1;
		} else {
			vendor = 2;
		}
	}

	public static void applyTheme(Theme t) {
		theme = skin = fonts = t;
		Painter.theme = t;
	}

	/**
	 * Width of the content: the screen less the scroll bar.
	 */
	public static int getContentWidth() {
		return screenWidth - theme.getScrollBarWidth();
	}

	/**
	 * Height between the title and the soft keys.
	 */
	public static int getContentHeight() {
		return screenHeight - theme.getContentTop() - theme.getSoftKeyBarHeight();
	}

	public static int getClientHeight() {
		return getContentHeight();
	}

	public static int getMenuWidth() {
		return getContentWidth() - 10;
	}

	public static void showStatusMessage(String text) {
		statusMessage = text;
	}

	public static void clearStatusMessage() {
		statusMessage = null;
	}

	public static void showTicker(String text) {
		tickerText = text;
	}

	public static void hideTicker() {
		tickerText = null;
	}

	public static boolean isTickerVisible() {
		return tickerText != null;
	}

	public static void showIndicator() {
		indicatorVisible = true;
	}

	public static void hideIndicator() {
		indicatorVisible = false;
	}

	/**
	 * Paints the ticker or status message in a band above the soft keys, and the indicator dot.
	 */
	public static void paintOverlay(Graphics g) {
		String text = tickerText != null ? tickerText : statusMessage;
		if (text != null) {
			Font f = theme.getSmallFont();
			int h = f.getHeight() + 4;
			int top = screenHeight - theme.getSoftKeyBarHeight() - h;
			g.setColor(theme.getBackgroundColor());
			g.fillRect(0, top, screenWidth, h);
			g.setColor(theme.getBorderColor());
			g.drawLine(0, top, screenWidth, top);
			g.setFont(f);
			g.setColor(theme.getTextColor());
			g.drawString(text, screenWidth / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (indicatorVisible) {
			g.setColor(theme.getHighlightColor());
			g.fillArc(4, 4, 10, 10, 0, 360);
		}
	}

	/**
	 * Maps a raw key code to the internal codes (MicroEmulator: soft keys -6/-7, select -5, arrows
	 * by game action). Map each code once only: raw and internal codes overlap.
	 */
	public int translateKey(int keyCode) {
		if (keyCode > 0) {
			return keyCode;
		}
		switch (keyCode) {
		case -6: return -21;
		case -7: return -22;
		case -5: return -23;
		case -8: return -8;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP: return -1;
		case DOWN: return -6;
		case LEFT: return -2;
		case RIGHT: return -5;
		case FIRE: return -23;
		}
		return keyCode;
	}

	/** Set by release until the canvas is shown again. */
	private boolean released;

	/**
	 * Called just before returning to the parent: from then on the canvas no longer reports itself
	 * shown, although it stays current until the parent's showNotify has run (MainMenu's asks).
	 */
	public void release() {
		released = true;
	}

	protected void showNotify() {
		released = false;
	}

	public boolean isShown() {
		return !released && super.isShown();
	}

	public int getBackgroundColor() {
		return theme.getBackgroundColor();
	}

	/**
	 * Paints the current time at the right of the title band.
	 */
	protected void paintTitleBar(Graphics g) {
		Font f = theme.getTitleFont();
		String time = PhoneUtils.getTimeString(false);
		int w = f.stringWidth(time) + 10;
		g.setColor(theme.getGradientStartColor());
		g.fillRect(screenWidth - w, 0, w, theme.getTitleHeight());
		g.setFont(f);
		g.setColor(theme.getTitleTextColor());
		g.drawString(time, screenWidth - 5, 0, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Location source chosen on the location form.
	 */
	public static final class LocationSettings {
		private byte sourceType;
		private boolean enabled;

		public void setSourceType(byte sourceType) {
			this.sourceType = sourceType;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
