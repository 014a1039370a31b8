/*
 * Keeps an in-memory log that is also printed to standard output and shown when this alert is
 * displayed. appendLog resets the text once it exceeds 5000 characters. showNotify and the clear
 * button refresh the content and scroll to its end.
 */
package com.sp.app.forms.alerts;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.BaseAlert;

/**
 * Screen showing the application log.
 */
public final class LogAlert extends BaseAlert implements ButtonListener {
	private ButtonEvent clearButton = new ButtonEvent(BaseCanvas.texts.get(10)); 
	private String logText = "";
    
	public LogAlert(FormContainer parent) {
		super(parent, "Logger", "", null);
		softKeys = new ButtonBar();
		softKeys.setActionButton(clearButton);
		softKeys.setListener(this);
		// Shows the console text until the first showNotify replaces it with logText.
		content.setText(BaseCanvas.console.getText());
	}
	
	public final void appendLog(String txt) {
		System.out.println(txt);
		// keep the log small: clear it when it grows too long
		if (logText.length()>5000) {
			logText = "--Cleaned--";
			content.setText(logText);
			// Scrolling to the content height keeps the newest lines in view.
			frame.setPosition(content.getHeight());
			Runtime.getRuntime().gc();	
		}
		logText = logText+txt+"\n";
	}

	/** The name most callers use for appendLog. */
	public final void log(String txt) {
		appendLog(txt);
	}
	
	public final void showNotify() {
		super.showNotify();
		content.setText(logText);
		frame.setPosition(content.getHeight());
	}

	public final void onButtonPressed(ButtonEvent button) {
		if (clearButton==button) {
			logText = "";
			content.setText(logText);
			frame.setPosition(content.getHeight());
		}
		// Checked separately, so a press can clear the log, go back, or do neither.
		if (softKeys.getCancelButton() == button) goBack();
	}
}
