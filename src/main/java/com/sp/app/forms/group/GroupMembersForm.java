/*
 * Shows a scrollable list of Contact rows that the user can check, search by name and act on
 * through a soft-key menu. Key presses and taps toggle each row's selected flag, and onEnter
 * restores those flags from MainMenu.selectedFriends. Button handlers read either the focused row
 * through getSelectedContact or all checked rows through buildSelectedIds and buildSelectedNames,
 * then open an alert, a RecipientForm or the compose form, or pass an event to parent. Alert
 * answers come back through onEvent, which re-sends them to parent with the focused contact and
 * shows this list again; messages it does not handle are forwarded unchanged. Painting draws a
 * check box, a type icon with a status badge, and one or two text lines per row.
 */
package com.sp.app.forms.group;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ChoiceAlert;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Contact;
import com.sp.app.sobjects.ContactIcons;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.list.ScrollableList;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.sms.SmsSender;
import lib.com.sp.common.utils.PhoneUtils;

/**
 * ButtonListener routes soft-key presses to onButtonPressed, and ContactIcons supplies the
 * typeIcons and statusIcons arrays used when drawing rows.
 */
public final class GroupMembersForm extends ScrollableList
implements ButtonListener, ContactIcons {

    /**
     * onButtonPressed compares events by identity, so the instances added to softKeys must be
     * these fields and not copies; labels are read once here, and only this one is set again
     * later.
     */
    private ButtonEvent showOnMapButton =
	new ButtonEvent(BaseCanvas.strings.get(27));

    private ButtonEvent editButton =
	new ButtonEvent(BaseCanvas.strings.get(9));
    
    private ButtonEvent callButton =
	new ButtonEvent(BaseCanvas.strings.get(24));

    private ButtonEvent deleteButton =
	new ButtonEvent(BaseCanvas.strings.get(10));

    private ButtonEvent blockButton =
	new ButtonEvent(BaseCanvas.strings.get(190));

    private ButtonEvent addButton =
	new ButtonEvent(BaseCanvas.strings.get(126));

    private ButtonEvent messageButton =
	new ButtonEvent(BaseCanvas.strings.get(188));

    private ButtonEvent smsButton =
	new ButtonEvent(BaseCanvas.strings.get(165));

    /**
     * The search field stays hidden until a typing key arrives; it sits over the header, 25 pixels
     * in from the left, and is painted after the list.
     */
    private InputField searchField = new InputField(this,
        (byte) 1);
    
    /**
     * These two fields are shared by all rows: the focused row's second line switches between
     * distance and time, and the counter paces the switch.
     */
    boolean showDistance = true;
    int blinkCounter = 0;

    /**
     * List of group members that can be checked
     * and searched by name.
     */
    public GroupMembersForm(FormContainer parent, String title) {

        // Each row holds two text lines plus padding; for example, font height 14 and padding 4
        // give rowHeight 32.
        super(parent, title);

        // drawContactIcons puts icons on the left only for Graphics.LEFT and right-aligns them
        // otherwise.
        layout = Graphics.LEFT;

        selectedIndex = 0;
	font = BaseCanvas.theme.getListFont();
	rowHeight = padding + (2 * font.getHeight());

        // build buttons
        softKeys = new ButtonBar();
	// These initial keys are only temporary, because onEnter clears softKeys and rebuilds them.
	softKeys.add(showOnMapButton);
	softKeys.add(deleteButton);
        softKeys.add(addButton);

        softKeys.setListener(this);

        // build search field
        searchField.setFont(BaseCanvas.theme.getSmallFont());
        searchField.setVisible(false);
        searchField.setX(25);
        searchField.setY(1);
        searchField.setWidth(BaseCanvas.screenWidth - 25);
        searchField.setHeight(BaseCanvas.theme.getHeaderHeight() - 1);

    }

    public void onEnter(FormContainer prev) {
        
        // The previous form becomes parent, so goBack and every forwarded event go to whichever
        // form opened this list most recently.
        parent = prev;
        softKeys.clear();
        
        // A non-empty list gets the full menu; an empty list gets only the add button, because
        // every other action needs a row.
        if (items.size() > 0) {

            setFormTitle(BaseCanvas.strings.get(78));

	    showOnMapButton.setLabel(BaseCanvas.strings.get(27));

            softKeys.add(showOnMapButton);
            softKeys.add(addButton);
	    softKeys.add(deleteButton);
            softKeys.add(messageButton);
            softKeys.add(editButton);
            softKeys.add(callButton);
            softKeys.add(blockButton);
            softKeys.add(smsButton);

        } else {
            softKeys.add(addButton);
        }
        
        // clear all items, then check the previously selected ones
        for (int i=0; i<items.size(); i++)
            ((Contact)
             items.elementAt(i)).setSelected(false);

        // Check marks are matched by contact id, so friends that have no row here are ignored and
        // duplicates only set the same flag again; the cost is the number of rows times the number
        // of friends.
        if (MainMenu.selectedFriends.size() > 0) {

            // the first entry is skipped
            for (int i=1; i<MainMenu.selectedFriends.size(); i++) {
                Contact selectedFriend =
                    (Contact)
                    MainMenu.selectedFriends.elementAt(i);

                for (int j=0; j<items.size(); j++) {

                    if (((Contact)
                                 items.elementAt(j))
                        .getId() ==
                        selectedFriend.getId()) {

                        ((Contact)
                         items.elementAt(j))
                            .setSelected(true);
                    }
                }

            }

        }

    }

    /**
     * Rebuilds the same menu as onEnter, but also accepts a null item list and leaves the check
     * marks alone.
     */
    public void updateButtons() {

        softKeys.clear();

        if (items != null && !items.isEmpty()) {

            setFormTitle(BaseCanvas.strings.get(78));

            showOnMapButton.setLabel(BaseCanvas.strings.get(27));

            softKeys.add(showOnMapButton);
            softKeys.add(addButton);
	    softKeys.add(deleteButton);
            softKeys.add(messageButton);
            softKeys.add(editButton);
            softKeys.add(callButton);
            softKeys.add(blockButton);
            softKeys.add(smsButton);

        } else {

            softKeys.add(addButton);
        }

    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Marks parent as the current form before showing it, then asks it to refresh its contents.
     */
    private void goBack() {
        MainMenu.currentForm = parent;

        BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
        parent.refresh();
    }

    /**
     * Returns the focused row, or null when the list is empty or selectedIndex is out of range,
     * for example -1.
     */
    private Contact getSelectedContact() {
        
        if (items.size() > 0 &&
            selectedIndex > -1 &&
            selectedIndex < items.size()) {

            return (Contact) 
                items.elementAt(selectedIndex);
            
        } else 
            return null;
    }

    /**
     * Adds one prefixed id plus a comma for each checked row; with ids 5 and 9 checked and prefix
     * "u" the result is "u5,u9,". It is empty when nothing is checked, and callers remove the
     * trailing comma.
     */
    private String buildSelectedIds(String prefix) {

	String ids = "";

	for (int i=0; i < items.size(); i++) {
	    if (((Contact)items.elementAt(i)).isSelected())
		ids += prefix + ((Contact)items.elementAt(i)).getId() + ",";
	}

	return ids;
    }

    /**
     * Counts the checked rows; keyPressed uses it to cap checking at 12 rows.
     */
    private int countSelected() {
	int n = 0;
	for (int i=0; i < items.size(); i++) {
	    if (((Contact)items.elementAt(i)).isSelected())
		n++;
	}
	return n;
    }

    /**
     * Builds "name@phone," for each checked row, in the same order as buildSelectedIds, so entries
     * at the same position in both strings refer to the same contact.
     */
    private String buildSelectedNames() {
        String names = "";
        for (int i=0; i < items.size(); i++) {
            if (((Contact)items.elementAt(i)).isSelected())
                names += ((Contact)items.elementAt(i)).getName() + "@" + ((Contact)items.elementAt(i)).getPhone() + ",";
        }

        return names;
    }

    public void onButtonPressed(ButtonEvent event) {

	// A focused row is required, but the recipients are the checked rows; if none are checked the
	// id string is empty and the error alert appears.
	if (event == messageButton){
	    if (getSelectedContact()!= null){
	    	   
                String names = buildSelectedNames();
	        String ids = buildSelectedIds("u");
                if(names.endsWith(","))
                    names =names.substring(0,names.length()-1);
                if(ids.endsWith(","))
                    ids = ids.substring(0,ids.length()-1);
                 if(ids.length() < 1){
                    BaseCanvas.app.getDisplay().setCurrent(
                                               new MessageAlert(
                           this,
                           MessageAlert.TYPE_ERROR,
                           BaseCanvas.strings.get(248)));
                }
                else {
                    // The reply pair is the ids and then the names, for example "u5,u9" and
                    // "A@1,B@2", each without a trailing comma.
                    String[] replyData = new String[2];
                    replyData[0] = ids;
                   
                    replyData[1] = names;
                        MainMenu.composeForm.setParentForm(this);
                        MainMenu.composeForm.openReply(replyData);

                        BaseCanvas.app.getDisplay().setCurrent(MainMenu.composeForm);
                }
             }else
                BaseCanvas.app.getDisplay().setCurrent(
                                               new MessageAlert(
                           this,
                           MessageAlert.TYPE_ERROR,
                           BaseCanvas.strings.get(248)));
            softKeys.closeMenu();
            return;
        }
	else if (event == addButton) {
	    
	    // New members are allowed only while the list is below AppSettings.maxFriends rows.
	    if (items.size() < AppSettings.maxFriends) {

		// The new form is stored in MainMenu.groupEditForm and receives the byte 45; onEvent has a
		// case for 45, and the edit branch below uses 8, which onEvent also handles.
		MainMenu.groupEditForm = new RecipientForm(
		    this, BaseCanvas.strings.get(138), (byte) 45, null);

		BaseCanvas.app.getDisplay().setCurrent(MainMenu.groupEditForm);

	    } else {
		BaseCanvas.app.getDisplay().setCurrent(
		    new MessageAlert(
			this,
			MessageAlert.TYPE_ERROR,
			BaseCanvas.strings.get(95)));
	    }

            softKeys.closeMenu();
            return;
        }
	else if (event == blockButton) {
            
            if (getSelectedContact() !=null){
                // Contacts whose share state (getShareState) is 1 get the alert answered as
                // event 48, all others as 37; the answer returns through onEvent.
                if (getSelectedContact().getShareState() != 1)
                    BaseCanvas.app.getDisplay().setCurrent(
                        new ChoiceAlert(
                            this,
                            BaseCanvas.strings.get(200),
                            BaseCanvas.strings.get(189) + " " +
                            BaseCanvas.strings.get(212) + ": " +
                            getSelectedContact().getName(),
                            BaseCanvas.app.loadImage("al_quest.png"),
                            37));
                else 
                    BaseCanvas.app.getDisplay().setCurrent(
                                                new ChoiceAlert(
                            this,
                            BaseCanvas.strings.get(213),
                            BaseCanvas.strings.get(189) + " " +
                            BaseCanvas.strings.get(213) + ": " +
                            getSelectedContact().getName(),
                            BaseCanvas.app.loadImage("al_quest.png"),
                                                    48));
            }else
                BaseCanvas.app.getDisplay().setCurrent(
                    new MessageAlert(
                        this,
                        MessageAlert.TYPE_ERROR,
                        BaseCanvas.strings.get(136)));
            softKeys.closeMenu();
            return;
        }
	else if (event == editButton) {
            
            // Editing passes the focused contact to RecipientForm; when event 8 later arrives with
            // the updated contact, onEvent copies its name into the focused row.
            if (getSelectedContact() !=null)
                BaseCanvas.app.getDisplay().setCurrent(
                                            new RecipientForm(
                    this, BaseCanvas.strings.get(139),
                    (byte) 8, getSelectedContact()));
            else
                BaseCanvas.app.getDisplay().setCurrent(
                    new MessageAlert(
                        this,
                        MessageAlert.TYPE_ERROR,
                        BaseCanvas.strings.get(136)));
            softKeys.closeMenu();
            return;
        }
	else if (event == deleteButton) {

            // This only asks for confirmation with code 22; the delete itself is requested from
            // parent in onEvent after a positive answer.
            if (getSelectedContact() !=null)
            	BaseCanvas.app.getDisplay().setCurrent( new ChoiceAlert(
                 this,
                 BaseCanvas.strings.get(146),
                 BaseCanvas.strings.get(147) + ": " +
                 getSelectedContact().getName() + " " +
                 BaseCanvas.strings.get(148),
                 BaseCanvas.app.loadImage("al_quest.png"),
                 22));
            else
                BaseCanvas.app.getDisplay().setCurrent(
                    new MessageAlert(
                        this,
                        MessageAlert.TYPE_ERROR,
                        BaseCanvas.strings.get(136)));
            softKeys.closeMenu();
            return;
        }
	else if (event == showOnMapButton) {
	    
	    // The ids here carry no prefix, so ids 5 and 9 become "5,9" and reach parent as event 23;
	    // no focused row is needed, only checked rows.
	    String ids = buildSelectedIds("");
	    // trim comma
	    if (ids.endsWith(","))
	        ids = ids.substring(0, ids.length()-1);

	    if (ids.length() < 1) {

		BaseCanvas.app.getDisplay().setCurrent(
		    new MessageAlert(
			this,
			MessageAlert.TYPE_ERROR,
			BaseCanvas.strings.get(136)));

	    } else {
		parent.onEvent(23, ids);
	    }

            softKeys.closeMenu();
            return;
	}
	else if (event == callButton){
	    // Builds a tel: URI, keeping a leading "+" and otherwise letting
	    // PhoneUtils.needsPlusPrefix decide; "4912" becomes "tel:+4912" or "tel:4912". Any
	    // exception is printed and swallowed, and the menu still closes.
	    try{
		StringBuffer number = new StringBuffer();
		number.append("tel:");
		if(getSelectedContact().getPhone().startsWith("+")){
		    number.append(getSelectedContact().getPhone());
		}
		else {

		    if(PhoneUtils.needsPlusPrefix(getSelectedContact().getPhone(), BaseCanvas.strings))
			number.append("+");
		    
		    number.append(getSelectedContact().getPhone());
		}
		BaseCanvas.app.getMidlet().
		    platformRequest(number.toString());
	    }catch(Exception e){
		e.printStackTrace();
	    }
		softKeys.closeMenu();
		return;
	}
	else if (event == smsButton){
	    // The SMS goes to the focused contact's phone with "+" always added in front, and the text
	    // is the user's own name followed by their phone in brackets.
	    if (selectedIndex >-1){
		MainMenu.currentForm = this;
		if(getSelectedContact()!=null){
		    String to = getSelectedContact().getPhone();
		    SmsSender smsSender = new SmsSender(BaseCanvas.app.getSmsConnection());
		    
		    smsSender.send("+" + to,
		    BaseCanvas.app.getSelf().getName()+ " ["+BaseCanvas.app.getSelf().getPhone()+"]",
		    this);
		    
		}
	    }
	    softKeys.closeMenu();
	    return;
	}
	else if (softKeys.getLeftButton() == event) {
            if (!softKeys.isMenuOpen())
		softKeys.setMenuOpen(true);
	    else
		softKeys.closeMenu();
	    return;
	}
	else if (softKeys.getRightButton() == event) {
            if (!softKeys.isMenuOpen())
		goBack();
	    softKeys.closeMenu();
	    return;
	}

    }

    /**
     * Messages 41 and 45 only make this list current and then reach the forward at the end. The
     * confirmation codes 22, 37 and 48 and the edit result 8 return early, so parent receives them
     * only from their own case.
     */
    public void onEvent(int message, Object param) {

        switch (message) {

	case 41:
	    
	    MainMenu.currentForm = this;

	break;

	case 45:
	    
	    MainMenu.currentForm = this;
	    
	break;

	case 22:
	    // The alert answer is a Boolean. On true, parent receives the focused contact instead of
	    // the answer, so the selection must not change while the alert is open; on either answer
	    // this list is shown again.
	    Boolean confirmed = (Boolean) param;
	    if(confirmed.booleanValue()){
		BaseCanvas.progress.setVisible(true);
		parent.onEvent(22,
		    getSelectedContact());
	    }
		BaseCanvas.app.getDisplay().setCurrent(this);
	    return;
	case 37:
	    confirmed = (Boolean) param;
	    if(confirmed.booleanValue()){
		BaseCanvas.progress.setVisible(true);
		parent.onEvent(37,
		    getSelectedContact());
	    }
		BaseCanvas.app.getDisplay().setCurrent(this);
	    return;
            case 48:
	    confirmed = (Boolean) param;
	    if(confirmed.booleanValue()){
		BaseCanvas.progress.setVisible(true);
		parent.onEvent(48,
		    getSelectedContact());
	    }
		BaseCanvas.app.getDisplay().setCurrent(this);
	    return;


	case 8:
	    // The name is copied into the focused row so the list shows it right away, and parent
	    // still receives the original updated contact.
	    Contact updatedFriend = (Contact) param;
	    getSelectedContact().setName(updatedFriend.getName());

	    parent.onEvent(message, param);
            BaseCanvas.app.getDisplay().setCurrent(this);
	return;

	default:
	    break;

	}

	// forward the message
	parent.onEvent(message, param);

    }

    protected final void paint(
	Graphics g) {

	// The list is painted first so the search field is drawn on top of the header area.
	super.paint(g);

	searchField.paint(g);
    }

    protected final void keyPressed(int keyCode){
    int key = translateKey(keyCode);
    // When the menu is closed, key -23 toggles the focused row's check mark. Checking a 13th row
    // shows an error, while unchecking is always allowed. If the search field is open, this key
    // also reaches the hide branch below and closes it.
    if (!softKeys.isMenuOpen() &&   key== -23 && getSelectedContact() != null) {
            Contact currentItem =
                (Contact) items.elementAt(selectedIndex);

            if (!currentItem.isSelected() &&
                countSelected() >=
                            12) {
                BaseCanvas.app.getDisplay().setCurrent(
                    new MessageAlert(
                        this,
                        MessageAlert.TYPE_ERROR,
                        BaseCanvas.strings.get(95)));

            } else {
                currentItem.setSelected(
                    !currentItem.isSelected());
            }
        }
        if(!searchField.isVisible() && (key == -8 || key > 0)){
            searchField.setVisible(true);
            // The key that opens the search field is fed to it by the visible-field branch below.
            searchField.setFocused(true);
        }
        if (searchField.isVisible()) {
            
            
            // Keys -2, -8 and positive keys edit the search text and then jump to a match, while
            // -5 only jumps to the next match.
            if (key == -2 || key == -8 || key > 0) {

                searchField.handleKey(key);
                
                searchNext();

            } else if (key == -5) {

                searchNext();

            } else {
                // any other key hides the search field
                searchField.setVisible(false);
                searchField.setFocused(
                    false);
                
                searchField.setText("");

            }
        }
        // Navigation still runs through the superclass with the translated key, after check marks
        // and search have been handled.
        super.keyPressed(key);
        repaint();
	}

    protected final void keyReleased(int keyCode){
	super.keyReleased(super.translateKey(keyCode));
        repaint();
    }

    /**
     * Moves the selection to the next item
     * that matches the search term, wrapping
     * around to the top of the list.
     */
    private void searchNext() {

        // Empty search text does nothing. Otherwise the search starts below the current row and
        // wraps to the top if nothing is found. With 5 rows, focus on 3 and the only match at 1,
        // searching from 4 changes nothing, so searching from 0 picks 1.
        if (searchField.getText().length() > 0) {

            if (selectedIndex < items.size() - 1) {
                int previousIndex = selectedIndex;

                findMatchFrom(selectedIndex + 1);

                if (previousIndex == selectedIndex)
                    findMatchFrom(0);
            } else {
                // go to first item in the list
                // and search from there
                findMatchFrom(0);
            }

        }
    }


    /**
     * Locate the first entry that matches
     * the search term, starting from 'start'.
     */
    private int findMatchFrom(int start) {

        // Matching is a case-insensitive substring test on the name. With no match selectedIndex
        // stays the same, and the frame is scrolled to it in either case.
        String searchTerm = searchField.getText();

        int size = items.size();

        for (int i=start; i < size; i++) {

            Contact item = (Contact)
                items.elementAt(i);

            // find and highlight first match
            if (item.getName().toLowerCase().indexOf(
                searchTerm.toLowerCase()) > -1) {

                selectedIndex = i;
                break;
            }
        }

        // set window position
        frame.setPosition(selectedIndex);

        return selectedIndex;
    }

    public void drawItem(
	Graphics g,
	Object item,
	int x,
	int y,
	boolean selected) {

	Contact c = (Contact) item;

	int textHeight = font.getHeight();
	// The check box is centred vertically in the row: rowHeight 32 and text height 14 put textTop
	// at y + 9.
	int textTop =
	    y + ((rowHeight - textHeight) / 2);
	// The text column starts after the check box: with x 0 and text height 14, the box covers 5 to
	// 19 and xOrigin is 21.
	int xOrigin =
	    x + textHeight + 7;

        // Draw selection box
	BaseForm.drawSelectionBox(
	    g,c.isSelected(),x + 5,textTop,textHeight,selected);

	drawContactIcons(
	    g,c,xOrigin,y);

	drawContactText(g,c,xOrigin,y, selected);

    }

    /**
     * Draws text only for contacts that have a type icon, shifted right by the icon width plus 5.
     * A focused row gets its name plus a second line one text height and padding lower; an
     * unfocused row gets only its name, in the small font, near the top.
     */
    private void drawContactText(
	Graphics g,
	Contact c,
	int xOrigin,
	int y,
	boolean isFocused) {

	g.setFont(font);
	g.setColor(BaseCanvas.theme.getTextColor());

	// Adds Graphics.TOP so the left or right alignment becomes a complete text anchor.
	int anchor = layout | Graphics.TOP;

	int yOffset = padding + font.getHeight();
	
	if (ContactIcons.typeIcons[c.getIconIndex()] != null)  {

	    int xOffset = ContactIcons.typeIcons[c.getIconIndex()].getWidth() + 5;

	    if (isFocused) {

		g.drawString(
		    c.getName(),
		    xOrigin + ContactIcons.typeIcons[c.getIconIndex()].getWidth() + 5,
		    y,
		    anchor);


		if (c.getLocation() != null && 
		    c.getLocation().isValid()) {

		    // The distance is cut to whole metres and computed even in the phases that show the
		    // time.
		    int distance = (int)
			BaseCanvas.app.getLocation().distanceTo(
			    c.getLocation());
		    
		    // alternate the second line every few repaints
		    if (blinkCounter++ > 20) {
			blinkCounter = 0;
			showDistance = !showDistance;
		    }
		    
		    if (!showDistance) {
			
			g.drawString(
			    PhoneUtils.formatTime(
				c.getLocation().getTime()),
			    xOrigin + xOffset,
			    y + yOffset,
			    anchor);
			
		    } else {
			
			g.drawString(
			    distance +" (m)",
			    xOrigin + (ContactIcons.typeIcons[c.getIconIndex()].getWidth() + 5),
			    y + yOffset,
			    anchor);
			
		    }

		} else {

		    // Without a valid location, the second line shows the contact's detail text, and the
		    // blink counter does not move.
		    g.drawString(
			c.getDetail(),
			xOrigin + xOffset,
			y + yOffset,
			anchor);
		}

	    } else {

		g.setFont(BaseCanvas.theme.getSmallFont());

		g.drawString(
		    c.getName(),
		    
		    xOrigin + xOffset,
		    
		    y + 2,
		    
		    anchor);
	    }
	}
    }

    /**
     * Centres the type icon vertically in the row and anchors a status badge to its bottom corner.
     * A row with no type icon draws nothing here, and only group state 1 or share state 1 draws a
     * badge.
     */
    private void drawContactIcons(Graphics g, Contact c, int xOrigin, int yOrigin) {

	int centerY =
	    yOrigin + (rowHeight / 2);

	if (ContactIcons.typeIcons[c.getIconIndex()] == null) return;
	int iconHeight = ContactIcons.typeIcons[c.getIconIndex()].getHeight();
	int iconWidth = ContactIcons.typeIcons[c.getIconIndex()].getWidth();

	if (layout == Graphics.LEFT) {

	    g.drawImage(ContactIcons.typeIcons[c.getIconIndex()],
			xOrigin,
			centerY,
			Graphics.LEFT | Graphics.VCENTER);

	    // State 1 takes precedence; the share-state badge is drawn only when the state is not 1.
	    if (c.getGroupState() == 1) {

		g.drawImage(
		    ContactIcons.statusIcons[2],
		    xOrigin + iconWidth,
		    centerY + (iconHeight / 2),
		    Graphics.BOTTOM | Graphics.RIGHT);

	    } else if (c.getShareState() == 1) {

		g.drawImage(ContactIcons.statusIcons[3],
			    xOrigin + iconWidth,
			    centerY + (iconHeight / 2),
			    Graphics.BOTTOM | Graphics.RIGHT);
	    }

	} else {

	    // The right layout mirrors the origin from the right edge: screen width 240 and xOrigin 21
	    // give 219.
	    int xRight =
		(BaseCanvas.screenWidth -
		 xOrigin);

	    g.drawImage(ContactIcons.typeIcons[c.getIconIndex()],
			xRight,
			centerY,
			Graphics.RIGHT | Graphics.VCENTER);

	    if (c.getGroupState() == 1) {

		g.drawImage(
		    ContactIcons.statusIcons[2],
		    xRight - iconWidth,
		    centerY + (iconHeight / 2),
		    Graphics.BOTTOM | Graphics.LEFT);

	    } else if (c.getShareState() == 1) {

		g.drawImage(
		    ContactIcons.statusIcons[3],
		    xOrigin + iconWidth,
		    centerY + (iconHeight / 2),
		    Graphics.BOTTOM | Graphics.LEFT);
	    }

	}
    }
    
 /**
  * Soft-key areas are tested first. Presses inside the frame's horizontal span are treated as the
  * scrollbar and ignored, and any other press selects a row.
  */
 public void pointerPressed(int x, int y) {
	if ( softKeys.hitLeft(x,y) ){
	    softKeys.pressLeft();
	    return;
	} else if(softKeys.hitRight(x, y) ){
	    softKeys.pressRight();
	    return;
	} else if ( x > frame.getX() &&
	    x < frame.getX() + frame.getWidth()){
	     //scrollbar area 
	    return;
	} else {
	    selectItemAt(y);
	}
    }

    /**
     * Releases finish soft-key presses; elsewhere they pick a menu entry only while the menu is
     * open, and a release on the list does nothing.
     */
    public void pointerReleased(int x, int y) {

	if ( softKeys.hitLeft(x,y) ){
	    softKeys.releaseLeft();
	    return;
	} else if (softKeys.hitRight(x, y)) {
	    softKeys.releaseRight();
	    return;
	} else {
	    if (softKeys.isMenuOpen()) {
		softKeys.selectAt(y);
		return;
	    }
	}

    }
    /**
     * Selects the row at the given y coordinate;
     * tapping the already selected row toggles
     * its check mark.
     *
     * @param y
     */
    public void selectItemAt(int y){

	// Rows are matched from the first visible one, starting 7 pixels below the header, with
	// exclusive bounds. With header 20 and rowHeight 32, the first row covers 28 to 58, so y = 27
	// or 59 misses it.
	int itemTop = 
	    BaseCanvas.theme.getHeaderHeight() + 
	    7;

	for (int i=firstIndex; i < items.size(); i++) {
	    
	    if(y > itemTop && y < itemTop + rowHeight){

		if (selectedIndex == i)
		    BaseCanvas.tapCount++;

		selectedIndex = i;
		break;
	    }

	    itemTop += rowHeight;
	}
	
	// A tap on the row that already had focus toggles its check mark; tapCount is reset first, so
	// the next toggle again needs a repeated tap.
	if (BaseCanvas.tapCount > 0) {
	    BaseCanvas.tapCount = 0;
	    Contact currentItem =
		(Contact) items.elementAt(selectedIndex);

	    currentItem
		.setSelected(!currentItem.isSelected());
	}
	// scroll to the selected row
	frame.setPosition(selectedIndex);
	// force redraw of entire list

	repaint();
    }

}
