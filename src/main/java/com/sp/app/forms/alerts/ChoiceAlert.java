/*
 * Two-button confirmation alert that reports its answer as parent.onEvent(choice, Boolean). The
 * first constructor uses secondButton as the action button when choice is 70 and firstButton
 * otherwise. The second constructor relabels firstButton and the bar's main text. With choice of 0
 * or more, the cancel button gives FALSE and any other button gives TRUE. With a negative choice,
 * only firstButton gives TRUE, cancel gives FALSE, and anything else closes the alert.
 */
package com.sp.app.forms.alerts;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.BaseAlert;

/**
 * Alert with two buttons whose answer is passed on as a Boolean.
 */
public final class ChoiceAlert extends BaseAlert implements ButtonListener {
	private ButtonEvent firstButton = new ButtonEvent(
    		BaseCanvas.texts.get(1)), secondButton = new ButtonEvent(BaseCanvas.texts.get(291));
	private int choice;
	private boolean answered = false;
	
	public ChoiceAlert(FormContainer parent, String title, String text,
			Image image, int choiceCommand) {
		super(parent, title, text, image);
		choice = choiceCommand;
		softKeys = new ButtonBar();
		softKeys.setMainText(BaseCanvas.texts.get(2));
		
		// For 70 the action button carries text 291; otherwise it carries text 1.
		if (choice == 70) {
			softKeys.setActionButton(secondButton);
		} else {
			softKeys.setActionButton(firstButton);
		}
    	softKeys.setListener(this);
	}
	
	/**
	 * leftLabel labels the action button and rightLabel labels the cancel button.
	 */
	public ChoiceAlert(FormContainer parent, String title, String text,
			Image image, int choiceCommand, String leftLabel, String rightLabel) {
		super(parent, title, text, image);
		choice = choiceCommand;
		softKeys = new ButtonBar();
		firstButton.setText(leftLabel);
		softKeys.setMainText(rightLabel);
		softKeys.setActionButton(firstButton);
		softKeys.setListener(this);
		
	}
	
	public final void showNotify() {
		// close again if it was already answered
		if (answered) goBack();
		super.showNotify();
        // play alert...
		try {
			// A failure to play the sound is only printed, so the alert still shows.
			AlertType.CONFIRMATION.playSound(BaseCanvas.app.getDisplay());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ButtonListener methods
	public final void onButtonPressed(ButtonEvent button) {
		answered = true;
		// When choice is -1 or lower, the answer depends on which button was pressed rather than
		// on "not cancel".
		if (choice>-1) {
			if (softKeys.getCancelButton()==button) {
				parent.onEvent(choice, Boolean.FALSE);
			} else {
				parent.onEvent(choice, Boolean.TRUE);
			}
		} else {
			if (firstButton==button) { 
				parent.onEvent(choice, Boolean.TRUE);
			} else if (softKeys.getCancelButton()==button) {
				parent.onEvent(choice, Boolean.FALSE);
			} else goBack();
		}
	}
}
