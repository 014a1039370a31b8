package lib.com.sp.common.gui.components.items;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.forms.FormContainer;

/**
 * One-line option picker: the label, then the selected option in a box between arrows. Left and
 * right (-2 / -5, also a second tap) step through the options and tell the listener. Fire is left
 * to the owner form, which may open a full list.
 */
public class ChoiceField extends FormItem {
	private Vector options = new Vector(3);
	private int selectedIndex = -1;
	private boolean enabled = true;

	public ChoiceField(FormContainer owner) {
		super(owner);
	}

	/**
	 * The first option added becomes the selection.
	 */
	public void addOption(String option) {
		options.addElement(option);
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	/**
	 * Text of the selected option, or null when nothing is selected.
	 */
	public String getSelectedText() {
		if (selectedIndex > -1 && selectedIndex < options.size()) {
			return (String) options.elementAt(selectedIndex);
		}
		return null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	protected int getBodyHeight() {
		return font.getHeight() + 6;
	}

	/**
	 * Left goes to the previous option and right (or -5) to the next, wrapping at both ends.
	 */
	public void onKeyPressed(int keyCode) {
		int count = options.size();
		if (count > 0 && (keyCode == -2 || keyCode == -5)) {
			if (keyCode == -2) {
				selectedIndex = (selectedIndex + count - 1) % count;
			} else {
				selectedIndex = (selectedIndex + 1) % count;
			}
			notifyListener();
		}
	}

	public void onKeyRepeated(int keyCode) {
		onKeyPressed(keyCode);
	}

	public void paint(Graphics g) {
		int textY = paintStepper(g);

		String text = getSelectedText();
		if (text != null) {
			int maxWidth = width - 4 - 2 * (font.stringWidth(">") + 6);
			// long options are cut at the right end
			while (text.length() > 0 && font.stringWidth(text) > maxWidth) {
				text = text.substring(0, text.length() - 1);
			}
			g.drawString(text, x + width / 2, textY, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
