/*
 * Shows a paged list of Message rows. Each row is drawn as a subject line and a sender/time line
 * beside a status icon, with a soft-key bar of actions for the selected row. Button presses and
 * page turns become numbered events passed to the parent, and answers from ChoiceAlert dialogs come
 * back through onEvent. The paging state (offset, total, page size) lives in static fields
 * shared by every instance, and setItems reads it to label the title bar. Opening a row shows it
 * at once through showMessage, or sends event 35 to the parent first when the message is not yet
 * loaded.
 */
package com.sp.app.forms.messages;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.ChoiceAlert;
import com.sp.app.forms.menu.FriendsForm;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Contact;
import com.sp.app.sobjects.Message;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.list.ScrollableList;
import lib.com.sp.common.utils.PhoneUtils;

public final class MessagesForm extends ScrollableList implements ButtonListener {

    /**
     * The five action buttons are built once and reused. setItems removes and re-adds these same
     * objects, and onButtonPressed tells them apart by reference, so they must not be replaced
     * with new instances.
     */
    private ButtonEvent openButton = new ButtonEvent(BaseCanvas.strings.getText(237));
    private ButtonEvent replyButton = new ButtonEvent(BaseCanvas.strings.getText(244));
    private ButtonEvent deleteButton = new ButtonEvent(BaseCanvas.strings.getText(10));
    private ButtonEvent blockButton = new ButtonEvent(BaseCanvas.strings.getText(190));
    private ButtonEvent addContactButton = new ButtonEvent(BaseCanvas.strings.getText(223));

    /**
     * Static, so the paging position is shared by all instances and kept across them. keyPressed
     * moves it by 30 per page, and setItems turns it into the 1-based title range.
     */
    private static int pageOffset = 0;
    /**
     * Paging labels are applied only while this is above zero. At zero, setItems leaves the title
     * and arrows untouched.
     */
    private static int totalCount = 0;
    private static int pageSize = 0;

    public static void setTotalCount(int count) {
        totalCount = count;
    }

    public static void setPageSize(int size) {
        pageSize = size;
    }

    public MessagesForm(FormContainer parent, String title) {
        super(parent, title);
        layout = Graphics.LEFT;
        selectedIndex = 0;

        softKeys = new ButtonBar();

        softKeys.addButton(openButton);
        softKeys.addButton(replyButton);
        softKeys.addButton(addContactButton);
        softKeys.addButton(deleteButton);
        softKeys.addButton(blockButton);
        softKeys.setListener(this);

        font = BaseCanvas.theme.getListFont();
        // Each row holds two text lines (subject, then sender and time) plus padding. For example,
        // padding 4 and font height 12 give a 28-pixel row.
        rowHeight = padding + 2 * font.getHeight();
    }

    /**
     * The base list stores the new Vector first. Then the title-bar paging is recomputed and the
     * soft keys are rebuilt. The action buttons are re-added only when the page has rows, so an
     * empty page leaves the bar without them.
     */
    public final void setItems(Vector v) {
        super.setItems(v);
        if (totalCount > 0) {
            titleBar.setPrevEnabled(pageOffset != 0);
            // Next is enabled against a fixed step of 30, not pageSize. For example, offset 30
            // with 75 in total enables it because 60 < 75.
            titleBar.setNextEnabled(pageOffset + 30 < totalCount);

            // With offset 30, pageSize 30 and total 75, the title reads "31 - 60 of 75".
            setFormTitle((pageOffset + 1) +
                    " - " + (pageOffset + pageSize) + " of " + totalCount);

            // The next-arrow label is the first row number of the following page, for example 61.
            // It is cleared once that number would reach the total.
            if (pageOffset + pageSize + 1 < totalCount) {
                titleBar.setNextLabel("" + (pageOffset + pageSize + 1));
            } else {
                titleBar.setNextLabel(null);
            }
            if (pageOffset > 0) {
                // The previous-arrow label is the last row number of the preceding page, for
                // example 30 when the offset is 30.
                titleBar.setPrevLabel("" + (pageOffset));
            } else {
                titleBar.setPrevLabel(null);
            }
        }


        softKeys.clear();
        if (items.size() > 0) {
            // A shorter page could leave the selection past its end, so the selection is reset to
            // the first row and selectedMessage stays in range.
            if (selectedIndex > (items.size() - 1)) {
                selectedIndex = 0;
            }
            softKeys.addButton(openButton);
            softKeys.addButton(replyButton);
            softKeys.addButton(addContactButton);
            softKeys.addButton(deleteButton);
            softKeys.addButton(blockButton);

        }

    }

