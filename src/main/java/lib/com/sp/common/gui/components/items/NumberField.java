package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Bounded integer spinner: the label, then the value and an optional suffix in a box. Left and
 * right (-2 / -5) step the value by one within the minimum and maximum and tell the listener.
 */
public class NumberField extends FormItem {
	private byte mode = 0;
	private int value = 0;
	private int minimum = Integer.MIN_VALUE;
	private int maximum = Integer.MAX_VALUE;
	private String suffix = "";

	public NumberField(FormContainer owner, byte mode, Integer value) {
		super(owner);
		this.mode = mode;
		this.value = value.intValue();
	}

	public Integer getValue() {
		return new Integer(value);
	}

	public void setValue(Integer value) {
		this.value = value.intValue();
	}

	public void setMinimum(Integer minimum) {
		this.minimum = minimum.intValue();
	}

	public void setMaximum(Integer maximum) {
		this.maximum = maximum.intValue();
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	protected int getBodyHeight() {
		return font.getHeight() + 6;
	}

	public void onKeyPressed(int keyCode) {
		if (keyCode == -2 && value > minimum) {
			value--;
			notifyListener();
		} else if (keyCode == -5 && value < maximum) {
			value++;
			notifyListener();
		}
	}

	/**
	 * Holding left or right keeps stepping.
	 */
	public void onKeyRepeated(int keyCode) {
		onKeyPressed(keyCode);
	}

	public void paint(Graphics g) {
		int textY = paintStepper(g);
		g.drawString(value + suffix, x + width / 2, textY, Graphics.TOP | Graphics.HCENTER);
	}
}
