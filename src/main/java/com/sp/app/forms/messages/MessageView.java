/*
 * Displays one message as a full-screen canvas: an image decoded from the message's bytes, its
 * title, and a button bar whose entries depend on the message. showMessage must run first, since
 * onEvent, returnToParent and the map action rely on the parent and index it sets. Keys and taps
 * either drive the bar or pan the image. Bar buttons reach onButtonPressed, which opens replies,
 * bookmarks, contact editing, the map, copy text or yes/no questions, mostly through shared forms
 * on MainMenu.
 */
package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ChoiceAlert;
import com.sp.app.forms.bookmarks.BookmarksForm;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Contact;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.MessageItem;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;

public final class MessageView extends BaseCanvas implements ButtonListener, FormContainer {
	
	 // Declarations for buttons
    private ButtonEvent mapButton = new ButtonEvent(lang.getText(27));
    private ButtonEvent copyButton = new ButtonEvent(lang.getText(26));
    private ButtonEvent replyButton = new ButtonEvent(lang.getText(244));
    private ButtonEvent deleteButton = new ButtonEvent(lang.getText(10));
    private ButtonEvent blockButton = new ButtonEvent(lang.getText(190));
    private ButtonEvent addContactButton = new ButtonEvent(lang.getText(223));
    private ButtonEvent bookmarkButton = new ButtonEvent(lang.getText(16));

    /**
     * Top-left corner of the image on screen; loadImage centres it and the key and pointer
     * handlers pan it.
     */
    int imageX = 0;
    int imageY = 0;
    private Image image = null;
    
    private ButtonBar menuBar = null;

    /**
     * Static, so the shown message is shared by every MessageView; showMessage stores a new
     * Message built from the caller's.
     */
    private static Message message;
	

    public final void showMessage(FormContainer parent, Message msg, int mapEvent) { 
		parentForm = parent;
		message = new Message(msg);
		this.mapEvent = mapEvent;
		
    	// The bar is refilled per message: copy always, map only with a location, reply,
    	// add-contact and block for other senders, bookmark for the user's own messages, and
    	// delete last.
    	menuBar.clear();
    	
		menuBar.addButton(copyButton);
		
		 if (msg.getLocation() != null) {
		 	menuBar.addButton(mapButton);
		 }
		
		if (app.getSelf().getUserId() != message.getSenderId()) {
			menuBar.addButton(replyButton);
			menuBar.addButton(addContactButton);
			menuBar.addButton(blockButton);
		} else {
			menuBar.addButton(bookmarkButton);
		}
		
		menuBar.addButton(deleteButton);

		loadImage();
    }
    
    /*
     * Constructor
     */
    public MessageView() {
    	
        menuBar = new ButtonBar();
	    
	    menuBar.setBarVisible(true);
    	menuBar.setListener(this);
	    
    }
    
    private void loadImage() {
    	try { 
			image = null;
			byte data[] = message.getImageData();
    		
			if (data != null) {
				image = Image.createImage(data, 0, data.length);
				// Centres the image: on a 240-pixel-wide screen a 100-pixel image gets x = 120 -
				// 50 = 70; an image wider than the screen gets a negative x.
				imageX = screenWidth/2 - image.getWidth()/2;
				imageY = screenHeight/2 - image.getHeight()/2;
			}
			
		} catch (Exception e) {
			// Undecodable data leaves no image instead of failing the display; the error is only
			// logged when debugging is on.
			if (AppSettings.debugEnabled) {
				AppSettings.alertForm
						.log("GuideViewer(e)->" + e.getMessage());
			}
			image = null;
			
		}
    }
    
    public final void paint(Graphics graphics) {
    	
       	graphics.setColor(0xE6E6E6);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		if (image != null) {
			graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
		}
		
		if (message != null) {
			// The title is drawn one pixel right and down in the background grey, then in black on
			// top at y 20.
			graphics.setColor(0xE6E6E6);
			graphics.drawString(message.getTitle(), screenWidth/2 + 1, 21, Graphics.TOP | Graphics.HCENTER);	
		
			graphics.setColor(0x000000);
			graphics.drawString(message.getTitle(), screenWidth/2, 20, Graphics.TOP | Graphics.HCENTER);
		}
		
		if (menuBar != null) {
	    	menuBar.paint(graphics);
	    }
	    
    	refresh();
		
		progress.paint(graphics);
    	
    }
	
	
    public final void keyPressed(int keyCode) {
	    int command = translateKey(keyCode);
	    
		if (!progress.isVisible()) {
			// Codes -23 and -21 both press the bar's left button and -22 its main button;
			// keyReleased releases the same pairs.
			if (command == -23) {
				menuBar.press();
			}
			
			if (command == -22) {
				menuBar.pressMain();
				
			} else if (command == -21) {
				menuBar.press();
			}
			
			// With the bar open, -1 and -6 move the selection; otherwise they and -2 and -5 pan
			// the image 5 pixels per press.
			if (menuBar.isExpanded()) {
				if (command == -1) {
					menuBar.selectNext();
					
				} else if (command == -6) {
					menuBar.selectPrevious();
				}
			} else {
				// Scroll the image
				if (command == -1) {
					imageY -= 5;
				} else if (command == -6) {
					imageY += 5;
				} else if (command == -2) {
					imageX -= 5;
				} else if (command == -5) {
					imageX += 5;
				}
			}
		}
		
		repaint();
    }
    
