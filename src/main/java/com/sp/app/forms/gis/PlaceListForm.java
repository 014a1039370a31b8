/*
 * Lists contacts that carry a place, one per row, with a checkbox, an icon and the name. The
 * selected row also shows a second line that alternates between distance and phone number. Soft
 * keys open the selected place, compose a reply to it, or switch point visibility in
 * MainMenu.mapSelector. That selector is shared state: showNotify reads the point index and
 * visibility flag back, and the details button stores the current index so the same row comes back
 * selected. Events from child forms are passed up to the parent unchanged.
 */
package com.sp.app.forms.gis;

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
import lib.com.sp.common.utils.PhoneUtils;

public final class PlaceListForm extends ScrollableList implements ButtonListener, ContactIcons {

  private ButtonEvent detailsButton = new ButtonEvent(BaseCanvas.strings.getText(27));
  private ButtonEvent sendButton = new ButtonEvent(BaseCanvas.strings.getText(188));
  private ButtonEvent toggleButton = new ButtonEvent(BaseCanvas.strings.getText(266));

  /**
   * Both fields are shared by every row but change only while a selected row with a known distance
   * is drawn. They drive the distance/phone alternation in drawItemText.
   */
  boolean showDistance = true;
  int blinkCounter = 0;


  public PlaceListForm(FormContainer parent, String title) {
    super(parent, title);

    this.layout = Graphics.LEFT;
    this.selectedIndex = 0;
    this.font = BaseCanvas.theme.getFont();
    // Each row holds two text lines; for example, font height 12 with padding 4 gives a row 28
    // pixels high.
    this.rowHeight = padding + (font.getHeight() * 2);

    softKeys = new ButtonBar();

    // Set correct toggle button text.
    if (MainMenu.mapSelector.getPointsVisible()) {
      toggleButton.setLabel(BaseCanvas.strings.getText(266));
    } else {
      toggleButton.setLabel(BaseCanvas.strings.getText(267));
    }

    softKeys.addButton(detailsButton);
    softKeys.addButton(sendButton);
    softKeys.addButton(toggleButton);
    softKeys.setListener(this);

  }




  public final void showNotify() {
    super.showNotify();

    // A negative index from the selector leaves the current selection untouched.
    if (MainMenu.mapSelector.getPoiIndex() > -1) {
      selectedIndex = MainMenu.mapSelector.getPoiIndex();
    }

    // Update the toggle button text.
    if (MainMenu.mapSelector.getPointsVisible()) {
      toggleButton.setLabel(BaseCanvas.strings.getText(266));
    } else {
      toggleButton.setLabel(BaseCanvas.strings.getText(267));
    }

  }


  /**
   * Null when selectedIndex lies outside items, as on an empty list.
   */
  private Contact currentItem() {
    return selectedIndex > -1 && selectedIndex < items.size() ? (Contact) items.elementAt(selectedIndex) : null;
  }



  /**
   * MainMenu.currentForm is pointed at the parent before the display switches, so code that reads
   * it sees the form that is now shown.
   */
  private void goBack() {
    release();
    MainMenu.currentForm = parent;
    BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
    parent.refresh();
  }


