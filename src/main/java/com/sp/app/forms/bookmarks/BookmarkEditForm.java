/*
 * Shows a dialog for naming a location and saving it as a bookmark. Either constructor stores the
 * location, fills the name with the given name plus the current date, and builds the items. When
 * the save button is pressed, a Message is built from the name, the chosen folder and the
 * description. A MessageItem holding a GeoFix of the stored location is added to it, and the
 * result goes to the parent before the dialog returns to the parent's screen. showMessage lets the
 * caller either fill in the description or show an error.
 */
package com.sp.app.forms.bookmarks;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.MessageItem;
import com.sp.app.sobjects.Message;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.ChoiceField;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.utils.PhoneUtils;

public final class BookmarkEditForm extends ItemDialog implements ButtonListener {
    /**
     * This button is only put on the soft-key bar when buildItems receives true, which both
     * constructors pass.
     */
    private ButtonEvent saveButton = new ButtonEvent(BaseCanvas.texts.get(15));
    private InputField nameItem = new InputField(this);
    private InputField descriptionItem = new InputField(this);
    private ChoiceField folderChoice = new ChoiceField(this);
    private TextPanel headerItem;
    /**
     * Set by either constructor and read only on save, where it is wrapped in a new GeoFix; it
     * stays null when the GeoFix constructor gets a null fix.
     */
    private GeoPoint location;

    public BookmarkEditForm(FormContainer owner, String title, String name, GeoPoint point) {
        super(owner, title, 5);
        this.headerItem = new TextPanel(BaseCanvas.texts.get(92), BaseCanvas.app.loadImage("loc_mess.png"));
        this.location = point;
        this.buildItems(true);
        // The current date is appended in brackets, so "Home" becomes "Home[" +
        // PhoneUtils.currentDate() + "]"; this runs after buildItems, when the item is already
        // labelled and added.
        this.nameItem.setText(name + "[" + PhoneUtils.currentDate() + "]");
        // The point is passed to the parent as event 25 once the dialog has been built.
        this.parent.onEvent(25, this.location);
    }

    public BookmarkEditForm(FormContainer owner, String title, String name, GeoFix fix) {
        super(owner, title, 5);
        this.headerItem = new TextPanel(BaseCanvas.texts.get(92), BaseCanvas.app.loadImage("loc_mess.png"));
        // With a null fix, the name and description stay empty and location stays null.
        if (fix != null) {
            this.location = fix.toPoint();
            this.nameItem.setText(name + "[" + PhoneUtils.currentDate() + "]");
            this.descriptionItem.setText(fix.getSource());
        }

        this.buildItems(true);
    }

    public final void showMessage(String message) {
        // Text starting with "err" raises an error alert over this dialog; any other text replaces
        // the description.
        if (message.startsWith("err")) {
            BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.texts.get(162) + " " + BaseCanvas.texts.get(219)));
        } else {
            this.descriptionItem.setText(message);
        }

    }

    private void buildItems(boolean withFolders) {
        this.softKeys = new ButtonBar();
        this.softKeys.setListener(this);
        this.nameItem.setLabel(BaseCanvas.texts.get(161) + ":");
        this.descriptionItem.setLabel(BaseCanvas.texts.get(162) + ":");
        if (withFolders) {
            this.softKeys.addButton(this.saveButton);
            this.folderChoice.setLabel(BaseCanvas.texts.get(157) + ":");

            // Options are added in groupStatusTexts order, so the selected index saved as the
            // folder is a position in that list.
            for(int index = 0; index < MainMenu.groupStatusTexts.size(); ++index) {
                this.folderChoice.addOption((String)MainMenu.groupStatusTexts.elementAt(index));
            }
        }

        this.addItem(this.headerItem);
        this.addItem(this.nameItem);
        if (withFolders) {
            this.addItem(this.folderChoice);
        }

        this.addItem(this.descriptionItem);
        this.nameItem.setFocused(true);
    }

    public final void onButtonPressed(ButtonEvent button) {
        if (button == this.saveButton) {
            // The trimmed name must have at least three characters: "ab" raises the error alert,
            // while "abc" is saved.
            if (this.nameItem.getText().trim().length() > 2) {
                Message bookmark = new Message();
                bookmark.setTitle(this.nameItem.getText().trim());
                bookmark.setTimestamp(System.currentTimeMillis());
                // The index is narrowed to a byte, so it only matches the choice position for
                // values up to 127.
                bookmark.setGroup((byte)this.folderChoice.getSelectedIndex());
                MessageItem item = MessageItem.create((byte)1, true, true);
                GeoFix fix = new GeoFix(this.location);
                // A trimmed description of two characters or fewer is not stored as the fix
                // source.
                if (this.descriptionItem.getText().trim().length() > 2) {
                    fix.setSource(this.descriptionItem.getText().trim());
                }

                item.setLocation(fix);
                bookmark.addItem(item);
                // The finished bookmark goes to the parent as event 14 before the dialog returns
                // to the parent's screen.
                this.parent.onEvent(14, bookmark);
                this.closeForm();
            } else {
                BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.texts.get(45)));
            }

            // The bar is reset whether the save went through or was rejected.
            this.softKeys.reset();
        } else if (this.softKeys.getToggleButton() == button) {
            if (!this.softKeys.isExpanded()) {
                this.softKeys.setExpanded(true);
            } else {
                this.softKeys.reset();
            }
        } else if (this.softKeys.getMainButton() == button) {
            // The main button leaves the dialog only while the bar is collapsed; otherwise it only
            // resets the bar.
            if (!this.softKeys.isExpanded()) {
                this.closeForm();
            }

            this.softKeys.reset();
        }

    }

    private void closeForm() {
        BaseCanvas.app.getDisplay().setCurrent(this.parent.getDisplayable());
        this.parent.refresh();
    }

    /**
     * Events from child items are forwarded unchanged to the parent.
     */
    public final void onEvent(int event, Object data) {
        this.parent.onEvent(event, data);
    }

    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        keyCode = this.translateKey(keyCode);
        // Mapped code -23 releases the soft-key bar only while it is expanded; repaint runs for
        // every key.
        if (this.softKeys.isExpanded() && keyCode == -23) {
            this.softKeys.release();
        }

        this.repaint();
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        keyCode = this.translateKey(keyCode);
        // Mapped code -23 presses the soft-key bar only while it is expanded, after the base class
        // has handled the key.
        if (this.softKeys.isExpanded() && keyCode == -23) {
            this.softKeys.press();
        }

        this.repaint();
    }
}
