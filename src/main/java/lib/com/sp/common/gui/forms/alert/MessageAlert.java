package lib.com.sp.common.gui.forms.alert;

import com.sp.app.KidsLocator;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Message box with a single soft key<br>
 * By default, it closes itself after a countdown
 *
 */
public final class MessageAlert extends BaseAlert implements ButtonListener {
	/**
	 * Any type value not matching these, including the default -1, gets the info title, image and
	 * sound.
	 */
	public static byte TYPE_INFO = 0x01;
	public static byte TYPE_ERROR = 0x00;
	public static byte TYPE_CONFIRM = 0x02;
	/**
	 * Shared by all alerts. It counts tick calls, not seconds. After showNotify sets it to 15,
	 * the alert closes on the 16th tick call while shown.
	 */
	public static int countdown = 0;
	byte type = -1;
	/**
	 * Only one alert is counted down at a time. The most recently constructed alert replaces the
	 * previous one, even before it is shown.
	 */
	private static MessageAlert activeAlert = null;
	boolean autoDismiss = true;
	boolean closeOnAction = false;
	
	public MessageAlert(FormContainer parent, String title, String message, Image image) {
		super(parent, title, message, image);
		
		/* Initialize the Soft Key bar */
		this.softKeys = new ButtonBar();
		this.softKeys.setLabel(lang.getMessage(3));
		this.softKeys.setListener(this);
		
		activeAlert = this;	
	}
	
	public MessageAlert(FormContainer parent, String title, String message, Image image, boolean autoDismiss) {
		super(parent, title, message, image);
		
		this.autoDismiss = autoDismiss;
		
		/* Initialize the Soft Key bar */
		this.softKeys = new ButtonBar();
		this.softKeys.setLabel(lang.getMessage(3));
		this.softKeys.setListener(this);
		
		activeAlert = this;	
	}
	
	public MessageAlert(FormContainer parent, String title, String message, Image image, int style) {
		super(parent, title, message, image, style);
		
		this.autoDismiss = false;
		
		/* Initialize the Soft Key bar */
		this.softKeys = new ButtonBar();
		this.softKeys.setLabel(lang.getMessage(3));
		this.softKeys.setListener(this);
		
		activeAlert = this;	
	}
	
	
	public MessageAlert(FormContainer parent, String title, String message, boolean makeActive) {
		super(parent, title, message, null);
		
		/* Initialize the Soft Key bar */
		this.softKeys = new ButtonBar();
		this.softKeys.setLabel(lang.getMessage(3));
		this.softKeys.setListener(this);
		
		// Passing false clears activeAlert, so any older alert also stops closing by itself.
		if(makeActive)
			activeAlert = this;	
		else
			activeAlert = null;
	}
	
	/**
	 * Constructor for a typed message
	 * @param parent
	 * @param type one of the TYPE_ constants
	 * @param message Message to user
	 */
	public MessageAlert(FormContainer parent, byte type, String message) {
		super(parent);
		
		this.type = type;
		
		/* Update message */
		if(this.type == TYPE_ERROR)
			this.updateMessage(lang.getMessage(33), message, app.loadImage("al_error.png"));
		else if(this.type == TYPE_CONFIRM)
			this.updateMessage(lang.getMessage(26), message, app.loadImage("al_ok.png"));
		else
			this.updateMessage(lang.getMessage(26), message, app.loadImage("al_info.png"));
		
		/* Initialize the Soft Key bar */
		this.softKeys = new ButtonBar();
		this.softKeys.setLabel(lang.getMessage(3));
		this.softKeys.setListener(this);
		
		activeAlert = this;	
	}
	
	/**
	 * Starts the countdown and plays the sound of the alert type
	 */
	public final void showNotify() {
		// The countdown restarts every time the alert is shown.
		countdown = 15;
		
		/* Play alert type */
		try {
			if(this.type == TYPE_ERROR)
				AlertType.ERROR.playSound(app.getDisplay());
			else if(this.type == TYPE_CONFIRM)
				AlertType.CONFIRMATION.playSound(app.getDisplay());
			else
				AlertType.INFO.playSound(app.getDisplay());
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		/* Pass up the rest */
		super.showNotify();
		// This runs after the inherited showNotify, so the alert always appears with the overlay
		// hidden.
		overlay.setVisible(false);
	}
	
	/**
	 * Closes the alert or exits the application
	 */
	public final void onButtonPressed(ButtonEvent evt) {
		// setCloseOnAction(true) makes the single soft key exit the application instead of
		// returning to the parent. The midlet must be a KidsLocator, or the cast in exitKidsApp
		// throws ClassCastException.
		if(this.closeOnAction) {
			exitKidsApp();
		}
		else {
			this.goBack();
		}
	}
	
	/**
	 * Counts down the active alert and closes it when the countdown ends
	 */
	public static final void tick() {
		// Meant to be called once per tick. Nothing happens unless the active alert is shown and
		// auto-dismissing, so time spent hidden does not count.
		if(activeAlert != null) {
			if(activeAlert.isShown()) {
				if(activeAlert.autoDismiss) {
					if(countdown > 0) 
						countdown--;
					else {
						activeAlert.goBack();
						// Cleared so later ticks do nothing until another alert becomes active.
						activeAlert = null;
					}
				}
				
			}
		}
	}

	public final void setCloseOnAction(boolean b) {
		this.closeOnAction = b;
	}
	
	/**
	 * Exit midlet/Kids application
	 */
	private static void exitKidsApp() {
		// Notify interface of user request to exit
		((KidsLocator)app.getMidlet()).exitApp(); 
	}

}
