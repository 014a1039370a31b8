/*
 * Shows a three-entry menu and turns each choice into a navigation event. The soft-key bar's
 * button runs the selected item's action, which is sent to the parent as event 53 with the
 * action code. The bar's main button closes the form and shows the parent again. The two
 * static forms are single shared instances reachable through this class.
 */
package com.sp.app.forms.menu;

import com.sp.app.forms.messages.MessageDetailForm;
import com.sp.app.forms.messages.MessageView;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.MenuItem;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.menu.SelectableMenu;

public final class FriendsForm extends SelectableMenu implements ButtonListener {

	/**
	 * One MessageView serves every message display; showMessage empties and refills its button bar
	 * each time.
	 */
	public static final MessageView messageView = new MessageView();
	public static final MessageDetailForm messageDetailForm = new MessageDetailForm();
	
	/*
	 *  Declaration 
	 */
	private ButtonEvent selectButton = new ButtonEvent(lang.getText(36));
	
	public FriendsForm(FormContainer parent, String name) {
		super(parent, name, 8, (byte) 1);
		
		TitleBar.setIcon(app.loadImage("app_icon.png"));

		softKeys = new ButtonBar();
		softKeys.addButton(selectButton);
		softKeys.setListener(this);

		buildMenu();
	}
	
	private void buildMenu() {
		clearItems();
		
		addItem(new MenuItem(lang.getText(188), app
				.loadImage("txt_mes.png"), 19,true));
		
		addItem(new MenuItem(lang.getText(238), app
				.loadImage("msg_in.png"), 20));
		
		addItem(new MenuItem(lang.getText(91), app
				.loadImage("loc_mess.png"), 7));
	}
	
	public final void onButtonPressed(ButtonEvent button) {
		// Ignored while the progress indicator is shown, so a running action cannot be started
		// again.
		if (selectButton == button && !progress.isVisible()) {
			runMenuItem(getItem(getSelectedIndex()).getAction());
			return;
		}
		if (softKeys.getMainButton() == button) {
			goBack();
		}
	}
	
	public final void onEvent(int eventId, Object eventParam) {
        parent.onEvent(eventId, eventParam);
    }
	
	public final void refresh() {
		super.refresh();
	}
	
	private void runMenuItem(int menuAction) {
		if (!progress.isVisible()) {
			MainMenu.currentForm = this;
			
			// Every action code takes the default path, so 19, 20 or 7 is boxed and sent as event
			// 53.
			switch (menuAction) {
				default:
					
					parent.onEvent(53, new Integer(menuAction));
					break;
			}
		}
		repaint();
	}
	
	private void goBack() {
		// Set the return form
		MainMenu.currentForm = this.parent;
		this.release();

		// Shows the parent's displayable after this form is closed, then refreshes it so it
		// repaints.
		app.getDisplay().setCurrent(this.parent.getDisplayable());
		this.parent.refresh();
	}
}
