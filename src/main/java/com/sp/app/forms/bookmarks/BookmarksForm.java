/*
 * Lists one page of bookmarks (Message objects) and drives the actions on them. Mode 0 offers
 * open, send and delete, while any other mode offers only select. Paging state is held in static
 * fields shared by every instance; setTotalCount and setPageSize must be called before setItems
 * for the title bar to show the right range. Keys move pageOffset by 30 and ask the parent for the
 * next or previous page through events carrying a boundary id. A selected bookmark is opened in
 * the message view, the map or the composer, depending on its contents. A bookmark that is not
 * loaded is first requested from the parent, and results from the delete alert and the group
 * selector come back through onEvent.
 */
package com.sp.app.forms.bookmarks;

import com.sp.app.forms.alerts.ChoiceAlert;
import com.sp.app.forms.menu.FriendsForm;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Message;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.list.ScrollableList;
import lib.com.sp.common.utils.PhoneUtils;

public final class BookmarksForm extends ScrollableList implements ButtonListener {
    /**
     * 0 gives the open/send/delete buttons in setItems; any other value gives only select, and
     * value 1 also makes the main button send event 43 with null.
     */
    private byte mode = 0;
    private ButtonEvent selectButton = new ButtonEvent(BaseCanvas.texts.get(36));
    private ButtonEvent openButton = new ButtonEvent(BaseCanvas.texts.get(237));
    private ButtonEvent sendButton = new ButtonEvent(BaseCanvas.texts.get(16));
    private ButtonEvent deleteButton = new ButtonEvent(BaseCanvas.texts.get(10));
    /**
     * Holds the bookmark being sent between the send button and the later onEvent call that sets
     * its recipient.
     */
    public static Message currentBookmark = null;
    /**
     * Index of the first bookmark on the current page, moved in steps of 30 by keyPressed.
     */
    private static int pageOffset = 0;
    private static int totalCount = 0;
    private static int pageSize = 0;

    public static void setTotalCount(int count) {
        totalCount = count;
    }

    public static void setPageSize(int size) {
        pageSize = size;
    }

    public BookmarksForm(FormContainer owner, String title) {
        super(owner, title);
        // Used both as the text anchor (4 | 16 is LEFT | TOP in MIDP Graphics) and to choose the
        // thumbnail side in drawThumbnail.
        this.layout = 4;
        this.selectedIndex = 0;
        this.softKeys = new ButtonBar();
        this.softKeys.addButton(this.openButton);
        this.softKeys.addButton(this.sendButton);
        this.softKeys.addButton(this.deleteButton);
        this.softKeys.setListener(this);
        this.font = BaseCanvas.theme.getMainFont();
        // Room for two text lines, so a selected row can show the name and the date.
        this.rowHeight = this.padding + 2 * this.font.getHeight();
    }

    public final void configure(byte newMode, FormContainer owner) {
        this.parent = owner;
        this.mode = newMode;
    }

    protected final void showNotify() {
        super.showNotify();
        this.softKeys.reset();
    }

    public final void setItems(Vector list) {
        super.setItems(list);
        // Example: offset 30, pageSize 30, total 75 enables prev, enables next (60 < 75), titles
        // "31 - 60 of 75", labels next "61" (61 < 75) and labels prev "30".
        if (totalCount > 0) {
            this.titleBar.setPrevEnabled(pageOffset != 0);
            this.titleBar.setNextEnabled(pageOffset + 30 < totalCount);
            this.setFormTitle(pageOffset + 1 + " - " + (pageOffset + pageSize) + " of " + totalCount);
            if (pageOffset + pageSize + 1 < totalCount) {
                this.titleBar.setNextLabel("" + (pageOffset + pageSize + 1));
            } else {
                this.titleBar.setNextLabel(null);
            }

            if (pageOffset > 0) {
                this.titleBar.setPrevLabel("" + pageOffset);
            } else {
                this.titleBar.setPrevLabel(null);
            }
        }

        // The buttons are rebuilt on every load, and an empty list leaves the bar with no action
        // buttons, so selectedBookmark is only reachable with items present.
        this.softKeys.clear();
        if (this.items.size() > 0) {
            // If the new page is shorter than the old selection index, the selection wraps back to
            // the first row.
            if (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex = 0;
            }

            if (this.mode == 0) {
                this.softKeys.addButton(this.openButton);
                this.softKeys.addButton(this.sendButton);
                this.softKeys.addButton(this.deleteButton);
            } else {
                this.softKeys.addButton(this.selectButton);
            }
        }

    }

    private Message selectedBookmark() {
        // Throws if selectedIndex is outside the list, since Vector.elementAt checks its bounds.
        return (Message)this.items.elementAt(this.selectedIndex);
    }