  public final void onButtonPressed(ButtonEvent button) {
    if (button == toggleButton) {
      MainMenu.mapSelector.setPointsVisible(!MainMenu.mapSelector.getPointsVisible());

      // Update the toggle button text.
      if (MainMenu.mapSelector.getPointsVisible()) {
        toggleButton.setLabel(BaseCanvas.strings.getText(266));
      } else {
        toggleButton.setLabel(BaseCanvas.strings.getText(267));
      }

      softKeys.closeMenu();
    } else if (button == sendButton) {
      if (currentItem() != null && selectedIndex > -1) {
        String name = currentItem().getName();
        String phone;

        if ((phone = "u" + currentItem().getId()).length() < 1) {
          BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.getText(136)));
        } else {
          // The compose form gets the id-based recipient first and the display name second. It is
          // told this form is its parent so that it can return here.
          String[] vals = {phone, name};
          MainMenu.currentForm = this;
          MainMenu.composeForm.setParentForm(this);
          MainMenu.composeForm.openReply(vals);

          BaseCanvas.app.getDisplay().setCurrent(MainMenu.composeForm);
        }
      } else {
        BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.getText(136)));
      }
      softKeys.closeMenu();
    } else if (button == detailsButton) {
      if (currentItem() != null && currentItem().getPlace() != null) {
        // Stores the index in the selector so showNotify restores this row next time; the parent
        // gets event 66 with the place's point before this form closes.
        MainMenu.mapSelector.setPoiIndex(selectedIndex);

        parent.onEvent(66, currentItem().getPlace().toPoint());
        goBack();
      }
      softKeys.closeMenu();
    } else if (softKeys.getMenuButton() == button) {
      if (!softKeys.isMenuOpen()) {
        softKeys.setMenuOpen(true);
      } else {
        softKeys.closeMenu();
      }
    } else if (softKeys.getBackButton() == button) {
      // Back closes an open menu first; only a second back press with the menu already closed
      // leaves the form.
      if (!softKeys.isMenuOpen()) {
        goBack();
      }
      softKeys.closeMenu();
    }
  }


  /**
   * Events from forms opened here, such as the compose form, go straight to the parent, so this
   * form keeps no state from them.
   */
  public final void onEvent(int code, Object data) {
    parent.onEvent(code, data);
  }

  protected final void keyPressed(int keyCode) {
    keyCode = translateKey(keyCode);
    super.keyPressed(keyCode);

    // While the menu is open, key -23 belongs to the menu and does not toggle the row's check
    // mark.
    if (! softKeys.isMenuOpen()) {
      switch (keyCode) {
        case -23:
          Contact cont = currentItem();
          if (cont != null) cont.setChecked(! cont.isChecked());
          break;
      }
    }
    repaint();
  }

  protected final void keyReleased(int keyCode) {
    // --- process key code
    keyCode = translateKey(keyCode);

    super.keyReleased(keyCode);
    repaint();
  }


  // Implemented abstract methods.

  public final void drawItem(Graphics g, Object o, int x, int y, boolean selected) {
    Contact place = (Contact) o;
    int fillerLeft = 5;
    int boxSize = font.getHeight();         // same size as the font
    // This centers the box in the row; for example, rowHeight 28 and boxSize 12 give boxY = y + 8.
    int boxY = y + (rowHeight - boxSize) / 2;

    // The box spans x+5 to x+17 for a 12-pixel font, so text starting at x+19 leaves a 2-pixel gap
    // after it.
    int textX = x + boxSize + 7;

    BaseForm.drawSelectionBox(g, place.isChecked(), x + fillerLeft, boxY, boxSize, selected);

    drawItemIcon(g, place, textX, y);
    drawItemText(g, place, textX, y, selected);
  }


  private void drawItemText(Graphics g, Contact place, int x, int y, boolean selected) {
    g.setFont(font);
    g.setColor(BaseCanvas.theme.getTextColor());

    int anchor = layout | Graphics.TOP;
    int distHeight = padding + font.getHeight();

    // A contact whose icon slot is null gets no text at all, only its checkbox.
    if (ContactIcons.ICONS[place.getIconIndex()] != null) {
      int width = ContactIcons.ICONS[place.getIconIndex()].getWidth() + 5;
      if (selected) {
        g.drawString(place.getName(), x + ContactIcons.ICONS[place.getIconIndex()].getWidth() + 5, y, anchor);

        // The second line shows a distance only when the place is valid and the app has a current
        // location; otherwise it falls back to the contact's description.
        if (place.getPlace() != null && place.getPlace().isValid() && BaseCanvas.app.getLocation() != null) {

          // The distance is cast to int, which drops any fractional part before it is drawn.
          int dist = (int) BaseCanvas.app.getLocation().distanceTo(place.getPlace());

          // Toggle between displaying distance and phone number every few repaints.
          if (blinkCounter++ > 20) {
            // The post-increment tests the old value, so starting from 0 the display flips on the
            // 22nd qualifying draw and the count starts again.
            blinkCounter = 0;
            showDistance = !showDistance;
          }

          if (! showDistance) {
            g.drawString(PhoneUtils.formatNumber(place.getPhone()), x + width, y + distHeight, anchor);
          } else {
            g.drawString(String.valueOf(dist) + " (m)", x + ContactIcons.ICONS[place.getIconIndex()].getWidth() + 5, y + distHeight, anchor);
          }
        } else {
          g.drawString(place.getDescription(), x + width, y + distHeight, anchor);
        }

      } else { // -- unselected
        // Unselected rows use the small font and show only the name, 2 pixels below the row top.
        g.setFont(BaseCanvas.theme.getSmallFont());
        g.drawString(place.getName(), x + width, y + 2, anchor);
      }
    }
  }


  private void drawItemIcon(Graphics g, Contact place, int x, int y) {
    int offsetX = 0;
    // Half the row height together with VCENTER centers the icon; a 28-pixel row puts the icon's
    // middle at y + 14.
    int h = rowHeight / 2;

    // Layout Graphics.LEFT is set in the constructor; other layouts mirror x across the screen
    // width and right-anchor the icon. A null icon slot draws nothing, as in drawItemText.
    if (ContactIcons.ICONS[place.getIconIndex()] == null) return;
    if (layout == Graphics.LEFT) {
      // icon at the start of the text column
      g.drawImage(ContactIcons.ICONS[place.getIconIndex()], x, y + h, Graphics.VCENTER | Graphics.LEFT);
    } else {
      // mirrored position for the other layout
      x = (BaseCanvas.screenWidth - x) + offsetX;
      g.drawImage(ContactIcons.ICONS[place.getIconIndex()], x, y + h, Graphics.VCENTER | Graphics.RIGHT);
    }
  }

}
