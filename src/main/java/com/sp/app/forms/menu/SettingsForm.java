/*
 * Builds the settings menu and carries out each entry by its action code. The soft-key button runs
 * the selected item through runMenuItem, which either opens a dialog or form directly or forwards
 * an event id to the parent. The main button closes this form and returns to the parent.
 * onEvent catches event 58, the id given to the replace-SIM ChoiceAlert, and either shuts the
 * MIDlet down or redisplays this form. A visible progress indicator blocks both button handling
 * and runMenuItem.
 */
package com.sp.app.forms.menu;

import com.sp.app.forms.alerts.ChoiceAlert;
import com.sp.app.forms.status.AddressForm;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.MenuItem;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.menu.SelectableMenu;

public final class SettingsForm extends SelectableMenu implements ButtonListener {

	/*
	 *  Declarations
	 */
	private ButtonEvent selectButton = new ButtonEvent(lang.getText(36));
	
	public SettingsForm(FormContainer parent, String name) {
		super(parent, name, 8, (byte) 1);
		
		TitleBar.setIcon(app.loadImage("app_icon.png"));

		softKeys = new ButtonBar();
		softKeys.addButton(selectButton);
		softKeys.setListener(this);

		buildMenu();

		// Loaded once here so the event-log entry has text to show when it is chosen.
		if (lang.getUaValue() == null) {
			lang.loadUserAgent();
		}
	}

	// **************************************************
	// Settings Menus
	// **************************************************

	public final void buildMenu() {
		// Clearing first lets this public method be re-run without duplicating entries.
		clearItems();

		// Items are listed in display order; runMenuItem switches on the third argument, the
		// action code, not on the position.
		addItem(new MenuItem(lang.getText(125), app
		.loadImage("set_state.png"), 10));

		addItem(new MenuItem(lang.getText(276), app.loadImage(
		 		"repmode.png"), 4));

		// *** SOS Number Setup ***
		addItem(new MenuItem(lang.getText(277), app
		.loadImage("set_sos.png"), 5, true));

		// *** Edit Subscriber Info ***
		addItem(new MenuItem(lang.getText(81), app
				.loadImage("my_info.png"), 0));
		
		// *** Lock Phone ***
		addItem(new MenuItem(lang.getText(71), app
				.loadImage("lock.png"),
				9));

		addItem(new MenuItem(lang.getText(85), app
				.loadImage("levent.png"), 1, true));

		// Only offered when an account ID is set
		if (app.getAppName() != null && app.getAppName().length() > 1 && !MainMenu.canGoBack) { 
			// Besides a non-null id, this entry needs an id of at least two characters and
			// MainMenu.canGoBack false.
			addItem(new MenuItem(lang.getText(227), app.loadImage(
					"gps.png"), 2));
		}

		// *** Subscriber GSM SIM Replacement ***
		addItem(new MenuItem(lang.getText(228), app.loadImage(
				"sim.png"), 3));

		// *** About ***
		addItem(new MenuItem("About", app.loadImage(
				"help.png"), 6));
	}

	public final void onButtonPressed(ButtonEvent button) {
		if (selectButton == button && !progress.isVisible()) {
			runMenuItem(getItem(getSelectedIndex()).getAction());
			return;
		}
		if (softKeys.getMainButton() == button) {
			goBack();
		}
	}

	public final void onEvent(int eventId, Object eventParam) {
 
		if (eventId == 58) {
			// The parameter must be a Boolean here or the cast throws ClassCastException. True
			// saves state, closes everything and ends the MIDlet; false puts this form back on
			// screen.
			boolean option = ((Boolean)eventParam).booleanValue();
			if (option) {
				app.saveData();
				app.closeAll();
				app.getMidlet().notifyDestroyed();
			} else {
				app.getDisplay().setCurrent(this);
			}
 
		} else {
	        parent.onEvent(eventId, eventParam);
		}
	}
	
	public final void refresh() {
		super.refresh();
	}
	
	private void runMenuItem(int menuAction) {
		if (!progress.isVisible()) {
			
			// Codes not listed, such as 9 for the lock entry and 10 for the first entry, fall to
			// default and are forwarded as event 53.
			switch (menuAction) {
				case 0: // userdetails
					com.sp.app.forms.support.SettingsForm detailsForm = new com.sp.app.forms.support.SettingsForm(this, app.getSelf(), lang
							.getText(81), 5);
					app.getDisplay().setCurrent(detailsForm);
					break;
				case 1: // eventlog
					// With progress visible, onButtonPressed and runMenuItem ignore further
					// presses while the log alert is up.
					progress.setVisible(true);
					MessageAlert logAlert = new MessageAlert(this, lang
							.getText(26), lang.getUaValue(),
							null, false);
					app.getDisplay().setCurrent(logAlert);
					break;
				case 2: // sync
					progress.setVisible(true);
					parent.onEvent(38, null);
					break;
				case 3: // Replace sim
					ChoiceAlert simAlert = new ChoiceAlert(this, lang
							.getText(228), lang
							.getText(251), app
							.loadImage("renew.png"), 58);
					app.getDisplay().setCurrent(simAlert);
					break;
				case 4:
					app
							.getDisplay()
							.setCurrent(
									new AddressForm(
											this,
											lang
													.getText(151)));
					break;
				case 5: // Reporting ON
					parent.onEvent(60, null);
					break;
				case 6: // help
					StringBuffer message = new StringBuffer();
					
					// MIDlet-Name and MIDlet-Version are read from the application descriptor; the
					// text is the name, a version line, a blank line, two text lines and the site.
					message.append(app.getMidlet().getAppProperty("MIDlet-Name"));
					message.append("\n");
					message.append(lang.getText(284));
					message.append(app.getMidlet().getAppProperty("MIDlet-Version"));
					message.append("\n");
					message.append(lang.getText(285));
					message.append("\n");
					message.append("\n");
					message.append(lang.getText(286));
					message.append("\n");
					message.append(lang.getText(287));
					message.append("\n");
					message.append("www.appsite.example");
					
					MessageAlert aboutAlert = new MessageAlert(
							this, "About", message.toString(),
							app.loadImage("Midlet.png"), 1);
					app.getDisplay().setCurrent(aboutAlert);
					break;
				default:
					parent.onEvent(53, new Integer(
									menuAction));
					break;
			}

		}
		repaint();
	}
	
	/**
	 * Unlike FriendsForm, this leaves MainMenu.currentForm untouched before returning to
	 * the parent.
	 */
	private void goBack() {
		this.release();
		((MainMenu)parent).buildMenu();
		app.getDisplay().setCurrent(
				parent.getDisplayable());
		
		parent.refresh();
	}
}