    protected final void showNotify() {

        super.showNotify();
        // Closes the soft-key menu whenever this form comes back on screen, so it never reappears
        // expanded.
        softKeys.collapse();
    }

    /**
     * Indexes items directly with selectedIndex. Vector.elementAt throws on an out-of-range index,
     * so callers rely on setItems keeping the index inside the page.
     */
    private Message selectedMessage() {
        return (Message) items.elementAt(selectedIndex);
    }

    /**
     * Every action branch collapses the bar and returns. Only the bar's own menu and back buttons
     * fall through to the handling at the end.
     */
    public final void onButtonPressed(ButtonEvent button) {
        if (button == replyButton) {
            if (selectedMessage() != null) {
                // The stored friend's number and user id are preferred. Otherwise the sender
                // fields of the message are used. Either way, the id gets a "u" prefix.
                Contact contact = MainMenu.findFriend(selectedMessage().getSenderId());
                String msisdn = null;
                String uid = null;
                if (contact != null) {
                    msisdn = contact.getMsisdn();
                    uid = "u" + contact.getUserId();
                } else {
                    msisdn = selectedMessage().getSenderMsisdn();
                    uid = "u" + selectedMessage().getSenderId();
                }
                if (uid.length() < 1) {
                    BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.getText(245)));

                } else {
                    // The reply fields go over as a three-slot array: the prefixed id, the phone
                    // number, and the subject with "Re:" in front.
                    String[] replyData = new String[3];
                    replyData[0] = uid;
                    replyData[1] = msisdn;
                    replyData[2] = "Re:" + selectedMessage().getTitle();
                    // The return form is set before the history form is shown, so leaving that
                    // form comes back to this list.
                    MainMenu.composeForm.setParentForm(this);
                    MainMenu.composeForm.openReply(replyData);

                    BaseCanvas.app.getDisplay().setCurrent(MainMenu.composeForm);
                }

            } else {
                BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR,
                        BaseCanvas.strings.getText(136)));
            }

            softKeys.collapse();
            return;
        } else if (button == addContactButton) {
            // A sender who is not yet a friend becomes a new Contact built from the message's
            // sender id and number. This form is recorded as MainMenu.currentForm before event 65
            // is sent. An existing friend instead gets an error alert that starts with the
            // friend's name.
            Contact contact = MainMenu.findFriend(selectedMessage().getSenderId());
            if (contact == null) {
                contact = new Contact();
                contact.setUserId(selectedMessage().getSenderId());
                contact.setMsisdn(selectedMessage().getSenderMsisdn());
                MainMenu.currentForm = this;
                parent.onEvent(65, contact);
            } else {
                BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, contact.getName() + " " + BaseCanvas.strings.getText(94)));
            }
            softKeys.collapse();
            return;
        } else if (button == blockButton) {
            if (selectedMessage() != null) {
                Contact contact = MainMenu.findFriend(selectedMessage().getSenderId());
                // This is the text used when the sender is not a friend. For a friend, it is
                // replaced by a version that ends with a colon and the friend's number.
                String question = BaseCanvas.strings.getText(189) + " " +
                        BaseCanvas.strings.getText(190) + " " + BaseCanvas.strings.getText(207);
                if (contact != null) {
                    question = BaseCanvas.strings.getText(189) + " " +
                            BaseCanvas.strings.getText(190) + ": " + contact.getMsisdn();
                }
                // The 37 given to the alert matches the onEvent branch for 37. That branch
                // expects a Boolean and looks up the same sender again before passing the contact
                // to the parent.
                BaseCanvas.app.getDisplay().setCurrent(new ChoiceAlert(this, BaseCanvas.strings.getText(198), question, BaseCanvas.app.loadImage("al_quest.png"), 37));
            } else {
                BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.getText(136)));
            }
            softKeys.collapse();
            return;
        } else if (button == deleteButton) {
            if (selectedMessage() != null) {
                Contact contact = MainMenu.findFriend(selectedMessage().getSenderId());
                String question = BaseCanvas.strings.getText(189) + " " +
                        BaseCanvas.strings.getText(208);
                if (contact != null) {
                    question = BaseCanvas.strings.getText(189) + " " +
                            BaseCanvas.strings.getText(209) + ": " + contact.getMsisdn();
                }
                // In the same way, 34 matches the onEvent branch that sets the selected
                // message's scope to "this" before passing it to the parent.
                BaseCanvas.app.getDisplay().setCurrent(new ChoiceAlert(this, BaseCanvas.strings.getText(199), question, BaseCanvas.app.loadImage("al_quest.png"), 34));
            } else {
                BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.getText(136)));
            }
            softKeys.collapse();
            return;
        } else if (button == openButton) {
            softKeys.collapse();
            openSelected();
            return;
        }


        // The menu button toggles expansion. The back button leaves only while the menu is
        // collapsed, so a first back press just closes an open menu.
        if (softKeys.getMenuButton() == button) {
            if (!softKeys.isExpanded()) {
                softKeys.setExpanded(true);
            } else {
                softKeys.collapse();
            }
        } else if (softKeys.getBackButton() == button) {
            if (!softKeys.isExpanded()) {
                returnToPrevious();
            }
            softKeys.collapse();
        }
    }

    /**
     * Scans the whole current page for the row whose id equals messageId, and moves the map selector to
     * that row's index. Plain rows (no location and reference id -1) open in the message view if
     * they have a body, otherwise in the composer. Other rows are routed by type or subject
     * prefix. Any exception is printed and swallowed.
     */
    public final void showMessage(long messageId) {
        if (AppSettings.debugEnabled) {
            AppSettings.alertForm.log("showMessageViewer(mid)->" + messageId);
        }
        try {
            Message message = null;
            for (int i = 0; i < items.size(); i++) {
                message = (Message) items.elementAt(i);
                if (message.getId() != messageId) {
                    continue;
                }
                MainMenu.mapSelector.setFriendIndex(i);

                if (message.getLocation() == null && message.getReferenceId() == -1) {
                    if (message.getBody() != null) {
                        FriendsForm.messageView.showMessage(this, message, 36);
                        BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageView);
                        // This is continue, not break, so the scan goes on over the remaining rows
                        // after a match.
                        continue;
                    } else {
                        FriendsForm.messageDetailForm.showMessage(this, message, 36);
                        BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageDetailForm);
                        continue;
                    }
                }
                // Find Me and SOS rows are recognised either by type constant or by subject
                // prefix. When the selected row has a location, the GIS form is told to return
                // here, and event 36 carries the location value to the parent.
                if (message.getType() == Message.TYPE_FIND_ME || message.getType() == Message.TYPE_SOS ||
                        message.getTitle().startsWith("Find Me") || message.getTitle().startsWith("SOS")) {

                    if (selectedMessage().getLocation() != null) {
                        MainMenu.gisForm.setParentForm(this);
                        parent.onEvent(36,
                                selectedMessage().getLocation().toPoint());
                    }

                } else if (message.getTitle().startsWith("Where you are?")) {
                    // The -11 given to this alert matches the onEvent branch for -11, which
                    // redisplays this list.
                    BaseCanvas.app.getDisplay().setCurrent(new ChoiceAlert(this, BaseCanvas.strings.getText(178), message.getSenderMsisdn() + "\n" +
                            BaseCanvas.strings.getText(181) + ".\n" +
                            BaseCanvas.strings.getText(180) + "?", BaseCanvas.app.loadImage("where.png"), -11));
                } else if (message.getBody() != null) {
                    FriendsForm.messageView.showMessage(this, message, 36);
                    BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageView);
                } else if (message.getLocation() != null) {
                    FriendsForm.messageDetailForm.showMessage(this, message, 36);
                    BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageDetailForm);
                }
            }

            // Requests a garbage collection after the screen switch.
            Runtime.getRuntime().gc();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    protected final void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Switches to the parent's previous screen, then asks the parent to refresh.
     */
    private void returnToPrevious() {
        BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
        parent.refresh();
    }

    /**
     * Codes 25, 14 and 65 are forwarded to the parent unchanged. Code 41 is forwarded too, after
     * this form is recorded as MainMenu.currentForm. Codes 34, 37 and -11 cast params to Boolean
     * and redisplay this list whatever the answer. Any other code only redisplays the list.
     */
    public final void onEvent(int action, Object params) {
        if (AppSettings.debugEnabled) {
            AppSettings.alertForm.log("processEvent(event)->" + action);
        }

        if (action == 25) {
            parent.onEvent(action, params);

        } else if (action == 34) {
            Boolean confirmed = (Boolean) params;
            if (confirmed.booleanValue()) {
                // The busy indicator is switched on before the request goes to the parent.
                BaseCanvas.busyIndicator.setBusy(true);
                selectedMessage().setScope("this");
                parent.onEvent(34, selectedMessage());
            }
            BaseCanvas.app.getDisplay().setCurrent(this);


        } else if (action == 37) {
            Boolean confirmed = (Boolean) params;
            if (confirmed.booleanValue()) {
                BaseCanvas.busyIndicator.setBusy(true);
                Contact contact = MainMenu.findFriend(selectedMessage().getSenderId());
                if (contact == null) {
                    // A sender who is not a friend goes over as a Contact carrying the sender id.
                    contact = new Contact();
                    contact.setUserId(selectedMessage().getSenderId());
                }
                parent.onEvent(37, contact);
            }
            BaseCanvas.app.getDisplay().setCurrent(this);

        } else if (action == -11) {
            Boolean confirmed = (Boolean) params;
            if (confirmed.booleanValue()) {
            }
            BaseCanvas.app.getDisplay().setCurrent(this);
        } else if (action == 41) {
            MainMenu.currentForm = this;
            parent.onEvent(action, params);

        } else if (action == 14) {
            parent.onEvent(action, params);

        } else if (action == 65) {
            parent.onEvent(action, params);
        } else {
            BaseCanvas.app.getDisplay().setCurrent(this);
        }
    }

    /**
     * Refreshes whichever child viewer is on screen. The list itself refreshes and repaints only
     * when the composer is not shown.
     */
    public final void refresh() {
        if (FriendsForm.messageView.isShown()) {
            FriendsForm.messageView.refresh();
        }
        if (FriendsForm.messageDetailForm.isShown()) {
            FriendsForm.messageDetailForm.refresh();
        } else {
            super.refresh();
            repaint();
        }
    }

    /**
     * Marks only the selected row and moves the map selector to it. A loaded message is shown
     * directly. Otherwise event 35 hands the message to the parent so it can be fetched.
     */
    private void openSelected() {
        if (selectedIndex > -1) {
            MainMenu.mapSelector.setFriendIndex(selectedIndex);
            updateSelection();
            if (selectedMessage().isLoaded()) {
                showMessage(selectedMessage().getId());
            } else {
                parent.onEvent(35,
                        selectedMessage());
            }
        }
    }

    /**
     * Exactly one row, the one at selectedIndex, ends up flagged as selected, and every other row
     * is cleared.
     */
    private void updateSelection() {
        // clear other rows except selected one.
        for (int i = 0; i < items.size(); i++) {
            Message row = (Message) items.elementAt(i);
            if (i != selectedIndex) {
                row.setSelected(false);
            } else {
                row.setSelected(true);
            }
        }
    }

    /**
     * The key is converted to a game action before the base list sees it, so list movement and
     * paging use the same codes. Paging moves pageOffset by 30 before the new page arrives, which
     * lets setItems label it. The anchor sent is the first row's id (event 33) going back, or the
     * last row's id (event 32) going forward.
     */
    protected final void keyPressed(int keyCode) {
        int key = translateKey(keyCode);
        super.keyPressed(key);

        if (titleBar.isPrevEnabled() && key == -2) {
            pageOffset -= 30;
            String anchorId = String.valueOf(
                    ((Message) items.elementAt(0)).getId());
            parent.onEvent(33, anchorId);
        } else if (titleBar.isNextEnabled() && key == -5) {
            pageOffset += 30;
            String anchorId = String.valueOf(
                    ((Message) items.elementAt(items.size() - 1)).getId());
            parent.onEvent(32, anchorId);
        } else if (key == -23) {
            softKeys.press();
        }
        repaint();
    }

    protected final void keyReleased(int keyCode) {
        int key = translateKey(keyCode);

        // Secondary and selected soft keys are released on key-up, to pair with press on
        // key-down.
        if (key == -22) {
            softKeys.releaseMain();
        } else if (key == -21) {
            softKeys.releaseSelected();
        }
        if (key == -23) {
            softKeys.releaseSelected();
        }
        repaint();
    }

    /**
     * Adds a 7-pixel left margin, then draws the text first and the icon over it, both from the
     * same row origin.
     */
    public final void drawItem(Graphics g, Object obj, int x, int y, boolean selected) {
        Message row = (Message) obj;
        x += 7;
        paintMessageRow(g, row, x, y, selected);
        paintMessageIcon(g, row, x, y);
    }

    private void paintMessageRow(Graphics g, Message row, int x, int y, boolean selected) {
        g.setFont(font);
        g.setColor(BaseCanvas.theme.getTextColor());

        // Both text lines are top-anchored and use the form's horizontal layout.
        int titleLayout = layout | Graphics.TOP;
        int dataLayout = titleLayout;
        int nextLineY = padding + font.getHeight();
        // A value of -1000 marks that scrolling has not started. The counter is reset, and the
        // start position is put just right of the icon (if any) plus a 5-pixel gap.
        if (scrollX == -1000) {
            scrollCounter = 0;
            scrollX = x + (row.getIcon() != null ? row.getIcon().getWidth() : 0) + 5;
        }

        if (row.getIcon() != null) {

            // A selected row shows its subject and a scrolling sender/time line. Unselected rows
            // use the normal font when status is above zero, and the highlight font when status is
            // zero.
            if (selected) {
                g.drawString(row.getTitle(), x + row.getIcon().getWidth() + 5, y, titleLayout);

                // Width left for the scrolled line, measured from the text start to the content
                // edge, less one pixel.
                int scrollWidth = BaseCanvas.getContentWidth() - x + row.getIcon().getWidth() + 5 - 1;
                drawScrolledString(g, font, BaseCanvas.strings.getText(229) + ": " + row.getSenderMsisdn() +
                        " - " + PhoneUtils.formatTime(row.getTimestamp()), x + row.getIcon().getWidth() + 5,
                        y + nextLineY, scrollWidth, dataLayout);
                // After the scrolled text is drawn, the strip left of the text is filled with the
                // background, so scrolled text cannot show under the icon column. paintMessageIcon
                // then draws the icon over that strip.
                g.setColor(BaseCanvas.theme.getBackgroundColor());
                g.fillRect(0, y, x + row.getIcon().getWidth() + 5, rowHeight);
            } else if (row.getStatus() > 0) {
                g.setFont(BaseCanvas.theme.getNormalFont());
                g.drawString(row.getTitle(), x + row.getIcon().getWidth() + 5, y + 2, titleLayout);

            } else {
                g.setFont(BaseCanvas.theme.getHighlightFont());
                g.drawString(row.getTitle(), x + row.getIcon().getWidth() + 5, y + 2, titleLayout);
            }
        } else {
            if (selected) {
                g.drawString(row.getTitle(), x, y, titleLayout);
                // scroll message
                int scrollWidth = BaseCanvas.getContentWidth() - x + 5 - 1;
                drawScrolledString(g, font, row.getSenderMsisdn() + " - " + PhoneUtils.formatTime(row.getTimestamp()), x + 5,
                        y + nextLineY, scrollWidth, dataLayout);
                g.setColor(BaseCanvas.theme.getBackgroundColor());
                g.fillRect(0, y, x, rowHeight);
            } else if (row.getStatus() > 0) {
                g.setFont(BaseCanvas.theme.getNormalFont());
                g.drawString(row.getTitle(), x, y, titleLayout);
            } else {
                g.setFont(BaseCanvas.theme.getHighlightFont());
                g.drawString(row.getTitle(), x, y, titleLayout);
            }
        }
    }

    /**
     * The default icon's size defines the icon area. Rows with status above zero draw their own
     * icon. Rows with status zero keep the default icon and get a warning image anchored at the
     * icon area's lower corner.
     */
    private void paintMessageIcon(Graphics g, Message row, int x, int y) {
        // Moves y to the row's vertical middle, so the icon is centred on it through VCENTER.
        y += rowHeight / 2;
        int iconAreaHeight = Message.icons[Message.defaultIcon].getHeight();
        int iconAreaWidth = Message.icons[Message.defaultIcon].getWidth();
        Image img = Message.icons[Message.defaultIcon];
        if (row.getStatus() > 0) {
            img = row.getIcon();
        }
        if (img == null) return;

        if (layout == Graphics.LEFT) {
            g.drawImage(img, x, y, Graphics.VCENTER | Graphics.LEFT);

            if (row.getStatus() == 0) {
                g.drawImage(BaseCanvas.app.loadImage("warning.png"),
                        x + iconAreaWidth,
                        (y + iconAreaHeight / 2), Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            // In a non-left layout, the icon is mirrored against the right edge, measured back
            // from the screen width.
            g.drawImage(img, BaseCanvas.screenWidth - x, y, Graphics.VCENTER | Graphics.RIGHT);

            if (row.getStatus() == 0) {
                g.drawImage(BaseCanvas.app.loadImage("warning.png"),
                        x + iconAreaWidth,
                        (y + iconAreaHeight / 2), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

}
