package com.sp.app;

import com.sp.app.forms.PasswordForm;
import com.sp.app.forms.RegistrationForm;
import com.sp.app.forms.SplashCanvas;
import com.sp.app.forms.menu.MainMenu;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.GuiBuilder;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.lang.LanguageResources;
import lib.com.sp.common.services.ServiceDispatcher;

/**
 * Entry MIDlet. It wires up the settings, the SMS listener and the form that is shown. Incoming
 * messages are read on a separate thread and handed to whichever form is active.
 */
public class KidsLocator extends MIDlet implements MessageListener, Runnable, FormContainer { 	
	private final AppSettings settings;
	private final SplashCanvas splash;
	MessageConnection smsConnection = null;
	Message incomingMessage;
	Thread receiverThread;
	String messageText;

	MainMenu menuForm = null;
	PasswordForm passwordForm = null;
	RegistrationForm registrationForm = null;
	boolean paused = false;	
	ServiceDispatcher services = null;

	public KidsLocator() {
		String serverUrl = this.getAppProperty("Server-URL") + "/reg-gateway/gateway"; 
		String appVersion = "1.3.9";
		String smsPort = "50000";
		int areaCode = 371;
		int proxyAdapterId = 1;

		// If DefCodArea is missing or not a number, areaCode keeps 371. By then the two lines
		// before it have already run.
		try {				
			appVersion = this.getAppProperty("MIDlet-Version");
			smsPort = this.getAppProperty("SMS-Notify-Port");
			areaCode = Integer.valueOf(this.getAppProperty("DefCodArea")).intValue(); 			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		AppSettings.debugEnabled = false ;		
		this.settings = AppSettings.getInstance(this, proxyAdapterId);
		settings.setBaseUrl(this.getAppProperty("Server-URL"));
		// setBaseUrl already derived registerUrl; this sets the same value again from serverUrl.
		settings.setRegisterUrl(serverUrl);
		settings.setAppVersion(appVersion);
		settings.setSmsPort(smsPort);
		// loadData runs after the setters, so stored fmServerUrl and gisBrokerUrl replace the ones
		// derived from Server-URL. registerUrl, appVersion and smsPort are not stored, so the
		// descriptor values stay.
		settings.loadData();

		// -1 means no area code was stored. setAreaCode also replaces the location, so it is
		// applied only then, and a stored location is kept otherwise.
		if (settings.getAreaCode() == -1) {
			settings.setAreaCode(areaCode);
		}
		
		// Uses the theme as loaded from storage, so it must come after loadData.
		BaseCanvas.setGuiBuilder(GuiBuilder.create(settings.getTheme()));
		
		// If opening fails, the connection stays null and no messages are received, but the
		// constructor still continues.
		if (this.smsConnection == null) {
			try {
				this.smsConnection = (MessageConnection) Connector.open("sms://:" + settings.getSmsPort());
				this.smsConnection.setMessageListener(this);				

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		checkPushRegistry();
		
		// Created before loadResources starts its thread, because that thread ends in
		// showMainScreen, which stops this splash.
		splash = new SplashCanvas(this);
		
		BaseCanvas.setSettings(settings);
		BaseCanvas.initialize();
		
		// Returns at once. Strings load on another thread, which then sends event 5 to show the
		// main screen.
		loadResources(this);
		
		services = new ServiceDispatcher();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		this.settings.saveData();
		
		if (this.smsConnection != null) {
			try {
				this.smsConnection.close();
			} catch (IOException e) {
			} 
		}	

		this.smsConnection = null;
		
		this.services.shutdown();
	}

	/**
	 * A pause the app did not request itself is answered with an immediate request to resume.
	 * Event 100 sets paused to mark the app's own pauses. Errors are ignored.
	 */
	protected void pauseApp() {
		try { 
			if (!this.paused) {
				this.resumeRequest();
			}
		} catch (Exception e) {}
	}

	/**
	 * Picks the form the splash hands over to, in this order: follow-mode password form, menu,
	 * registration form. On the first start all three are null, and the splash is shown without a
	 * target.
	 */
	protected void startApp() throws MIDletStateChangeException {
		try {
			this.paused = false;
			
			if (settings.isLocked() && this.passwordForm != null) { 
				this.splash.configure(passwordForm, 20);
			} else if (this.menuForm != null) {
				this.splash.configure(this.menuForm, 20);
			} else if (this.registrationForm != null) {  
				this.splash.configure(this.registrationForm, 20);
			}
			
			this.settings.getDisplay().setCurrent(splash);
		} catch (Exception e) {
			this.notifyDestroyed();
		}
	}

	/**
	 * Event 5 comes from loadResources once strings are ready. Event 100 hides the display at the
	 * app's own request, so pauseApp will not ask to resume. Event 99 needs menuForm, which exists
	 * only after showMainScreen took the registered branch. Any other code exits.
	 */
	public final void onEvent(int event, Object data) {            
		if (event == 97) {
			this.showMainScreen();
		} else if (event == 5) {
			this.showMainScreen();
		} else if (event == 100) {
			this.paused = true;
			this.notifyPaused();
			this.settings.getDisplay().setCurrent(null);
		} else if (event == 99) {
			this.menuForm.startReportThread();
			this.settings.getDisplay().setCurrent(this.menuForm);
		} else {
			this.exitApp();
		}
	}

	public final AppSettings getApp() {
		return this.settings;
	}

	public final Displayable getDisplayable() {
		return null;
	}

	/**
	 * notifyDestroyed does not call destroyApp, so the same teardown is repeated here before it.
	 */
	public final void exitApp() {			
		settings.saveData();
		
		if (this.smsConnection != null) {
			try {
				this.smsConnection.close();
			} catch (IOException e) {
			} 
		}

		this.smsConnection = null;
				
		this.services.shutdown();
		
		this.notifyDestroyed();
		System.out.println("EXXXXXIT");
	}

	/**
	 * The payment forms call this after their own platformRequest. The app then ends, as MainMenu
	 * does after its platform requests (events 57 and 61).
	 */
	public final void onPlatformRequest() {
		this.exitApp();
	}

	public final void refresh() {}

	/**
	 * Needs the locale loaded, for messages 0 and 52. Called before that, the exception is caught
	 * and only printed.
	 */
	public final void showMainScreen() {
		try {
			BaseCanvas.setSettings(this.settings);
			BaseCanvas.initialize();

			settings.setAppName(settings.getLocale().getMessage(0));
			this.splash.stop();

			if (this.settings.isRegistered()) {						
				// Clearing registrationForm makes run() deliver later messages to the menu instead of the
				// registration form.
				registrationForm = null;
				menuForm = new MainMenu(this);

				if (settings.isLocked()) {
					passwordForm = new PasswordForm(this); 
					settings.getDisplay().setCurrent(this.passwordForm);
				} else {
					menuForm.startReportThread();
					settings.getDisplay().setCurrent(this.menuForm);
				}
			} else {
				registrationForm = new RegistrationForm(this, settings.getLocale().getMessage(52), settings.getSmsPort());
				settings.getDisplay().setCurrent(this.registrationForm);
			}           

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * listConnections(true) returns only connections with input waiting. The string must match the
	 * one opened in the constructor exactly.
	 */
	private void checkPushRegistry() {
		String connections[] = PushRegistry.listConnections(true);
		
		for (int i = 0; i < connections.length; i++) {
			if (connections[i].compareTo("sms://:" + this.settings.getSmsPort()) == 0) {
				settings.setAutoStart(true);
			}
		}
	}	

	/**
	 * Called by the messaging system. receive blocks, so reading happens on its own thread. While
	 * one receiver runs, no second thread is started.
	 */
	public void notifyIncomingMessage(MessageConnection conn) {	
		if (AppSettings.debugEnabled) {
			System.out.println("FindMe.notifyIncomingMessage()->");
		}

		if (this.receiverThread == null) {
			this.receiverThread = new Thread(this);
			this.receiverThread.start();
		}	
	}

	public void run() {
		try {
			this.incomingMessage = smsConnection.receive();

			if (this.incomingMessage != null) {			 		
				this.incomingMessage.getAddress();				

				if (this.incomingMessage instanceof TextMessage) { 
					this.messageText = ((TextMessage) this.incomingMessage).getPayloadText();
				} else {			
					// Binary payloads become space-separated two-digit lowercase hex, e.g. bytes
					// 0x0A, 0xFF give "0a ff " with a trailing space.
					StringBuffer msg = new StringBuffer();			
					byte payload[] = ((BinaryMessage) this.incomingMessage).getPayloadData();

					for (int i = 0; i < payload.length; ++i) {
						int val = payload[i] & 0xff; // convert to unsigned
						if (val < 0x10) {
							msg.append("0");
						}
						msg.append(Integer.toHexString(val));
						msg.append(' ');
					}

					this.messageText = msg.toString();			
				}
			}


			// The menu may not exist yet when a message arrives at startup, so the thread polls
			// every second until showMainScreen creates it, or the registration form, which does
			// not get a message that came before it.
			if (this.registrationForm != null) {
				this.registrationForm.onEvent(0, this.messageText);						
			} else {
				while (this.menuForm == null && this.registrationForm == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				if (this.menuForm != null) {
					this.menuForm.onEvent(47, this.messageText);	
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Cleared even after an exception, so the next notification can start a new receiver.
		this.receiverThread = null;     
	}

	/**
	 * Any locale starting with "ru", in any case, loads Russian; everything else, and no locale,
	 * loads English.
	 */
	private void loadResources(final FormContainer form) {
		Thread resourceLoader = new Thread() {
			public final void run() {
				try {
					String localeCode = System.getProperty("microedition.locale");

					if (AppSettings.debugEnabled)
						System.out.println("Application(locale)->" + localeCode);

					if (localeCode != null && localeCode.toLowerCase().startsWith("ru")) {
						settingsOf(KidsLocator.this).setLocale(new LanguageResources("ru", "Russian", (byte) 2));
					} else {
						settingsOf(KidsLocator.this).setLocale(new LanguageResources("en", "English", (byte) 0));
					}

					settingsOf(KidsLocator.this).getLocale().loadResources();

					form.onEvent(5, null);

				} catch (Exception e) {
					System.out.println("LoadResources().Exception->");
					e.printStackTrace();
				} 

			}

		};

		resourceLoader.start();
	}
	
	/**
	 * Lets the anonymous thread reach the final settings field of the enclosing instance.
	 */
	static AppSettings settingsOf(KidsLocator locator) {
		return locator.settings;
	}
}
