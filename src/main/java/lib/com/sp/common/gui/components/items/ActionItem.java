package lib.com.sp.common.gui.components.items;

import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Item that acts on a press. A second tap on it in an ItemDialog arrives as key -5.
 */
public abstract class ActionItem extends FormItem {

	public ActionItem(FormContainer owner) {
		super(owner);
	}
}
