/*
 * Shows a one-item dialog stating the price and currency from an SmsPaymentConfig, with a pay soft
 * key that sends the configured message to the configured number through SmsSender. onEvent
 * answers event type 50 with an info alert and type 51 with an error alert. Back returns to the
 * parent form and records it as MainMenu.currentForm.
 */
package com.sp.app.forms.payment.sms;

import com.sp.app.forms.menu.MainMenu;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.sms.SmsSender;

/**
 * The sms payment form 
 */
public final class SmsPaymentForm extends ItemDialog implements ButtonListener {
	private ButtonEvent payButton = new ButtonEvent(BaseCanvas.texts.getText(296));
	private TextPanel infoItem;
	private SmsPaymentConfig config;
	
	/**
	 * Public constructor
	 */
	public SmsPaymentForm(FormContainer container, String caption, SmsPaymentConfig config) {
		super(container, caption, 5);
		this.config = config;

		softKeys = new ButtonBar();
		softKeys.addButton(payButton);
		softKeys.setListener(this);
		
		// The text is built from text 300, the price, the currency and text 301, joined with
		// single spaces; a price of 2 and a currency of EUR would appear as "2 EUR" between the
		// two texts.
		infoItem = new TextPanel(BaseCanvas.texts.getText(300) + " " + config.getPrice() + " " + config.getCurrency() + " " + BaseCanvas.texts.getText(301));
		infoItem.setFont(BaseCanvas.theme.getTextFont());
		infoItem.setAlignment(Graphics.LEFT);
		addItem(infoItem);
		
		repaint();
	}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.components.buttons.ButtonListener#onButtonPressed(lib.com.sp.common.gui.components.buttons.ButtonEvent)
	 */
	public final void onButtonPressed(ButtonEvent be) {
		if (be == payButton) {
			// Each press builds a new sender, so pressing pay twice sends two messages; the form
			// passes itself as the third argument of send.
			SmsSender sms = new SmsSender(null);
			sms.setSentMessage(BaseCanvas.texts.getText(302));
			sms.send(config.getNumber(), config.getMessage(), this);
		}
		else if (softKeys.getBackButton() == be) {
			// With the menu open, Back only closes the menu; the form is left only when the menu
			// was already closed, and closeMenu runs in both cases.
			if (!softKeys.isMenuOpen()) returnToParent();
			softKeys.closeMenu();
		}
	}
	
	/**
	 * Shows the parent form again.
	 */
	private void returnToParent() {
		// currentForm is set before the display switch, so MainMenu's record already names the
		// parent when it becomes the shown screen.
		MainMenu.currentForm = parent;
		BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
		parent.refresh();
	}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.forms.FormContainer#onEvent(int, java.lang.Object)
	 */
	public final void onEvent(int eventType, Object obj) {
		if (eventType == 50) {
			MessageAlert alert = new MessageAlert(this, BaseCanvas.texts.getText(0), BaseCanvas.texts.getText(302), BaseCanvas.app.loadImage("al_info.png"), false);
			// Only the success alert is set to close on action; the type 51 alert keeps the
			// constructor's settings, and any other event type is ignored.
			alert.setCloseOnAction(true);
			BaseCanvas.app.getDisplay().setCurrent(alert);
		}
		else if (eventType == 51) {
			BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, BaseCanvas.texts.getText(0), BaseCanvas.texts.getText(240), BaseCanvas.app.loadImage("al_error.png"), false));
		}
	}
}
