package lib.com.sp.common.gui;

/**
 * Builds the look saved in the settings: create takes the saved theme id.
 */
public final class GuiBuilder {
	private Theme theme;

	private GuiBuilder(Theme theme) {
		this.theme = theme;
	}

	public static GuiBuilder create(byte id) {
		return new GuiBuilder(Theme.forId(id));
	}

	public Theme getTheme() {
		return theme;
	}
}
