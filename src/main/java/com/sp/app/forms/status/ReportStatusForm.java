/*
 * Edits the user's group status: a status choice with its description, a tracking toggle, an
 * interval from 1 to 30 and, when the custom toggle is on, a named report with a type. show()
 * loads a StatusInfo and may replace the parent, so one form can serve different containers.
 * Confirming sends the settings to the parent as a StatusInfo in event 12 and, for a custom
 * report, a new ReportData in event 9. Back sends neutral settings and then opens an AddressForm
 * unless tracking is on. The item list is rebuilt when a toggle changes, keeping the focused
 * index.
 */
package com.sp.app.forms.status;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.ContactIcons;
import com.sp.app.sobjects.ReportData;
import com.sp.app.sobjects.StatusInfo;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.ItemListener;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.ChoiceField;
import lib.com.sp.common.gui.components.items.CheckBox;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.components.items.NumberField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.utils.PhoneUtils;

/**
 * Status report form
 */
public final class ReportStatusForm extends ItemDialog implements ButtonListener, ItemListener {
	private ButtonEvent okButton = new ButtonEvent(BaseCanvas.texts.getText(3));
	private ChoiceField reportChoice = new ChoiceField(this);
	private CheckBox trackingToggle = new CheckBox(this);
	/**
	 * The initial 5 is replaced at once by setValue(1), and the bounds of 1 to 30 keep the later
	 * byteValue in sendSettings within a byte.
	 */
	private NumberField intervalField = new NumberField(this, (byte) 0, new Integer(5));
	private InputField nameField = new InputField(this);
	private ChoiceField typeChoice = new ChoiceField(this);
	private CheckBox customToggle = new CheckBox(this);
	private TextPanel descriptionItem = new TextPanel(BaseCanvas.texts.getText(124));

	/**
	 * The public constructor 
	 */
	public ReportStatusForm(FormContainer parent, String caption) {
		super(parent, caption, 5);
		
		softKeys = new ButtonBar();
		softKeys.addButton(okButton);
		softKeys.setListener(this);
		
		reportChoice.setLabel(BaseCanvas.texts.getText(116) + ":");
		trackingToggle.setLabel(BaseCanvas.texts.getText(117) + ":");
		intervalField.setLabel(BaseCanvas.texts.getText(119) + ":");
		intervalField.setSuffix(" " + BaseCanvas.texts.getText(170));
		intervalField.setValue(new Integer(1));
		intervalField.setMinimum(new Integer(1));
		intervalField.setMaximum(new Integer(30));
		// Fill the reports list
		for (int i = 0; i < MainMenu.groupStatusTexts.size(); i++) {
			// Both choice lists take their options from groupStatusTexts in the same order, so a
			// choice index is used directly as a status value.
			reportChoice.addOption((String)MainMenu.groupStatusTexts.elementAt(i));
		}
		reportChoice.setFocused(true);
		// rebuildItems keeps a positive index, so focus starts on reportChoice, the item after
		// descriptionItem.
		selectedIndex = 1;
		reportChoice.setListener(this);
		
		nameField.setLabel(BaseCanvas.texts.getText(98));
		typeChoice.setLabel(BaseCanvas.texts.getText(157));
		// The default name puts the current time string between "Report[" and "]", so a custom
		// report can be confirmed without typing a name.
		nameField.setText("Report[" + PhoneUtils.currentTimeString() + "]");
		// Fill the reports list
		for (int i = 0; i < MainMenu.groupStatusTexts.size(); i++) {
			typeChoice.addOption((String)MainMenu.groupStatusTexts.elementAt(i));
		}
		customToggle.setLabel(BaseCanvas.texts.getText(269));
		customToggle.setListener(this);
		
		rebuildItems();
		// The frame has just been sized and positioned by rebuildItems and starts hidden.
		frame.setVisible(false);
	}
	
