package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Image;

/**
 * One row of a ChoiceList: a label, a description shown under the label of the current row, an
 * optional icon and a value.
 */
public class ListEntry {
	private String label;
	private String description;
	private Image icon = null;
	private String value;
	private boolean checkBox = false;
	private boolean checked = false;

	/**
	 * The value is the description (for a found device, its address).
	 */
	public ListEntry(String label, String description) {
		this.label = label;
		this.description = description;
		this.value = description;
	}

	/**
	 * Row with an icon (may be null), no description and a numeric value such as an index.
	 */
	public ListEntry(String label, Image icon, int value) {
		this.label = label;
		this.description = "";
		this.icon = icon;
		this.value = String.valueOf(value);
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public Image getIcon() {
		return icon;
	}

	public String getValue() {
		return value;
	}

	public boolean hasCheckBox() {
		return checkBox;
	}

	public boolean isChecked() {
		return checked;
	}
}
