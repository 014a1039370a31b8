package lib.com.sp.common.gui.components.buttons;

/**
 * Told when a soft-key or menu button is released.
 */
public interface ButtonListener {
	public void onButtonPressed(ButtonEvent b);
}
