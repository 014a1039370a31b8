/*
 * Dialog that unlocks the app with a PIN of at least three characters. A PIN matching the stored
 * one unlocks and saves at once, then sends parent.onEvent(99). A mismatch enqueues service
 * request 1 with the user id, and dispatch saves the returned user record and compares again. Any
 * other button cancels with onEvent(98). While running is true, a background thread repaints every
 * 250 ms.
 */
package com.sp.app.forms;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.utils.StringCodec;
import com.sp.app.services.ServiceRequest;

public final class PasswordForm extends ItemDialog implements ButtonListener,
		ServiceListener, Runnable {
	/** True while the repaint thread runs. */
	protected volatile boolean running = false;
	/**
	 * Compared by identity in onButtonPressed; every other button is treated as cancel.
	 */
	private ButtonEvent okButton = new ButtonEvent(BaseCanvas.texts.get(3));
	private TextPanel keyItem;
	private InputField pinItem;
	
	public PasswordForm(FormContainer owner) {
		super(owner, BaseCanvas.texts.get(0), 5);
		keyItem = new TextPanel(BaseCanvas.texts.get(47), 
				BaseCanvas.app.loadImage("key.png"));
		pinItem = new InputField(this);
		TitleBar.setIcon(BaseCanvas.app.loadImage("app_icon.png"));
		softKeys = new ButtonBar();
		softKeys.setActionButton(okButton);
		softKeys.setListener(this);

		pinItem.setLabel(BaseCanvas.texts.get(59));
		pinItem.setPassword(true);
		pinItem.setLowercase(true);
		addItem(keyItem);
		addItem(pinItem);
		repaint();
	}
	
	/**
	 * Hides the loading popup, stops the repaint thread and leaves the form.
	 */
	private void cancel() {
		BaseCanvas.loading.setVisible(false);
		stopRunner();
		parent.onEvent(98, null);
	}
	
	// ServiceListener methods
	public final void onEvent(int eventId, Object event) { }
	

	// ButtonListener methods 
	public final void onButtonPressed(ButtonEvent button) {
		// Every button press starts the repaint thread. cancel, the unlock paths, a refused PIN
		// and an error reply stop it.
		startRunner();
        if (button == okButton) {
			// Input of fewer than three characters after trimming, such as "12 ", is rejected
			// before any comparison and before any request.
			if (pinItem.getText()==null || pinItem.getText().trim().length()<3) {
				stopRunner();
				BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this,
						MessageAlert.TYPE_ERROR, BaseCanvas.texts.get(45)));
			} else {
				// A local mismatch is not final. The user record is fetched and saved, and
				// dispatch compares the PIN again against it.
				if (BaseCanvas.app.getSelf().getPin().compareTo(pinItem.getText().trim())!=0) {
					// show the loading popup
					BaseCanvas.loading.setVisible(true);
					// perform service request
					String[] args = new String[1];
					// The single argument is the user id as a decimal string.
					args[0] = ""+BaseCanvas.app.getSelf().getId();
					ServiceDispatcher.enqueue(new ServiceRequest(
							this, (byte) 1, args));
				} else {
					BaseCanvas.app.setLocked(false);
					BaseCanvas.app.saveData();
					BaseCanvas.loading.setVisible(false);
					stopRunner();
					parent.onEvent(99, 
							null);
				}
			}
		} else cancel();
	}

	// ServiceListener methods
	/**
	 * Handles the reply of the login request.
	 */
	public final void dispatch(byte id, byte action, Object result) {
		try { 
			if (id == 1) {
				// result must be an encoded String. Once it is saved, getSelf() below reads the
				// fresh record.
				String userRecord = StringCodec.decode((String)result);
				BaseCanvas.app.saveUserInfo(userRecord);
				// The PIN is checked only when the account state is 0. Any other state shows text
				// 51 without unlocking.
				if (BaseCanvas.app.getSelf().getAccountState()==0) {
					if (BaseCanvas.app.getSelf().getPin().compareTo(pinItem.getText().trim())!=0) { 
						BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, 
								MessageAlert.TYPE_ERROR, BaseCanvas.texts.get(49)));
					} else {
						BaseCanvas.loading.setVisible(false);
						stopRunner();
						BaseCanvas.app.setLocked(false);
						BaseCanvas.app.saveData();

						parent.onEvent(99, 
								null);
					}
				} else BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, 
						MessageAlert.TYPE_ERROR, BaseCanvas.texts.get(51)));
				stopRunner();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The cast selects the String overload, which shows the generic error text 43 and
			// stops the repaint thread.
			dispatch(id, action, (String) null);
		}
		// Runs on every path, including replies whose id is not 1.
		BaseCanvas.loading.setVisible(false);
	}

	public final void dispatch(byte id, byte action, String error) {
		BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, 
				MessageAlert.TYPE_ERROR, BaseCanvas.texts.get(43)));
		BaseCanvas.loading.setVisible(false);
		stopRunner();
	}

	/**
	 * Starts the repaint thread if it is not running yet.
	 */
	private void startRunner() {
		// The flag check lets repeated presses share one thread instead of starting several.
		if (!running) { //is running?
			running = true;
			new Thread(this).start();
		}
	}
		
	/**
	 * Sets the painting screen to stop...
	 */
	private void stopRunner() {
		// The volatile write is seen by run, which leaves its loop within one 250 ms sleep.
		running = false;
	}


	// Runnable methods	
	/**
	 * Sleeps for the given number of milliseconds.
	 * @param ms
	 */
	private static void sleep(int ms) {
		try { Thread.sleep(ms); } 
		catch (Exception e) { }
	}
	
	public final void run() {
    	while(running) {
    		sleep(250);
    		repaint();
    	}
	}
}
