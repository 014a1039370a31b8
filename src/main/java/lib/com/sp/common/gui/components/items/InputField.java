package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.lang.KeypadTable;
import lib.com.sp.common.lang.LanguageResources;

/**
 * Inline text field painted as a label above a box. Text is typed on the keypad by multi-tap:
 * repeated presses of one digit key within TAP_DELAY cycle through that key's characters from
 * KeypadTable; -8 and -2 delete the last character. The mode byte sets the behaviour:
 * 0 free text, 1 search box (no label, placed by the form), 2 read-only display,
 * 3 phone number (digits only), 4 picker (fire tells the listener, no typing).
 */
public class InputField extends FormItem {
	/** Presses of the same key closer than this (ms) change the last character. */
	private static final int TAP_DELAY = 1000;

	private byte mode = 0;
	private String text = "";
	private boolean password = false;
	private boolean lowercase = false;

	private int lastKey = -1;
	private long lastTime = 0;
	private int tapIndex = 0;

	public InputField(FormContainer owner) {
		super(owner);
	}

	public InputField(FormContainer owner, byte mode) {
		super(owner);
		this.mode = mode;
	}

	public String getText() {
		return text;
	}

	/**
	 * null is kept as an empty text.
	 */
	public void setText(String text) {
		this.text = text == null ? "" : text;
		lastKey = -1;
	}

	public String getValue() {
		return getText();
	}

	public void setValue(String value) {
		setText(value);
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * Shows '*' for every character.
	 */
	public void setPassword(boolean password) {
		this.password = password;
	}

	/**
	 * Typed letters are entered in lower case.
	 */
	public void setLowercase(boolean lowercase) {
		this.lowercase = lowercase;
	}

	public void setNameMode() {
		mode = 0;
	}

	public void setPhoneMode() {
		mode = 3;
	}

	public void setEmailMode() {
		mode = 0;
		lowercase = true;
	}

	protected int getBodyHeight() {
		return font.getHeight() + 6;
	}

	/**
	 * Items in a dialog get their keys here; the search forms call handleKey directly.
	 */
	public void onKeyPressed(int keyCode) {
		if (mode == 4) {
			if (keyCode == -23 || keyCode == -5) {
				notifyListener();
			}
		} else {
			handleKey(keyCode);
		}
	}

	/**
	 * Multi-tap typing. Digit keys 0-9 cycle through the key's characters (only the digit in
	 * phone mode), other printable codes are appended as they are, -8 and -2 delete the last
	 * character. Read-only and picker fields ignore it.
	 */
	public void handleKey(int key) {
		if (mode == 2 || mode == 4) {
			return;
		}

		if (key == -8 || key == -2) {
			if (text.length() > 0) {
				text = text.substring(0, text.length() - 1);
				notifyListener();
			}
			lastKey = -1;
		} else if (key >= '0' && key <= '9') {
			// entry i holds keys 2 to 9, then key 0, then key 1
			int entry = key == '0' ? 8 : (key == '1' ? 9 : key - '2');
			String chars = (mode == 3) ? LanguageResources.keypadDigits[entry] : KeypadTable.keypadLetters[entry];
			long now = System.currentTimeMillis();

			if (key == lastKey && now - lastTime < TAP_DELAY && text.length() > 0 && chars.length() > 1) {
				// same key again: replace the last character with the key's next one
				tapIndex = (tapIndex + 1) % chars.length();
				text = text.substring(0, text.length() - 1);
			} else {
				tapIndex = 0;
			}
			append(chars.charAt(tapIndex));
			lastKey = key;
			lastTime = now;
		} else if (key >= 32 && mode != 3) {
			append((char) key);
			lastKey = -1;
		}
	}

	private void append(char c) {
		if (lowercase) {
			c = Character.toLowerCase(c);
		}
		text = text + c;
		notifyListener();
	}

	public void paint(Graphics g) {
		if (!visible) {
			return;
		}

		int boxY = y;
		int boxH = height;
		if (mode != 1) {
			paintLabel(g);
			boxY = y + getLabelHeight();
			boxH = getBodyHeight() - 2;
		}
		drawBox(g, x + 2, boxY, width - 4, boxH, focused);

		String shown = text;
		if (password) {
			StringBuffer stars = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				stars.append('*');
			}
			shown = stars.toString();
		}
		if (focused && mode != 2 && mode != 4) {
			shown = shown + "|";
		}
		// when the text is wider than the box, the end stays visible
		while (shown.length() > 0 && font.stringWidth(shown) > width - 10) {
			shown = shown.substring(1);
		}

		g.setFont(font);
		g.setColor(theme.getTextColor());
		g.drawString(shown, x + 5, boxY + (boxH - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}
}
