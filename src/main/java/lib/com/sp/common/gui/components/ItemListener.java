package lib.com.sp.common.gui.components;

/**
 * Told when an item's value changes.
 */
public interface ItemListener {
	public void itemChanged(Painter item);
}
