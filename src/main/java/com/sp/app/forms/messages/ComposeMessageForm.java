package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.MessageItem;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.ItemListener;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.ChoiceField;
import lib.com.sp.common.gui.components.items.CheckBox;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.location.GeoFix;

/**
 * ComposeMessageForm implements the message compose view
 *
 */
public final class ComposeMessageForm extends ItemDialog
		implements ButtonListener, ItemListener {

	// Command buttons
	private ButtonEvent sendButton = new ButtonEvent(BaseCanvas.strings.get(3));

	// GUI elements
	private TextPanel attachmentsLabel = new TextPanel(BaseCanvas.strings.get(195) + ":");
	private InputField subjectField = new InputField(this);
	private InputField locationField = new InputField(this);
	private InputField latitudeField = new InputField(this, (byte) 2);
	private InputField longitudeField = new InputField(this, (byte) 2);
	private ChoiceField visibilityChoice = new ChoiceField(this);
	private CheckBox locationToggle = new CheckBox(this);
	private InputField textField = new InputField(this);
	private CheckBox attachmentToggle = new CheckBox(this);
	private InputField pickContactItem = new InputField(this, (byte) 4);
	private byte[] attachmentData = null;
	private GeoFix location = null;
	private String recipientIds = null;
	private TextPanel addressField = new TextPanel ("");
	private TextPanel bodyField = new TextPanel ("");
	private TextPanel attachmentInfoField = new TextPanel ("");
	boolean isNewMessage = false;

	/**
	 * ComposeMessageForm Constructor
	 */
	public ComposeMessageForm(FormContainer parent, String name) {
		// The dialog itself is built by the superclass; the soft-key bar set up here offers Send,
		// and its back button is handled in onButtonPressed.
		super(parent, name, 5);
		
		softKeys = new ButtonBar();
		softKeys.addButton(sendButton);
		softKeys.setListener(this);

		textField.setLabel(BaseCanvas.strings.get(197) + ":");
		pickContactItem.setLabel(BaseCanvas.strings.get(191) + ":");
		visibilityChoice.setLabel(BaseCanvas.strings.get(116) + ":");
		locationToggle.setLabel(BaseCanvas.strings.get(193));
		attachmentToggle.setLabel(BaseCanvas.strings.get(196));
		subjectField.setLabel(BaseCanvas.strings.get(161) + ":");
		locationField.setLabel(BaseCanvas.strings.get(162) + ":");
		latitudeField.setLabel(BaseCanvas.strings.get(163) + ":");
		longitudeField.setLabel(BaseCanvas.strings.get(164) + ":");
		for (int i = 0; i < MainMenu.groupStatusTexts.size(); i++) {
			visibilityChoice.addOption((String)MainMenu.groupStatusTexts.elementAt(i));
		}
		// rebuildItems saves and restores selectedIndex, so setting it before the rebuild decides which
		// row is selected afterwards.
		selectedIndex = 0;
		
		attachmentToggle.setItemListener (this);
		visibilityChoice.setItemListener (this);
		locationToggle.setItemListener (this);
		pickContactItem.setItemListener (this);
		
		bodyField.setSelectable(false);
		
		// With isNewMessage set, rebuildItems lists the contact picker as the first row.
		isNewMessage = true;
		rebuildItems();
	}

	/**
	 * Called each time this form is shown
	 */
	public final void showNotify() {
		super.showNotify();
		
		// Each time the form is shown, a non-empty text value is copied into the body, and the
		// list is rebuilt because rebuildItems lists the body only when it has non-blank text.
		if (textField.getValue().length() > 0) {
			bodyField.setText (textField.getValue());
			rebuildItems();
		}
	}

	/**
	 * Reset the form.  All inputs are cleared
	 */
	public final void reset() {
		// Resets the form for a new message: every input is cleared and the contact picker is
		// shown and focused.
		frame.setPosition(0);
		attachmentData = null;
		location = null;
		recipientIds = null;

		selectedIndex = 0;
		subjectField.setValue("");
		textField.setValue("");
		locationField.setValue("");
		latitudeField.setValue("");
		longitudeField.setValue("");
		attachmentInfoField.setText("");
		bodyField.setText ("");
		attachmentToggle.setChecked(false);
		locationToggle.setChecked(false);
		textField.setFocused(false);
		locationField.setFocused(false);
		latitudeField.setFocused(false);
		longitudeField.setFocused(false);

		pickContactItem.setFocused(true);
		attachmentToggle.setFocused(false);
		locationToggle.setFocused(false);
		isNewMessage = true;
		rebuildItems();
		
		// The picker prompt is set after the rebuild and is not cleared again until the next
		// reset.
		pickContactItem.setValue(BaseCanvas.strings.get(282));
	}

	/**
	 * Open a new reply dialog
	 * @param address recipient id, recipient name and optionally the subject
	 */
	public final void openReply(String[] address) {
		// Prepares a reply: the same reset as reset(), except the picker is hidden and the
		// recipient comes from the caller.
		frame.setPosition(0);
		attachmentData = null;
		location = null;
		recipientIds = null;

		selectedIndex = 0;
		subjectField.setValue("");
		textField.setValue("");
		locationField.setValue("");
		latitudeField.setValue("");
		longitudeField.setValue("");
		attachmentInfoField.setText("");
		pickContactItem.setValue("");
		bodyField.setText ("");
		attachmentToggle.setChecked(false);
		locationToggle.setChecked(false);
		textField.setFocused(false);
		locationField.setFocused(false);
		latitudeField.setFocused(false);
		longitudeField.setFocused(false);
		attachmentInfoField.setFocused(false);
		
		pickContactItem.setFocused(true);
		attachmentToggle.setFocused(false);
		locationToggle.setFocused(false);
		// address needs at least two elements: 0 is the recipient id, 1 is the display name; the
		// subject is taken only when the length is exactly 3.
		recipientIds = address[0];
		addressField.setText (address[1]);
		if (address.length == 3) {
			subjectField.setValue(address[2]);
		}
		
		isNewMessage = false;
		rebuildItems();
		// Index 1 is the subject only while address[1] is non-blank; with a blank name the address
		// row is not listed and index 1 is the text field.
		selectedIndex = 1;
		subjectField.setFocused (true);
	}

	/**
	 * Rebuild the list of visible items
	 */
	 private void rebuildItems() {
	 	// Selection is restored by position, not by item, so rows added or removed above it shift
	 	// which item ends up selected.
	 	int savedIndex = selectedIndex;
		clear();
		if (isNewMessage) addItem(pickContactItem);
		if (addressField.getText().trim().length() > 0) {
			addItem(addressField);
		}
		addItem(subjectField);
		addItem(textField);	
		if (bodyField.getText().trim().length() > 0) {
			addItem(bodyField);
		}

		addItem(attachmentsLabel);
		addItem(locationToggle);
		if (locationToggle.isChecked()) {
			addItem(locationField);
			addItem(latitudeField);
			addItem(longitudeField);
		}
		
		addItem(attachmentToggle);
		// The attachment info row appears only once an image has been returned and the toggle is
		// still checked.
		if (attachmentToggle.isChecked() && attachmentInfoField.getText().length() > 0) {
			addItem(attachmentInfoField);
		}
		
		selectedIndex = savedIndex;
		repaint();
	}
	
	/**
	 * Copy the first 11 characters of some text into the subject, if it is blank
	 * @param text
	 */
	private void autoSubject (String text) {
		// The subject is replaced only while it is blank or still holds a "No subject" or "NaN"
		// placeholder, so the first real text wins.
		if (subjectField.getValue().trim().length() == 0
			|| subjectField.getValue().startsWith ("No subject")
			|| subjectField.getValue().startsWith ("NaN")) {
				
			// A 20-character text becomes its first 11 characters plus "...", 14 in all; a text of
			// exactly 12 characters is kept whole, and empty text changes nothing.
			if (text.length() > 12) {
				subjectField.setValue(text.substring(0, 11) + "...");
			} else if (text.length() > 0) {
				subjectField.setValue(text);
			}
		}
	}
	
	/**
	 * Command buttons pressed
	 * @param evt
	 */
	public final void onButtonPressed(ButtonEvent evt) {
		if (evt == softKeys.getBackButton()) {
			goBack();
			return;
		}

		try {
			// The text typed in the form is the body, also when it was emptied after showNotify's copy.
			bodyField.setText(textField.getValue());
			// The recipient is checked before the body; both checks stop the send without changing
			// any input.
			if (addressField.getText().trim().length() < 1) {
				BaseCanvas.app.getDisplay().setCurrent
					(new MessageAlert
						(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.get(248)));
				return;
			}
			
			if (bodyField.getText().trim().length() < 1) {
				BaseCanvas.app.getDisplay().setCurrent
					(new MessageAlert
						(this, MessageAlert.TYPE_ERROR, "Please write some text in this message."));
				return;
			}
			

			Message message = new Message();

			// autoSubject
			autoSubject("No subject");
			message.setTimestamp(System.currentTimeMillis());
			// The choice index is cast to a byte, so indices above 127 would wrap to negative
			// values.
			message.setGroup((byte) visibilityChoice.getSelectedIndex());
			
			// Add text content
			if (bodyField.getText().trim().length() > 0) {
				MessageItem item = MessageItem.create((byte) 0, false, false);

				item.setText(bodyField.getText().trim());
				message.addItem(item);

				autoSubject(bodyField.getText().trim());
			}

			// Add location
			if (locationToggle.isChecked() && location != null) {
				MessageItem item = MessageItem.create((byte) 1, true, true);
				// fix refers to the same object as location, so setSource also changes the stored
				// location.
				GeoFix fix = location;

				// A typed label replaces the fix's source only when it is longer than 2 characters
				// after trimming.
				if (locationField.getValue().trim().length() > 2) {
					fix.setSource(locationField.getValue().trim());
					autoSubject(locationField.getValue());
				}
				
				item.setLocation(fix);
				message.addItem(item);
			}

			// Add attachment
			if (attachmentToggle.isChecked()) {
				// attachmentData holds whatever the last image request returned; a null result
				// unchecks the toggle in onEvent.
				MessageItem item = MessageItem.create((byte) 4, true, true);

				item.setFormat((byte) 0);
				item.setName("NaN");
				item.setData(attachmentData);
				
				message.addItem(item);
			}

			message.setRecipients(recipientIds);

			if (AppSettings.debugEnabled) {
				AppSettings.alertForm.log("sendMessage(1)->" + subjectField.getValue());
			}
			message.setTitle(subjectField.getValue().trim());

			// Event 41 hands the finished message to the parent; goBack then clears the address
			// and body.
			parent.onEvent(41, message);
			release();
			goBack();
			
		} catch (Exception ex) {
			// Any failure is only printed; the dialog stays open with its inputs intact.
			ex.printStackTrace();
		}
	}

	/**
	 * Parent form setter
	 * @param parent
	 */
	public final void setParentForm(FormContainer parent) {
		this.parent = parent;
	}

	/**
	 * Go back
	 */
	private void goBack() {
		// Only the address and body are cleared here; the other fields are reset by reset() or
		// openReply.
		addressField.setText ("");
		bodyField.setText ("");
		release();
		BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
		parent.refresh();
	}

	/**
	 * Data returned from other forms
	 * @param eventId
	 * @param data
	 */
	public final void onEvent(int eventId, Object data) {
		// 0 is the image-request result, 42 a picked contact, 44 a location copied from a message;
		// any other id goes to the parent.
		if (eventId == 0) {
			// Attachment returned
			
			if (data != null) {
				attachmentData = (byte []) data;
				attachmentInfoField.setText(MainMenu.fileBrowser.getSelectedName());
			} else {
				attachmentToggle.setChecked(false);
			}
			
			rebuildItems();
			
		} else if (eventId == 42) {
			// Address selected
			
			String values[] = (String []) data;
			recipientIds = values[0];
			addressField.setText (values[1]);
			rebuildItems();
			
		} else if (eventId == 43) {
			// Nothing to do
			
		} else if (eventId == 44) {
			// Location copied to message
			
			location = ((Message)data).getLocation();
			// A source starting with "NaN" counts as unnamed, so the label field keeps its value.
			if (!location.getSource().startsWith ("NaN")) {
				locationField.setValue(location.getSource());
			}
			latitudeField.setValue(location.getLatitude() + "");
			longitudeField.setValue(location.getLongitude() + "");

		} else {		
			parent.onEvent(eventId, data);
		}
		
		// The display always returns to this form, including after events forwarded to the parent.
		BaseCanvas.app.getDisplay().setCurrent(this);
	}
	
	/**
	 * An item was changed or selected
	 * @param origin
	 */
	public final void itemChanged(Painter origin) {
		// Unchecking the location toggle keeps the values, but rebuildItems hides the fields and the
		// send skips the location.
		if (origin == locationToggle) {
			// A location copied by event 44 is kept; otherwise the device's is taken.
			if (locationToggle.isChecked() && location == null) {
				location = BaseCanvas.app.getLocation();
				if (!location.getSource().startsWith ("NaN")) {
					locationField.setValue(location.getSource());
				}
				latitudeField.setValue(location.getLatitude() + "");
				longitudeField.setValue(location.getLongitude() + "");
			}
		} else if (origin == attachmentToggle) {
			if (attachmentToggle.isChecked()) {
				// The image arrives later through onEvent with id 0.
				MainMenu.fileBrowser.open(this);
			}
		} else if (origin == pickContactItem) {
			MainMenu.groupSelectForm.setItems (MainMenu.friends);
			// The selection returns through onEvent with id 42, which fills recipientIds and the
			// address row.
			MainMenu.groupSelectForm.open ((byte) 42, this);
			BaseCanvas.app.getDisplay().setCurrent(MainMenu.groupSelectForm);
			MainMenu.groupSelectForm.refresh();
		}
		
		// Every change rebuilds the list so rows tied to the toggles appear or disappear.
		rebuildItems();
	}
}