    public final void onButtonPressed(ButtonEvent button) {
        if (button == this.selectButton) {
            this.parent.onEvent(43, this.selectedBookmark());
            this.softKeys.reset();
        } else if (button == this.deleteButton) {
            if (this.selectedBookmark() != null) {
                // The delete confirmation replies through onEvent as event 34 with a Boolean.
                BaseCanvas.app.getDisplay().setCurrent(new ChoiceAlert(this, BaseCanvas.texts.get(204), BaseCanvas.texts.get(189) + " " + BaseCanvas.texts.get(205) + ": " + this.selectedBookmark().getTitle(), BaseCanvas.app.loadImage("al_quest.png"), 34));
            } else {
                BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.texts.get(136)));
            }

            this.softKeys.reset();
        } else if (button == this.openButton) {
            this.softKeys.reset();
            this.activateSelected();
        } else if (button == this.sendButton) {
            MainMenu.currentForm = this;
            // A new Message is built from the selected bookmark; the group selector later returns
            // a recipient to onEvent, which attaches it to this object.
            currentBookmark = new Message(this.selectedBookmark());
            ((ScrollableList)MainMenu.groupSelectForm).setItems(MainMenu.friends);
            MainMenu.groupSelectForm.open((byte)27, this);
            BaseCanvas.app.getDisplay().setCurrent(MainMenu.groupSelectForm);
            MainMenu.groupSelectForm.refresh();
            this.selectedBookmark().setSelected(false);
            this.softKeys.reset();
        } else if (this.softKeys.getToggleButton() == button) {
            if (this.softKeys.isExpanded()) {
                this.softKeys.reset();
            } else {
                this.softKeys.setExpanded(true);
            }
        } else if (this.softKeys.getMainButton() == button) {
            if (!this.softKeys.isExpanded()) {
                // The form closes only while the bar is collapsed; in mode 1 the parent still
                // receives event 43 with null after the reset.
                this.closeForm();
            }

            this.softKeys.reset();
            if (this.mode == 1) {
                this.parent.onEvent(43, null);
            }
        }

    }

    public final void openById(long id) {
        try {
            // Every item is checked, so all entries with the given id are opened in turn; any
            // exception is printed and the loop stops.
            for(int index = 0; index < this.items.size(); ++index) {
                Message bookmark;
                if ((bookmark = (Message)this.items.elementAt(index)).getId() == id) {
                    MainMenu.mapSelector.setTrackedIndex(index);
                    // Media takes precedence, then a location (shown on the map as event 15 with
                    // its point), and otherwise the composer opens the bookmark.
                    if (bookmark.getImageData() != null) {
                        FriendsForm.messageView.showMessage(this, bookmark, 15);
                        BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageView);
                    } else if (bookmark.getLocation() != null) {
                        GeoPoint point = bookmark.getLocation().toPoint();
                        MainMenu.gisForm.setParentForm(this);
                        BaseCanvas.app.getDisplay().setCurrent(MainMenu.gisForm);
                        MainMenu.gisForm.onEvent(15, point);
                    } else {
                        FriendsForm.messageDetailForm.showMessage(this, bookmark, 15);
                        BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageDetailForm);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Runtime.getRuntime().gc();
    }

    protected final void paint(Graphics g) {
        super.paint(g);
    }

    private void closeForm() {
        BaseCanvas.app.getDisplay().setCurrent(this.parent.getDisplayable());
        this.parent.refresh();
    }

    public final void onEvent(int event, Object data) {
        if (event == 34) {
            // Only a true answer marks the loader busy and forwards the selected bookmark for
            // deletion; either answer brings this list back on screen.
            if (((Boolean)data).booleanValue()) {
                BaseCanvas.loader.setBusy(true);
                this.parent.onEvent(34, this.selectedBookmark());
            }

            BaseCanvas.app.getDisplay().setCurrent(this);
        } else if (event == 25) {
            this.parent.onEvent(event, data);
        } else {
            // Any event other than 34 and 25 is assumed to carry a recipient string and depends on
            // currentBookmark having been set by the send button.
            String recipient = (String)data;
            currentBookmark.setRecipients(recipient);
            this.parent.onEvent(event, currentBookmark);
        }

    }

    public final void refresh() {
        // While a bookmark is open in the message view or composer, that screen is refreshed
        // instead of the list.
        if (FriendsForm.messageView.isShown()) {
            FriendsForm.messageView.refresh();
        } else if (FriendsForm.messageDetailForm.isShown()) {
            FriendsForm.messageDetailForm.refresh();
        } else {
            super.refresh();
            this.repaint();
        }
    }

    private void activateSelected() {
        if (this.selectedIndex > -1) {
            MainMenu.mapSelector.setTrackedIndex(this.selectedIndex);
            this.updateSelection();
            // A loaded bookmark opens directly by id; otherwise the parent is asked to fetch it
            // with event 35.
            if (this.selectedBookmark().isLoaded()) {
                this.openById(this.selectedBookmark().getId());
            } else {
                this.parent.onEvent(35, this.selectedBookmark());
            }
        }

    }

    private void updateSelection() {
        // Exactly one item ends up marked selected: the one at selectedIndex.
        for(int index = 0; index < this.items.size(); ++index) {
            Message bookmark = (Message)this.items.elementAt(index);
            if (index != this.selectedIndex) {
                bookmark.setSelected(false);
            } else {
                bookmark.setSelected(true);
            }
        }

    }

    protected final void keyPressed(int keyCode) {
        // The key is mapped before the base class sees it, unlike the edit dialog, which maps it
        // afterwards.
        keyCode = this.translateKey(keyCode);
        super.keyPressed(keyCode);
        String boundaryId;
        // Page back or forward, passing the id of the first or last bookmark shown
        if (this.titleBar.isPrevEnabled() && keyCode == -2) {
            // The offset changes before the request, so going back from offset 30 sets it to 0 and
            // sends event 31 with the first shown id.
            pageOffset -= 30;
            boundaryId = String.valueOf(((Message)this.items.elementAt(0)).getId());
            this.parent.onEvent(31, boundaryId);
        } else if (this.titleBar.isNextEnabled() && keyCode == -5) {
            // Going forward from offset 0 sets it to 30 and sends event 30 with the id of the last
            // shown bookmark.
            pageOffset += 30;
            boundaryId = String.valueOf(((Message)this.items.elementAt(this.items.size() - 1)).getId());
            this.parent.onEvent(30, boundaryId);
        } else if (keyCode == -23) {
            this.softKeys.press();
        }

        this.repaint();
    }

    protected final void keyReleased(int keyCode) {
        // Mapped code -22 releases the main button, while -21 and -23 release the bar.
        if ((keyCode = this.translateKey(keyCode)) == -22) {
            this.softKeys.releaseMain();
        } else if (keyCode == -21) {
            this.softKeys.release();
        }

        if (keyCode == -23) {
            this.softKeys.release();
        }

        this.repaint();
    }

    public final void drawItem(Graphics g, Object item, int x, int y, boolean selected) {
        Message bookmark = (Message)item;
        // The 7-pixel shift indents both the thumbnail and the text from the row edge.
        x += 7;
        this.drawThumbnail(g, bookmark, x, y);
        this.drawText(g, bookmark, x, y, selected);
    }

    private void drawText(Graphics g, Message bookmark, int x, int y, boolean selected) {
        g.setFont(this.font);
        g.setColor(BaseCanvas.theme.getTextColor());
        int anchor = this.layout | 16;
        int lineHeight = this.padding + this.font.getHeight();
        // Text starts past the icon plus a 5-pixel gap when there is an icon; a selected row adds
        // the formatted timestamp one lineHeight below the name.
        if (bookmark.getIcon() != null) {
            if (selected) {
                g.drawString(bookmark.getTitle(), x + bookmark.getIcon().getWidth() + 5, y, anchor);
                g.drawString(PhoneUtils.formatDate(bookmark.getTimestamp()), x + bookmark.getIcon().getWidth() + 5, y + lineHeight, anchor);
            } else {
                // An unselected row shows only the name in the plain font, 2 pixels lower when an
                // icon is present.
                g.setFont(BaseCanvas.theme.getPlainFont());
                g.drawString(bookmark.getTitle(), x + bookmark.getIcon().getWidth() + 5, y + 2, anchor);
            }
        } else if (selected) {
            g.drawString(bookmark.getTitle(), x, y, anchor);
            g.drawString(PhoneUtils.formatDate(bookmark.getTimestamp()), x, y + lineHeight, anchor);
        } else {
            g.setFont(BaseCanvas.theme.getPlainFont());
            g.drawString(bookmark.getTitle(), x, y, anchor);
        }

    }

    private void drawThumbnail(Graphics g, Message bookmark, int x, int y) {
        // Images are anchored at the vertical middle of the row: 6 is LEFT | VCENTER and 10 is
        // RIGHT | VCENTER. A bookmark without an icon draws none.
        if (bookmark.getIcon() == null) return;
        y += this.rowHeight / 2;
        if (this.layout == 4) {
            g.drawImage(bookmark.getIcon(), x, y, 6);
        } else {
            // For any layout other than 4, the x position is mirrored from the right screen edge
            // and the image is right-anchored there.
            x = BaseCanvas.screenWidth - x;
            g.drawImage(bookmark.getIcon(), x, y, 10);
        }

    }
}
