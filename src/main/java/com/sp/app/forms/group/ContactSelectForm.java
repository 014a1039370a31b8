/*
 * Shows a scrollable list of contacts where rows can be ticked and then sent to the parent form as
 * a comma-separated ID list, or saved as the friends list through the delete button. The mode
 * passed to open decides which soft-key button appears and how onButtonPressed builds the result.
 * Typing a character opens a search field in the title bar, and each keystroke moves the selection
 * to the next row whose name contains the typed text. Taps and the fire key toggle a row's tick,
 * and the custom drawItem and paint helpers draw the tick box, type icon, status badge and text
 * for each row.
 */
package com.sp.app.forms.group;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Contact;
import com.sp.app.sobjects.ContactIcons;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.list.ScrollableList;

public final class ContactSelectForm extends ScrollableList 
   implements ButtonListener, ContactIcons {

   /**
    * Stays -1 until open is called; onButtonPressed branches on the value that open stores here.
    */
   private byte mode = -1;

   private ButtonEvent confirmButton = new ButtonEvent(strings.getString(36));
   private ButtonEvent deleteButton = new ButtonEvent(strings.getString(15));

   private InputField searchField 
      = new InputField(this, (byte) 1);

   public ContactSelectForm(FormContainer parent, String title) {
      super(parent, title);
      layout = Graphics.LEFT;
      selectedIndex = 0;
      font = theme.getItemFont();
      // Leaves room for two text lines, the name and then the number, which paintRowText draws for
      // the highlighted row.
      rowHeight = padding + (2 * font.getHeight());
      softKeys = new ButtonBar();
      softKeys.setListener(this);
      searchField.setFont(theme.getSmallFont());
      // The search field sits in the title bar, offset 25 pixels from the left, and stays hidden
      // until a key press in keyPressed shows it.
      searchField.setVisible(false);
      searchField.setX(25);
      searchField.setY(1);
      searchField.setWidth(screenWidth - 25);
      searchField.setHeight(theme.getTitleHeight() - 1);
   }

   /**
    * Must be called before the form is shown, since it sets the mode and the target parent. With
    * an empty list no action button is added. Modes 26 and 60 offer the delete button, and every
    * other mode offers the confirm button.
    */
   public final void open(byte mode, FormContainer parent) {
      this.parent = parent;
      this.mode = mode;
      softKeys.clear();
      if (items.size() > 0) {
         if (mode == 26 || mode == 60) {
            confirmButton.setLabel(strings.getString(16));
            softKeys.addButton(deleteButton);
         } 
         else {
            confirmButton.setLabel(strings.getString(36));
            softKeys.addButton(confirmButton);
         }
      }
   }

   public final void hideNotify() {
      super.hideNotify();
   }

   private void returnToMenu() {
      MainMenu.currentForm = parent;
      app.getDisplay().setCurrent(parent.getDisplayable());
      parent.refresh();
   }

   /**
    * Returns null when the list is empty or the index is out of range, so callers get no
    * ArrayIndexOutOfBounds from an unset selection.
    */
   private Contact selectedContact() {
      if (items.size() > 0 && 
          selectedIndex > -1 && 
          selectedIndex < items.size()) {
         return (Contact)items.elementAt(selectedIndex);
      }
      return null;
   }

   /**
    * Has a side effect: every ticked contact is unticked as its ID is collected, so a second call
    * returns an empty string. With prefix "u" and IDs 4 and 9 ticked, it returns "u4,u9," and the
    * caller strips the trailing comma.
    */
   private String joinSelectedIds(String prefix) {
      String s = "";
      for (int i = 0; i < items.size(); i++) {
         if (((Contact)items.elementAt(i)).isSelected()) {
            s += prefix + ((Contact)items.elementAt(i)).getId() + ",";
            ((Contact)items.elementAt(i)).setSelected(false);
         }
      }
      return s;
   }

   /**
    * Reads the tick state without clearing it and emits entries in the form name@number. It must
    * run before joinSelectedIds, which clears the ticks.
    */
   private String joinSelectedDetails() {
      String s = "";
      for (int i = 0; i < items.size(); i++) {
         if (((Contact)items.elementAt(i)).isSelected()) {
            s += ((Contact)items.elementAt(i)).getName() + "@" + 
                 ((Contact)items.elementAt(i)).getNumber() + ",";
         }
      }
      return s;
   }

   public final void onButtonPressed(ButtonEvent event) {
      if (event == confirmButton) {
         String selected = "";
         String details = "";
         if (mode == 26 ||
             mode == 28 ||
             mode == 27) {
            // In modes 26, 27 and 28 the result is the prefixed ID list of the ticked rows.
            selected = joinSelectedIds("u");
            if (selected.endsWith(",")) {
               selected = selected.substring(0, selected.length() - 1);
            }
         }
         else if (mode == 42) {
            // This call must come before joinSelectedIds on the next line, because that method
            // unticks the rows and details would then come back empty.
            details = joinSelectedDetails();
            selected = joinSelectedIds("u");
            if (details.endsWith(",")) {
               details = details.substring(0, details.length() - 1);
            }
            if (selected.endsWith(",")) {
               selected = selected.substring(0, selected.length() - 1);
            }
         }
         else if (mode == 23) {
            // Mode 23 sends bare IDs with no prefix, for example "4,9".
            selected = joinSelectedIds("");
            if (selected.endsWith(",")) {
               selected = selected.substring(0, selected.length() - 1);
            }
         }
         else {
            if (selected.length() == 0) {
               // Other modes ignore the ticks and send only the ID of the highlighted row.
               selected = "" + selectedContact().getId();
            }
         }
         // An empty result shows an error alert over this form and nothing is sent to the parent.
         if (selected.length() < 1) {
            app.getDisplay().setCurrent(new MessageAlert(
                             this, MessageAlert.TYPE_ERROR, strings.getString(136)));
         } else {
            if (mode == 42) {
               // Mode 42 delivers a two-element array: the ID list at index 0 and the name@number
               // details at index 1.
               String[] idsAndDetails = new String[2];
               idsAndDetails[0] = selected;
               idsAndDetails[1] = details;
               parent.onEvent(mode, idsAndDetails);
            } else {
               parent.onEvent(mode, selected);
            }
         }
         softKeys.closeMenu();
      }
      else if (event == deleteButton) {
         // This also unticks the collected rows, so a later confirm in the same session finds
         // nothing selected.
         String selected = joinSelectedIds("u");
         if (selected.endsWith(",")) {
            selected = selected.substring(0, selected.length() - 1);
         }
         if (selected.length() > 0) {
            // Mode 26 keeps the Find Me friends, every other mode the SOS friends; both are saved.
            if (mode == 26) {
               app.setFindMeFriends(selected);
            }
            else {
               app.setSosFriends(selected);
            }
            app.saveData();
            // The info alert is given the parent rather than this form, so dismissing it leaves
            // this list.
            app.getDisplay().setCurrent(new MessageAlert(
                             parent, MessageAlert.TYPE_INFO, strings.getString(247)));
         }
         else {
            app.getDisplay().setCurrent(new MessageAlert(
                             this, MessageAlert.TYPE_ERROR, strings.getString(136)));
         }
         softKeys.closeMenu();
      }
      else if (softKeys.getLeftButton() == event) {
         // The first press only opens the menu and returns before closeMenu runs. A second press
         // closes it.
         if (!softKeys.isMenuOpen()) {
            softKeys.setMenuOpen(true);
            return;
         }
         else {
            softKeys.closeMenu();
         }
      }
      else if (softKeys.getRightButton() == event) {
         if (!softKeys.isMenuOpen()) {
            // Leaves for the parent only when no menu is open. Otherwise the press just closes the
            // menu.
            returnToMenu();
         }
         softKeys.closeMenu();
      }
   }

   public final void onEvent(int code, Object data) {
      // Events from child components such as the search field are passed straight up to the
      // parent.
      parent.onEvent(code, data);
   }

   protected final void paint(Graphics g) {
      super.paint(g);
      // Painted after the list so the search field draws on top of the title area.
      searchField.paint(g);
   }

   protected final void keyPressed(int keyCode) {
      int key = translateKey(keyCode);
      if (!softKeys.isMenuOpen()) {
         // Key codes here are values from translateKey. Key -23 toggles the tick on the
         // highlighted row, but only while the soft-key menu is closed.
         if (key == -23 && selectedContact() != null) {
            Contact c = 
               (Contact)items.elementAt(selectedIndex);
            c.setSelected(!c.isSelected());
         }
      }
      // typing starts an incremental search by name
      if (!searchField.isVisible()) {
         if (key == -8 ||
             key > 0) {
            searchField.setVisible(true);
            // The key that opens the search field is fed to it by the visible-field branch below.
            searchField.setFocused(true);
         }
      }
      if (searchField.isVisible()) {
         // Keys -2 and -8 and any positive key edit the search text and jump to a match. Key -5
         // jumps to the next match without editing. Any other key hides the field and clears its
         // text.
         if (key == -2  ||
             key == -8 ||
             key >  0) {
            searchField.handleKey(key);
            searchNext();
         }
         else if (key == -5) {
            searchNext();
         }
         else {
            searchField.setVisible(false);
            searchField.setFocused(false);
            searchField.setText("");
         }
      }
      // The list still gets every key after search handling, so navigation keys also move the
      // highlight.
      super.keyPressed(key);
      repaint();
   }

   protected final void keyReleased(int keyCode) {
      super.keyReleased(translateKey(keyCode));
      repaint();
   }

   /**
    * Searches forward from the row after the current one and wraps to the top when nothing later
    * matches. That case is detected by selectedIndex not changing. For example, with rows Ann, Bob
    * and Anna, filter "an" and row 0 highlighted, findMatch(1) lands on row 2. The next call
    * starts from row 2, which is the last row, so it goes to findMatch(0) and lands on row 0.
    */
   private void searchNext() {
      if (searchField.getText().length() > 0) {
         if (selectedIndex < items.size() - 1) {
            int previousIndex = selectedIndex;
            findMatch(selectedIndex + 1);
            if (previousIndex == selectedIndex) {
               findMatch(0);
            }
         }
         else {
            findMatch(0);
         }
      }
   }

   /**
    * Does a case-insensitive substring match on the name. If no row from pos onward matches,
    * selectedIndex stays as it was, but the frame is still repositioned to it.
    */
   private int findMatch(int pos) {
      String filter = searchField.getText();
      int size = items.size();
      Contact item;
      for (int i = pos; i < size; i++) {
         item = (Contact)items.elementAt(i);
         if (item.getName().toLowerCase().indexOf(filter.toLowerCase()) > -1) {
            selectedIndex = i;
            break;
         }
      }
      frame.setPosition(selectedIndex);
      return selectedIndex;
   }

   public final void drawItem(Graphics g, Object row, int x, int y, boolean sel) {
      Contact item = (Contact)row;
      int height = font.getHeight();
      // Centres a single font line vertically in the row. The text x position leaves a square box
      // the size of the font height at x+5, plus a 2-pixel gap; with a 12-pixel font, the box
      // spans x+5 to x+17 and the icons start at x+19.
      int offsetY = y + ((rowHeight - height) / 2);
      int offsetX = x + (height + 7);
      BaseForm.drawSelectionBox(g, item.isSelected(), x + 5, offsetY, height, sel);
      paintRowIcons(g, item, offsetX, y);
      paintRowText(g, item, offsetX, y, sel);
   }

   private void paintRowText(Graphics g, Contact row, int x, int y, boolean sel) {
      g.setFont(font);
      g.setColor(theme.getTextColor());
      int anchor = layout | Graphics.TOP;
      int totalOffset = padding + (font.getHeight());
      // When the contact type has an icon, the text is shifted right by the icon width plus 5
      // pixels. The highlighted row shows the name and number on two lines in the item font, while
      // other rows show only the name in the small font.
      if (TYPE_ICONS[row.getType()] != null) {
         if (sel) {
            g.drawString(row.getName(), 
                            x + TYPE_ICONS[row.getType()].getWidth() + 5, 
                            y, 
                            anchor);
            g.drawString(row.getNumber(), 
                            x + TYPE_ICONS[row.getType()].getWidth() + 5, 
                            y + totalOffset, 
                            anchor);
         } else {
            g.setFont(theme.getSmallFont());
            g.drawString(row.getName(), 
                            x + TYPE_ICONS[row.getType()].getWidth() + 5, 
                            y + 2, 
                            anchor);
         }
      } else {
         if (sel) {
            g.drawString(row.getName(), x, y, anchor);
            g.drawString(row.getNumber(), x, y + totalOffset, anchor);
         } else {
            g.setFont(theme.getSmallFont());
            g.drawString(row.getName(), x, y, anchor);
         }
      }
   }

   private void paintRowIcons(Graphics g, Contact row, int x, int y) {
      // Icons are centred on the row's vertical midpoint.
      int offsetY = y + rowHeight / 2;
      if (TYPE_ICONS[row.getType()] == null) return;
      int height = TYPE_ICONS[row.getType()].getHeight();
      int width = TYPE_ICONS[row.getType()].getWidth();         
      if (layout == Graphics.LEFT) {
         g.drawImage(TYPE_ICONS[row.getType()], 
                        x, 
                        offsetY, 
                        (Graphics.LEFT | Graphics.VCENTER));
         // A group state of 1 takes precedence over a share state of 1, so at most one badge is
         // drawn. It is anchored bottom-right at the lower-right corner of the type icon.
         if (row.getGroupState() == 1) {
            g.drawImage(ContactIcons.STATUS_ICONS[2],
                           x + width, offsetY + (height / 2),
                           Graphics.BOTTOM | Graphics.RIGHT);
         } 
         else if (row.getShareState() == 1) {
            g.drawImage(ContactIcons.STATUS_ICONS[3],
                           x + width, offsetY + (height / 2),
                           Graphics.BOTTOM | Graphics.RIGHT);
         } 
      } else {
         // Any layout other than LEFT mirrors the drawing: the icon is right-anchored at
         // screenWidth minus x, and the badge sits at the icon's lower-left corner.
         int posX = screenWidth - x;
         g.drawImage(TYPE_ICONS[row.getType()], 
                        posX, 
                        offsetY, 
                        (Graphics.RIGHT | Graphics.VCENTER));
         if (row.getGroupState() == 1) {
            g.drawImage(ContactIcons.STATUS_ICONS[2],
                            posX - width, offsetY + (height / 2), 
                            Graphics.BOTTOM | Graphics.LEFT);
         } 
         else if (row.getShareState() == 1) {
            g.drawImage(ContactIcons.STATUS_ICONS[3],
                           posX - width, offsetY + (height / 2),
                           Graphics.BOTTOM | Graphics.LEFT);
         }
      }
   }

   public final void pointerPressed(int x, int y) {
      if (softKeys.hitLeft(x, y)) {
         softKeys.pressLeft();
      } 
      else if (softKeys.hitRight(x, y)) {
         softKeys.pressRight();
      } 
      else if (x > frame.getX() && 
               x < frame.getX() + frame.getWidth()) {
         // taps on the scroll bar do not select a row
      }
      else {
         // Only taps outside the soft keys and outside the frame's horizontal span reach row
         // selection.
         selectItemAt(y);
      }
   }

   public final void pointerReleased(int x, int y) {
      if (softKeys.hitLeft(x, y)) {
         softKeys.releaseLeft();
      } 
      else if (softKeys.hitRight(x, y)) {
         softKeys.releaseRight();
      }
   }

   /**
    * Rows are laid out from the title height plus 7, starting with firstIndex. With a title height
    * of 20 and a row height of 30, a tap at y=40 hits firstIndex and a tap at y=60 hits the next
    * row. Because the comparisons are strict, a tap exactly on a boundary matches no row and
    * leaves the selection as it was.
    */
   public final void selectItemAt(int y) {
      int pos = theme.getTitleHeight() + 7;
      int sizeY = rowHeight;
      for (int i = firstIndex; i < items.size(); i++) {
         if (y > pos && y < pos + sizeY) {
            if (selectedIndex == i) {
               // The counter only rises when the tapped row was already highlighted, so the first
               // tap only moves the highlight.
               tapCount++;
            }
            selectedIndex = i;
            break;
         } else {
            pos += sizeY;
         }
      }
      // a second tap on the same row toggles its selection
      if (tapCount > 0) {
         tapCount = 0;
         Contact c = 
            (Contact)items.elementAt(selectedIndex);
         c.setSelected(!c.isSelected());
      }
      frame.setPosition(selectedIndex);
      repaint();
   }
}
