/*
 * Lets the user type an address for the current location. The field is prefilled from the
 * location's source text or the saved default, with a hint and a sample address chosen by the
 * app's area code. Save accepts a trimmed address of at least three characters, stores it on the
 * location and as AppSettings.defaultAddress, saves app data and passes it to the parent as event
 * 67. The map button closes the form and sends event 68 instead, and events the form receives are
 * forwarded to the parent unchanged.
 */
package com.sp.app.forms.status;

import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;

/**
 * The form to input the location address
 */
public final class AddressForm extends ItemDialog implements ButtonListener {
	private ButtonEvent saveButton = new ButtonEvent(BaseCanvas.texts.getText(3)), mapButton = new ButtonEvent(BaseCanvas.texts.getText(27));
	private InputField addressField = new InputField(this);
	private TextPanel hintItem = new TextPanel(BaseCanvas.texts.getText(278), BaseCanvas.app.loadImage("loc_mess.png"));
	private TextPanel exampleItem = new TextPanel(BaseCanvas.texts.getText(279) + ": Latvia,Riga,Main,1");
	
	/**
	 * Public constructor
	 */
	public AddressForm(FormContainer parent, String caption) {
		super(parent, caption, 5);
		
		softKeys = new ButtonBar();
		// The Back soft key gets text 25 as its label; its handling below still only closes the
		// form.
		softKeys.getBackButton().setText(BaseCanvas.texts.getText(25));
		softKeys.setListener(this);
		
		// When useLastLocation is false, fixed English strings replace the localized hint and
		// field label.
		if (MainMenu.useLastLocation) addressField.setLabel(BaseCanvas.texts.getText(276) + ":");
		else {
			hintItem.setText("Please input the address of place that you want to save, or set it on the map.");
			addressField.setLabel("Set Location:");
		}
		// Show an address example for the country code
		if (BaseCanvas.app.getAreaCode() == 7) {
			exampleItem.setText(BaseCanvas.texts.getText(279) + ": Moscow,Main,1");
		}
		else if (BaseCanvas.app.getAreaCode() == 972) {
			exampleItem.setText(BaseCanvas.texts.getText(279) + ": Israel,Jerusalem");
		}
		else if (BaseCanvas.app.getAreaCode() == 370) {
			exampleItem.setText(BaseCanvas.texts.getText(279) + ": Lithuania,Vilnus,Main,1");
		}
		else if (BaseCanvas.app.getAreaCode() == 359) {
			exampleItem.setText(BaseCanvas.texts.getText(279) + ": Bulgaria,Sofia,Main,1");
		}
		else if (BaseCanvas.app.getAreaCode() == 371) {
			exampleItem.setText(BaseCanvas.texts.getText(279) + ": Latvia,Riga,Main,1");
		}
		else {
			exampleItem.setText(BaseCanvas.texts.getText(279) + ": London,Main str. 1");
		}
		// A source that is null or starts with "NaN" is not used as the prefill, and the saved
		// default address is shown instead.
		if (BaseCanvas.app.getLocation().getSource() != null && !BaseCanvas.app.getLocation().getSource().startsWith("NaN")) {
			addressField.setText(BaseCanvas.app.getLocation().getSource());
		}
		else addressField.setText(AppSettings.defaultAddress);
		softKeys.addButton(saveButton);
		softKeys.addButton(mapButton);
		
		addItem(hintItem);
		addItem(exampleItem);
		addItem(addressField);
		
		// Index 2 is addressField, the third item added, so the form opens with the input field
		// focused.
		selectedIndex = 2;
		addressField.setFocused(true);
	}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.components.buttons.ButtonListener#onButtonPressed(lib.com.sp.common.gui.components.buttons.ButtonEvent)
	 */
	public final void onButtonPressed(ButtonEvent be) {
		if (be == mapButton) {
			// The form closes before event 68 reaches the parent, so a screen the parent sets in
			// response is not replaced by closeForm.
			closeForm();
			parent.onEvent(68, null);
			return;
		}
		else if (be == saveButton) {
			// After trimming, "ab" is refused with the text 45 error alert and the form stays
			// open, while "abc" is accepted.
			if (addressField.getText().trim().length() > 2) {
				BaseCanvas.app.getLocation().setSource(addressField.getText().trim());
				// Then save the new address name as default one
				AppSettings.defaultAddress = addressField.getText().trim();
				BaseCanvas.app.saveData();
				// The parent receives the new address before closeForm runs, so its refresh there
				// already sees the new address.
				parent.onEvent(67, addressField.getText().trim());
				closeForm();
			}
			else BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.texts.getText(45)));
			// The save path closes the menu and returns whether or not the address was accepted.
			softKeys.closeMenu();
			return;
		}
		else if (softKeys.getMenuButton() == be) {
			if (!softKeys.isMenuOpen()) {
				softKeys.setMenuOpen(true);
				return;
			}
		}
		else if (softKeys.getBackButton() == be) {
			if (!softKeys.isMenuOpen()) closeForm();
		}
		else return;
		softKeys.closeMenu();
	}
	
	/**
	 * Returns to the parent's screen
	 */
	private void closeForm() {
		BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
		parent.refresh();
	}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.forms.FormContainer#onEvent(int, java.lang.Object)
	 */
	public final void onEvent(int eventType, Object obj) {
		parent.onEvent(eventType, obj);
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	protected final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		int key = translateKey(keyCode);
		
		// While the menu is open, translated key -23 releases the selected soft key, pairing with
		// pressLeft in keyPressed.
		if (softKeys.isMenuOpen() && key == -23) softKeys.releaseSelected();
		
		repaint();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		int key = translateKey(keyCode);
		
		// The soft key bar gets this key only while its menu is open; otherwise only the handling
		// in super.keyPressed applies.
		if (softKeys.isMenuOpen() && key == -23) softKeys.pressLeft();
		
		repaint();
	}
}
