/*
 * Shows one message as a text panel and offers the actions allowed for it. showMessage must run
 * first: it stores the message in the static currentMessage, builds the panel text from the
 * message items and picks the soft keys from the sender and role status. Button presses then open
 * the reply, bookmark, contact, map or confirm screens. Confirm answers come back through onEvent
 * and go on to the parent. The back button can step backward through MainMenu.pendingList, using
 * the static pendingIndex that is shared by all instances.
 */
package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ChoiceAlert;
import com.sp.app.forms.bookmarks.BookmarksForm;
import com.sp.app.forms.menu.FriendsForm;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Contact;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.MessageItem;

import java.util.Vector;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.BaseAlert;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.utils.PhoneUtils;

/**
 * Displays a single message and the actions available for it
 */
public final class MessageDetailForm extends BaseAlert
 implements
		ButtonListener {
			
	// Options buttons
	private ButtonEvent showOnMapButton = new ButtonEvent
		(BaseCanvas.strings.get(27));
	private ButtonEvent replyButton = new ButtonEvent
		(BaseCanvas.strings.get(244));
	private ButtonEvent deleteButton = new ButtonEvent
		(BaseCanvas.strings.get(10));
	private ButtonEvent blockButton = new ButtonEvent
		(BaseCanvas.strings.get(190));
	private ButtonEvent addContactButton = new ButtonEvent
		(BaseCanvas.strings.get(223));
	private ButtonEvent bookmarkButton = new ButtonEvent
		(BaseCanvas.strings.get(16));

	/**
	 * Static, so every instance shares one position. The constructor resets it to 0,
	 * setPendingIndex sets it, and the back button decrements it before reading the list.
	 */
	static int pendingIndex = 0;
	/**
	 * Event id passed to gisForm with the location point when show on map is pressed. It stays -1
	 * until showMessage sets it; back navigation through pending messages uses 36.
	 */
	int mapEvent = -1;

	/**
	 * showMessage
	 * @param message
	 */
	public final void showMessage(FormContainer parent, Message message, int mapEvent) {
		this.parent = parent;
		this.mapEvent = mapEvent;
		
		// Set when any item is of type 8 or 9. It then decides which soft keys the message gets.
		boolean messageFromRole = false;
		
		currentMessage = message;

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < currentMessage.getItems().size(); i++) {
			MessageItem item = (MessageItem) currentMessage.getItems().elementAt(i);

			if (AppSettings.debugEnabled) {
				AppSettings.alertForm.log("getType()->" + item.getType());
			}
			// Types 0, 1, 2, 8 and 9 add text; any other type adds nothing to the panel.
			switch (item.getType()) {
				case 0: {
					buffer.append(item.getText());
					buffer.append("\n");
					break;
				}

				case 1: {
					// The text comes from the message's location, not from the item. It is shown
					// only when the source is non-null, non-empty and does not start with "NaN".
					if (currentMessage.getLocation().getSource() != null
							&& !currentMessage.getLocation().getSource().startsWith ("NaN")
							&& currentMessage.getLocation().getSource().length() > 0) {
							
						buffer.append(currentMessage.getLocation().getSource());
						buffer.append("\n");
					}
					break;
				}

				case 2: {
					buffer.append("Post Reference:");
					buffer.append("\n");
					buffer.append(item.getReference());
					buffer.append("\n");
					break;
				}

				// Types 8 and 9 write the same sentence around the sender name and differ only in
				// the closing string, 262 or 263.
				case 8: {
					buffer.append(BaseCanvas.strings.get(261));
					buffer.append(" ");
					buffer.append(currentMessage.getSenderName());
					buffer.append(" ");
					buffer.append(BaseCanvas.strings.get(262));
					messageFromRole = true;
					break;
				}

				case 9: {
					buffer.append(BaseCanvas.strings.get(261));
					buffer.append(" ");
					buffer.append(currentMessage.getSenderName());
					buffer.append(" ");
					buffer.append(BaseCanvas.strings.get(263));
					messageFromRole = true;
					break;
				}
			}
		}

		// The time is always appended after a blank line, so a single text item "Hi" gives "Hi",
		// an empty line, then the formatted time.
		buffer.append("\n");
		buffer.append(PhoneUtils.formatTime(currentMessage.getTimestamp()));

		content = new TextPanel(buffer.toString());
		content.setFont(BaseCanvas.theme.getFont());
		content.setWidth(BaseCanvas.getContentWidth());
		content.setPaddingX(BaseCanvas.theme.getPaddingX() + 5);
		content.setPaddingY(BaseCanvas.theme.getPaddingY() + 5);
		// BaseAlert paints its panel without laying it out, so the panel is put below the title bar.
		content.setY(BaseCanvas.theme.getTitleBarHeight());
		frame.setCount(content.getHeight());
		addItem(content);

		// Rebuild the soft key buttons
		softKeys.clear();
		
		// If the message includes a location, show show on map
		if (currentMessage.getLocation() != null) {
			// The map handler calls getLocation().toPoint() without a null check, and it relies on
			// this button being added only when a location exists.
			softKeys.addButton(showOnMapButton);
		}		
		
		// Delete is always added last; for your own non-role message, bookmark is the only other
		// choice.
		if (BaseCanvas.app.getSelf().getId() != currentMessage.getSenderId()
				&& !messageFromRole) {
			softKeys.addButton(replyButton);
			softKeys.addButton(addContactButton);
			softKeys.addButton(blockButton);
			
		} else if (messageFromRole
				&& currentMessage.getStatus() == Message.STATUS_REPLY_ONLY) {
			softKeys.addButton(replyButton);
			
		} else if (messageFromRole
				&& currentMessage.getStatus() == Message.STATUS_CONTACT_ALLOWED) {
			softKeys.addButton(addContactButton);
			softKeys.addButton(replyButton);
			
		} else {
			softKeys.addButton(bookmarkButton);
		}
		
		// For a reply-only role message with a location, the keys are map, reply, delete.
		softKeys.addButton(deleteButton);
	}

	/**
	 * Constructor.
	 */
	public MessageDetailForm() {
		super(BaseCanvas.strings.get(32));
		// Creating any instance restarts the pending walk for every instance, because the field is
		// static.
		pendingIndex = 0;
		softKeys = new ButtonBar(true);
		softKeys.setListener(this);
	}

	/**
	 * onEvent
	 * @param eventId
	 * @param data
	 */
	public final void onEvent(int eventId, Object data) {
		// The inbox list turns a yes to block (37) or delete (34) into the sender or the message;
		// MainMenu takes those directly, so for a message it opened the answer is turned here.
		if (parent instanceof MainMenu && (eventId == 37 || eventId == 34)) {
			goBack();
			if (!((Boolean) data).booleanValue()) {
				return;
			}
			// A yes to block sends the sender as a friend Contact; a yes to delete sends the
			// message itself.
			data = eventId == 37 ? (Object) MainMenu.findFriend(currentMessage.getSenderId()) : currentMessage;
			if (data == null) {
				// A sender who is not a friend goes over as a Contact carrying the sender id.
				Contact c = new Contact();
				c.setUserId(currentMessage.getSenderId());
				data = c;
			}
		}
		// Every other event, and any event when the parent is not MainMenu, passes on unchanged.
		parent.onEvent(eventId, data);
	}

	public final void showNotify() {
		super.showNotify();
		BaseCanvas.indicator.setVisible(false);
	}

	/**
	 * Static, so the last showMessage call on any instance decides which message every instance
	 * acts on.
	 */
	private static Message currentMessage;

	public final void onButtonPressed(ButtonEvent button) {
		if (button == bookmarkButton) {
			MainMenu.currentForm = this;
			// The bookmark gets a new Message built from the current one. The group picker is
			// opened with id 27 and returns to this form.
			BookmarksForm.currentBookmark = new Message(currentMessage);
			MainMenu.groupSelectForm
				.setItems(MainMenu.friends);
			MainMenu.groupSelectForm.open
				((byte) 27, this);
			BaseCanvas.app.getDisplay()
				.setCurrent(MainMenu.groupSelectForm);
			MainMenu.groupSelectForm.refresh();
			softKeys.closeMenu();

			return;
		} else if (button == replyButton) {
			if (currentMessage != null) {
				Contact c = MainMenu.findFriend (currentMessage.getSenderId());
				String nick = null;
				String address = null;

				if (c != null) {
					nick = c.getNickname();
					address = "u" + c.getId();
				} else {
					nick = currentMessage.getSenderName();
					address = "u" + currentMessage.getSenderId();
				}

				if (address.length() < 1) {
					BaseCanvas.app.getDisplay().setCurrent
						(new MessageAlert
							(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.get(245)));
				} else {
					String[] replyData = new String[3];
					replyData[0] = address;
					replyData[1] = nick;
					// The third element makes openReply fill the subject, so a title "Hi" gives
					// the subject "Re:Hi".
					replyData[2] = "Re:" + currentMessage.getTitle();

					// The parent is set before opening so that leaving the compose form returns to
					// this detail view.
					MainMenu.composeForm.setParentForm(this);
					MainMenu.composeForm.openReply(replyData);
					BaseCanvas.app.getDisplay().setCurrent(MainMenu.composeForm);
				}
			} else {

				BaseCanvas.app.getDisplay().setCurrent
					(new MessageAlert
						(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.get(136)));
			}
			softKeys.closeMenu();
			return;
		} else if (button == addContactButton) {
			// Try to find them in the friends list first
			Contact c = MainMenu.findFriend (currentMessage.getSenderId());
			// Only a sender who is not yet a friend goes to the parent as event 65; a known friend
			// gets an error alert with their name and string 94.
			if (c == null) {
				c = new Contact();
				c.setId(currentMessage.getSenderId());
				c.setNickname(currentMessage.getSenderName());
				MainMenu.currentForm = this;
				parent.onEvent(65, c);
			} else {
				BaseCanvas.app.getDisplay().setCurrent
					(new MessageAlert
						(this, MessageAlert.TYPE_ERROR, c.getName() + " " + BaseCanvas.strings.get(94)));
			}
			softKeys.closeMenu();
			return;
		} else if (button == blockButton) {
			if (currentMessage != null) {
				Contact c = MainMenu.findFriend (currentMessage.getSenderId());
				String message = BaseCanvas.strings.get(189) + " "
						+ BaseCanvas.strings.get(190) + " "
						+ BaseCanvas.strings.get(207);
				if (c != null) {
					message = BaseCanvas.strings.get(189) + " "
						+ BaseCanvas.strings.get(190) + ": "
						+ c.getNickname();
				}
				
				// The answer to this alert (37 here, 34 for a delete) comes back through onEvent
				// and goes to the parent.
				BaseCanvas.app.getDisplay().setCurrent(new ChoiceAlert
					(this, BaseCanvas.strings.get(198), message,
						BaseCanvas.app.loadImage("al_quest.png"), 37));
			} else {
				BaseCanvas.app.getDisplay().setCurrent
					(new MessageAlert
						(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.get(136)));
			}
			softKeys.closeMenu();
			return;
		} else if (button == deleteButton) {
			if (currentMessage != null) {
				Contact c = MainMenu.findFriend (currentMessage.getSenderId());
				String message = BaseCanvas.strings.get(189) + " "
						+ BaseCanvas.strings.get(208);
				if (c != null) {
					message = BaseCanvas.strings.get(189) + " "
						+ BaseCanvas.strings.get(209) + ": "
						+ c.getNickname();
				}
				
				BaseCanvas.app.getDisplay().setCurrent(new ChoiceAlert
					(this, BaseCanvas.strings.get(199), message, 
						BaseCanvas.app.loadImage("al_quest.png"), 34));
			} else {
				BaseCanvas.app.getDisplay().setCurrent
					(new MessageAlert
						(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.get(136)));
			}
			softKeys.closeMenu();
			return;
			
		} else if (button == showOnMapButton) {
			GeoPoint loc = currentMessage.getLocation().toPoint();
			MainMenu.gisForm.setParentForm (this);
			BaseCanvas.app.getDisplay().setCurrent(MainMenu.gisForm);
			// The map form is made current before it gets the event and point, so it handles the
			// point while shown.
			MainMenu.gisForm.onEvent (mapEvent, loc);
			softKeys.closeMenu();
			return;
			
		} else if (softKeys.getToggleButton() == button) {
			// The toggle button flips the options menu open or closed.
			if (softKeys.isMenuOpen()) {
				softKeys.closeMenu();
			} else {
				softKeys.setMenuOpen(true);
			}
			
		} else if (softKeys.getBackButton() == button) {
			// Acts only when the back label is string 20, stepping back through the pending list:
			// from pendingIndex 2 it shows element 1, then 0, and at -1 calls goBack.
			if (button.getLabel().equals(BaseCanvas.strings.get(20))) {
			
				Vector pendingList = MainMenu.pendingList;

				pendingIndex --;

				if (pendingIndex >= 0) {
					Message message = (Message) pendingList.elementAt(pendingIndex);
					// Event 35 is neither block nor delete, so it passes straight to the parent
					// before the earlier message is shown with map event 36.
					onEvent(35, message);
					// The message is shown on FriendsForm.messageDetailForm, whose parent becomes
					// this parent's displayable. It shares pendingIndex and currentMessage with
					// this form through the static fields.
					FriendsForm.messageDetailForm.showMessage
						((FormContainer) parent.getDisplayable(), message,
							36);

					BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageDetailForm);
					BaseCanvas.indicator.setVisible(false);
				} else {
					goBack();
				}
			}
		}
	}

	/**
	 * setPendingIndex
	 * @param position
	 */
	public static void setPendingIndex(int position) {
		// The back button decrements before reading, so setting 3 makes the first back show
		// element 2, then 1 and 0, and a fourth back calls goBack.
		pendingIndex = position;
	}
}
