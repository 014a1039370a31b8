package lib.com.sp.common.gui.components.items;

/**
 * Receives the text confirmed in a TextInputBox.
 */
public interface TextReceiver {
	public void submit(String text);
}