	/**
	 * Show the selected status report form
	 */
	public final void show(StatusInfo report, FormContainer parent) {
		this.parent = parent;
		// report.getStatus() must be a valid index into ContactIcons.statusTexts and the choice
		// options, or these lookups fail.
		descriptionItem.setText(ContactIcons.statusTexts[report.getStatus()]);
		
		// Read the state of the application
		if (BaseCanvas.app.getSelf().getStatus().getGpsMode() > -1) trackingToggle.setChecked(true);
		else trackingToggle.setChecked(false);
		
		reportChoice.setSelectedIndex(report.getStatus());
		intervalField.setValue(new Integer(report.getInterval()));
	}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.components.buttons.ButtonListener#onButtonPressed(lib.com.sp.common.gui.components.buttons.ButtonEvent)
	 */
	public final void onButtonPressed(ButtonEvent be) {
		if (be == softKeys.getBackButton()) {
			// Back saves neutral settings (tracking -1, interval 1) instead of the form values; the
			// status is the report choice's, which show() indexes with.
			sendSettings(false);
			// With tracking off, an AddressForm for the same parent is shown instead of returning
			// to the parent.
			if (!MainMenu.isTracking()) 
				BaseCanvas.app.getDisplay().setCurrent(new AddressForm(parent, BaseCanvas.texts.getText(151)));
			else closeForm();
		}
		else {
			// Every button other than Back takes this confirm path; any exception in it is printed
			// and swallowed, leaving the current screen as it is.
			try {
				if (!customToggle.isChecked()) {
					// Event 10 is sent only while MainMenu reports a session, and the settings in
					// event 12 follow after the display has switched back to the parent.
					if (MainMenu.hasSession()) {
						// Send the status changed
						parent.onEvent(10, null);
					}
					release();
					closeForm();
					sendSettings(true);
				}
				else {
					// A name that is empty after trimming shows the text 46 error alert, keeps the
					// form and sends no settings.
					if (nameField.getText().trim().length() > 0) {
						// The report is stamped with the current time in milliseconds and takes
						// the index selected in typeChoice as its type.
						ReportData currentReport = new ReportData(nameField.getText().trim(), System.currentTimeMillis());
						currentReport.setType(typeChoice.getSelectedIndex());
						release();
						sendSettings(true);
						// Last, so the report screen that event 9 opens is the one left shown.
						parent.onEvent(9, currentReport);
						return;
					}
					BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.texts.getText(46)));
				}
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Send settings for them to be saved
	 */
	private void sendSettings(boolean useFormValues) {
		// A new StatusInfo is built on each call, and only its status, tracking and interval are
		// set here.
		StatusInfo infoObj = new StatusInfo();
		if (useFormValues) {
			infoObj.setStatus((byte)reportChoice.getSelectedIndex());
			infoObj.setTracking(trackingToggle.isChecked() ? (byte)0 : (byte)-1);
			infoObj.setInterval(intervalField.getValue().byteValue());
		}
		else {
			infoObj.setStatus((byte)reportChoice.getSelectedIndex());
			infoObj.setTracking((byte)-1);
			infoObj.setInterval((byte)1);
		}
		// finally send the object
		parent.onEvent(12, infoObj);
	}

	/**
	 * Returns the container last given to the constructor or to show(), which is where every event
	 * from this form goes.
	 */
	public final FormContainer getParentForm() {
		return parent;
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
	public final void onEvent(int eventType, Object obj) {}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.components.ItemListener#itemChanged(lib.com.sp.common.gui.components.Painter)
	 */
	public final void itemChanged(Painter item) {
		// A toggle change rebuilds the list, which adds or removes the name and type fields with
		// customToggle; any other item change refreshes the description from the current report
		// choice.
		if (customToggle == item || trackingToggle == item) rebuildItems();
		else descriptionItem.setText(ContactIcons.statusTexts[reportChoice.getSelectedIndex()]);
		repaint();
	}
	
	/**
	 * Rebuild the list of items, keeping the selection
	 */
	private void rebuildItems() {
		int oldIndex = selectedIndex;
		clear();
		addItem(descriptionItem);
		addItem(reportChoice);
		addItem(trackingToggle);
		addItem(intervalField);
		addItem(customToggle);
		// The list holds five items, or seven when customToggle is checked, putting nameField at
		// index 5 and typeChoice at index 6.
		if (customToggle.isChecked()) {
			addItem(nameField);
			addItem(typeChoice);
		}
		// A saved index above zero is kept, and zero or a negative value becomes 0; toggling
		// customToggle at index 4 keeps focus on it after the rebuild.
		if (oldIndex > 0) selectedIndex = oldIndex;
		else selectedIndex = 0;
		// The frame's count and position are reset from the rebuilt list, so they follow the new
		// item count.
		frame.setCount(items.size());
		frame.setPosition(selectedIndex);
	}
}