    protected final void keyRepeated(int keyCode) {
    	// Held keys always pan, even while the bar is open or progress is shown.
    	int command = translateKey(keyCode);
		if (command == -1) {
			imageY -= 5;
		} else if (command == -6) {
			imageY += 5;
		} else if (command == -2) {
			imageX -= 5;
		} else if (command == -5) {
			imageX += 5;
		}

		repaint();
	}

    protected final void keyReleased(int keyCode) {
    	int command = translateKey(keyCode);
	    
		if (!progress.isVisible()) {
			if (command == -23) {
				menuBar.release();
			}
			
			if (command == -22) {
				menuBar.releaseMain();

			} else if (command == -21) {
				menuBar.release();
			}
			repaint();
		}
	}
    
	public final void refresh() {		
			repaint();
	}

	public final AppSettings getApp() {
		return null;
	}

	public final Displayable getDisplayable() {
		return this;
	}


    private void returnToParent() {
    	
    	// Drops the decoded image before leaving so the collection requested next can reclaim it.
    	image = null;
		app.getDisplay().setCurrent(parentForm.getDisplayable());
		  //Force Garbage Collection
         Runtime.getRuntime().gc();
    }

    public final void onEvent(int eventID, Object param) {
		// This view handles no events itself; every one goes to the form set by showMessage.
		parentForm.onEvent(eventID, param);
	}
    
    public final void onButtonPressed(ButtonEvent button) {
    	if (button == bookmarkButton) {
    		
    		// The bookmark takes a new Message built from the shown one, and the friends list is
    		// loaded into the group picker configured with 27 and this view.
    		MainMenu.currentForm = this;
    		BookmarksForm.currentBookmark = new Message(message);
    		MainMenu.groupSelectForm.setItems(MainMenu.friends);
			MainMenu.groupSelectForm.open(
					(byte) 27,
					this); 
			app.getDisplay().setCurrent(MainMenu.groupSelectForm);
			MainMenu.groupSelectForm.refresh();

    	} else if (button == replyButton) {
    		if (message != null) {
    			String recipientName = null;
    			String recipientId = null;
    			// A known friend supplies name and id; otherwise the sender's own name and id are
    			// used. Either id gets a u prefix, so id 42 gives u42.
    			Contact contact = MainMenu.findFriend(message.getSenderId());
    			if (contact != null) {
    				recipientName = contact.getName();
    				recipientId = new StringBuffer()
							.append("u").append(contact.getUserId()).toString();
    			} else {
    				recipientName = message.getSenderName();
    				recipientId = new StringBuffer()
					.append("u").append(message.getSenderId()).toString();
    			}
    			if (recipientId.length() < 1) {
    				app.getDisplay().setCurrent(new MessageAlert(
    						this, MessageAlert.TYPE_ERROR,
							lang.getText(245)));
    			} else {
	    			// Reply parameters are recipient id, recipient name, and the title prefixed
	    			// with Re:.
	    			String params[] = new String[] {recipientId, recipientName,"Re:" + message.getTitle()};
	    			MainMenu.composeForm.setParentForm(this);
	    			MainMenu.composeForm.openReply(params);
	    			app.getDisplay().setCurrent(MainMenu.composeForm);
    			}
    		} else {
    			app.getDisplay().setCurrent(new MessageAlert(
						this, MessageAlert.TYPE_ERROR,
						lang.getText(136)));
    		}
    		menuBar.reset();
    		return;

    		
    	} else if (button == addContactButton) {

    			Contact existing;
    			// Only a sender not yet among the friends is passed to the parent as a new Contact
    			// with event 65.
    			if ((existing = MainMenu.findFriend(message.getSenderId())) == null) {
    				Contact contactToEdit = new Contact();
    				contactToEdit.setUserId(message.getSenderId());
    				contactToEdit.setName(message.getSenderName());
    				
    				MainMenu.currentForm = this;
    				parentForm.onEvent(65, contactToEdit);
    			} else {
    				//Contact already exists
    				app.getDisplay().setCurrent(
    						new MessageAlert(this, MessageAlert.TYPE_ERROR,
    										existing.getDisplayName() + " " + lang.getText(94)));
    			}
    			menuBar.reset();
    			return;
    	} else if (button == blockButton) {
    		if (message != null) {
    			Contact contact = MainMenu.findFriend(message.getSenderId());
    			// Without a matching friend the generic question is asked; with one, the friend's
    			// name is appended instead.
    			String question = lang.getText(189) + " " + lang.getText(190) + " " + lang.getText(207);
    			if (contact != null) {
    				question = lang.getText(189) + " " + lang.getText(190) + ": " + contact.getName();
    			}
    			
    			app.getDisplay().setCurrent(new ChoiceAlert(
						this, lang.getText(198), question, app.loadImage(
								"al_quest.png"), 37));
    		} else {
    			app.getDisplay().setCurrent(new MessageAlert(
						this, MessageAlert.TYPE_ERROR,
    							lang.getText(136)));
    		}
    		menuBar.reset();
    		return;
    	} else if (button == deleteButton) {
    		if (message != null) {
    			Contact contact = MainMenu.findFriend(message.getSenderId());
    			String question = lang.getText(189) + " " + lang.getText(208);
    			if (contact != null) {
    				question = lang.getText(189) + " " + lang.getText(209) + ": " + contact.getName();
    			}
    			
    			// Like block, which uses id 37, delete asks through a ChoiceAlert with id 34 and
    			// this view as parent.
    			app.getDisplay().setCurrent(new ChoiceAlert(
						this, lang.getText(199), question, app.loadImage(
								"al_quest.png"), 34));
    		}  else {
    			app.getDisplay().setCurrent(new MessageAlert(
						this, MessageAlert.TYPE_ERROR,
    							lang.getText(136)));
    		}
    		menuBar.reset();
    		return;
    	} else if (button == mapButton) {
			// The map button only exists when the message has a location, so getLocation is
			// non-null here; mapEvent from showMessage goes along with the point.
			GeoPoint p =  message.getLocation().getPoint();
			
			MainMenu.gisForm.setParentForm(this);
			
			app.getDisplay().setCurrent(MainMenu.gisForm);
			MainMenu.gisForm.onEvent(mapEvent, p);
			
    	} else if (button == copyButton) {
			StringBuffer buf = new StringBuffer();

			if (message.getTitle() != null && !message.getTitle().startsWith("NaN")) {
				buf.append(message.getTitle());
				buf.append("\n");
			}
			MessageItem mi;
			for (int i = 0; i < message.getItems().size(); i++) {
				switch ((mi = (MessageItem) message.getItems().elementAt(i)).getType()) {
				case 0: // text
					buf.append(mi.getText());
					buf.append("\n");
					break;
				case 1: // location
					// Location items add the message's own address, not the item's, and only when
					// it is non-empty and not NaN-prefixed.
					if (message.getLocation().getSource() != null && !message.getLocation().getSource().startsWith("NaN") 
							&& message.getLocation().getSource().length() > 0) {
						buf.append(message.getLocation().getSource());
						buf.append("\n");
						
					}
					break;
				case 2: // post reference
					buf.append("Post Reference:\n");
					buf.append(mi.getReference());
					buf.append("\n");
					break;
				}
			}
			
			// The sender name ends the text, so a title Hi with one text item See you yields Hi,
			// See you and the name on three lines.
			buf.append(message.getSenderName());
			
			app.getDisplay().setCurrent(
					new MessageAlert(this, lang
							.getText(176), buf.toString(), null));
    	} else {
    		// The toggle only opens a closed bar and returns before reset; the main button leaves
    		// the view only when the bar is closed; any other button is ignored.
    		if (menuBar.getToggleButton() == button) {
				if (!menuBar.isExpanded()) {
					menuBar.setExpanded(true);
					return;
				}
			} else if (menuBar.getMainButton() == button) {
				// Cancel
				if (!menuBar.isExpanded()) {
					returnToParent();
				}
			} else {
				return;
			}
    		
    	}
    	menuBar.reset();
    
    }
    public final void pointerPressed(int pointerX, int pointerY) {
		
    	// Taps on the left and right bar areas press the same buttons as the soft keys.
    	if (menuBar.hitLeft(pointerX, pointerY)) {
			menuBar.press();
    		
    	} else if (menuBar.hitRight(pointerX, pointerY)) {
			menuBar.pressMain();
		}
    	repaint();
	}

    /*
	 * Soft key taps, menu selection, or on a second tap moving the image
	 * towards the tapped point
	 */
	public final void pointerReleased(int pointerX, int pointerY) {
	    if (menuBar.hitLeft(pointerX, pointerY)) {
			menuBar.release();
			
    	} else if (menuBar.hitRight(pointerX, pointerY)) {
			menuBar.releaseMain();
			
        } else {
		    if (menuBar.isExpanded()) {
				// Work out which item has been selected
				menuBar.selectAt(pointerY);

			} else {
				// The first tap outside the bar is only counted; the second pans the image by the
				// gap between screen centre and tap, moving the tapped spot to the centre. On
				// 240x320, a tap at (200,100) shifts x by -80 and y by +60.
				if (tapCount > 0) {
					tapCount = 0;

					int dx = screenWidth / 2 - pointerX;
					int dy = screenHeight / 2 - pointerY;
					
					imageX += dx;
					imageY += dy;
					
				} else {
					tapCount++;
				}
			}
		}
	    repaint();
    }
	
    /**
     * Stays -1 until showMessage sets it; used only when showing the location on the map.
     */
    int mapEvent = -1;
    /**
     * Null until showMessage runs; onEvent and returnToParent dereference it.
     */
    FormContainer parentForm = null;
}
