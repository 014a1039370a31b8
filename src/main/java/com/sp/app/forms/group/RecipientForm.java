/*
 * Presents a dialog for entering a phone number, with a country chooser that fills in the dialing
 * code, and in some modes a name. On OK the input is validated and handed to the parent through
 * onEvent. The mode given to the constructor fixes the layout. Mode 7 asks for a number only, mode
 * 69 offers just a call button, and all other modes ask for a name and number, showing the country
 * chooser only when no existing contact is being edited. Changing the country, either inline or
 * through a separate list form, resets the number field to that country's code.
 */
package com.sp.app.forms.group;

import javax.microedition.lcdui.Graphics;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.forms.support.ChoiceListForm;
import com.sp.app.sobjects.Contact;
import lib.com.sp.common.gui.components.ItemListener;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.ChoiceField;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.utils.PhoneUtils;

public final class RecipientForm extends ItemDialog 
   implements ButtonListener, ItemListener {
   
   private ButtonEvent okButton = new ButtonEvent(strings.getString(3));
   private ButtonEvent callButton = new ButtonEvent(strings.getString(24));
   
   private InputField nameField 
      = new InputField(this);

   private InputField numberField 
      = new InputField(this, (byte) 3);
   
   private ChoiceField choiceGroup = new ChoiceField(this);

   private TextPanel titleLabel = new TextPanel(strings.getString(74));

   private byte mode = 0;

   private Contact contact = null;

   public RecipientForm(FormContainer parent, String title, byte mode, Contact contact) {
      super(parent, title, 5);
      this.mode = mode;
      this.contact = contact;      
      softKeys = new ButtonBar();
      numberField.setLabel(strings.getString(30) + ":");
      numberField.setPhoneMode();
      nameField.setNameMode();
      choiceGroup.setLabel(strings.getString(222));
      for (int i = 0; i < strings.getCountryCount(); i++) {
         choiceGroup.addOption("(" + strings.getCountryCode(i) + ") " + strings.getCountryName(i));
      }
      // Falls back to the first country when the stored area code is not in the country table.
      int index = 
         strings.indexOfCountryCode(app.getAreaCode());
      if (index < 0)
         index = 0;
      choiceGroup.setSelectedIndex(index);
      choiceGroup.setChangeListener(this);
      numberField.setText("" + strings.getCountryCode(choiceGroup.getSelectedIndex()));
      if (this.mode == 7) {
         titleLabel.setAlignment(Graphics.HCENTER);
         addItem(titleLabel);
         addItem(choiceGroup);
         addItem(numberField);
         numberField.setFocused(true);
         // Puts the focus on the number field, the third item after the title and the chooser.
         selectedIndex = 2;
         okButton.setLabel(strings.getString(31));
         softKeys.addButton(okButton);
      }
      else if (this.mode == 69) {
         // Mode 69 adds no items, only the call button, so any number must come from the field's
         // prefilled country code.
         softKeys.addButton(callButton);
      }
      else {
         nameField.setLabel(strings.getString(28) + ":");
         addItem(titleLabel);
         addItem(nameField);
         nameField.setFocused(true);
         selectedIndex = 1;
         // A new contact gets the country chooser and an empty name. An existing one is prefilled
         // and shown without the chooser.
         if (this.contact == null) {
            titleLabel.setText(strings.getString(97));
            nameField.setText("");
            addItem(choiceGroup);
         }
         else {
            titleLabel.setText(strings.getString(201));
            nameField.setText(this.contact.getName());
            numberField.setText(this.contact.getNumber());
            numberField.setMode((byte) 2);
         }
         addItem(numberField);         
         softKeys.addButton(okButton);
      }
      softKeys.setListener(this);
      repaint();
   }

   public final void onButtonPressed(ButtonEvent event) {
      if (event == okButton) {
         // A leading "+" is dropped before validation, so the number is checked and sent as digits
         // only.
         if (numberField.getText().startsWith("+")) {
            numberField.setText(numberField.getText().substring(1));
         }
         // The check of at least two non-blank name characters applies only in modes 45 and 8,
         // where a name is entered. In mode 7 it is skipped.
         if (nameField.getText().trim().length() < 2 &&
             (mode == 45 || mode == 8)) {
            app.getDisplay().setCurrent(new MessageAlert(
                             this, MessageAlert.TYPE_ERROR, 
                             strings.getString(202)));             
         }
         else if (!PhoneUtils.isValidNumber(numberField.getText().trim())) {
            app.getDisplay().setCurrent(new MessageAlert(
                             this, MessageAlert.TYPE_ERROR, 
                             strings.getString(41)));             
         }
         else {
            if (mode == 7) {
                parent.onEvent(7, numberField.getText().trim());
            }
            else if (mode == 8) {
               // The Contact is built with record ID -1 and, when editing, keeps the ID of the
               // contact being edited so the parent can match it.
               Contact c = new Contact();
               c.setName(nameField.getText().trim());
               c.setNumber(numberField.getText().trim());
               c.setRecordId(-1L);
               if (contact != null) {
                  c.setId(contact.getId());
               }
               parent.onEvent(8, c);
            }
            else if (mode == 45) {
               if (numberField.getText().startsWith("+")) {
                  numberField.setText(numberField.getText().substring(1));
               }
               Contact c = new Contact();
               c.setName(nameField.getText().trim());
               c.setNumber(numberField.getText().trim());
               c.setRecordId(-1L);
               if (contact != null) {
                  c.setId(contact.getId());
               }
               parent.onEvent(45, c);
            }
         }
         softKeys.closeMenu();
      }
      else if (event == callButton) {
         if (numberField.getText().startsWith("+")) {
            numberField.setText(numberField.getText().substring(1));
         }
         if (PhoneUtils.isValidNumber(numberField.getText().trim())) {
            try {
                  // Builds a "tel:" URI for MIDlet.platformRequest, adding a "+" before the digits
                  // when PhoneUtils.needsPlusPrefix says so. For example, digits 441234 give
                  // "tel:+441234". A failure is only printed, with no alert.
                  StringBuffer b = new StringBuffer();
                  b.append("tel:");
                  if (numberField.getText().trim().startsWith("+")) {
                     b.append(numberField.getText().trim());
                  } else {
                     if (PhoneUtils.needsPlusPrefix(numberField.getText(), strings)) {
                        b.append("+");
                     }
                     b.append(numberField.getText().trim());
                  }               
               app.getMidlet().platformRequest(b.toString());
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
         else {
            app.getDisplay().setCurrent(new MessageAlert(
                             this, MessageAlert.TYPE_ERROR, 
                             strings.getString(41)));             
         }
         softKeys.closeMenu();
      }
      else if (softKeys.getLeftButton() == event) {
         // The first press opens the menu and returns before closeMenu runs. A second press closes
         // it.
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
            returnToMenu();
         }
         softKeys.closeMenu();
      }
   }

   private void returnToMenu() {
      MainMenu.currentForm = parent;
      app.getDisplay().setCurrent(parent.getDisplayable());
      parent.refresh();
   }

   public final void onEvent(int code, Object data) {
      // Code 62 carries an Integer country index. It updates the chooser and overwrites the number
      // with that country's code, and every other code is passed up to the parent.
      if (code == 62) {
         Integer index = (Integer) data;
         choiceGroup.setSelectedIndex(index.intValue());
         numberField.setText("" + strings.getCountryCode(choiceGroup.getSelectedIndex()));
         repaint();
      }
      else {
         parent.onEvent(code, data);
      }
   }

   /**
    * Any change to the chooser replaces the whole number text with the new country code, which
    * discards digits the user had already typed.
    */
   public final void itemChanged(Painter item) {
      numberField.setText("" + strings.getCountryCode(choiceGroup.getSelectedIndex()));
   }

   protected final void keyPressed(int keyCode) {
      // The base class handles the key first. Then key -23 on the focused chooser opens a
      // full-screen country list with this form as its parent.
      super.keyPressed(keyCode);
      int key = translateKey(keyCode);
      if (choiceGroup != null && 
          choiceGroup.isVisible() &&
          choiceGroup.isFocused()) {
         if (key == -23) {
            app.getDisplay().setCurrent(
                             new ChoiceListForm(this, strings.getString(246)));
         }
      }
   }
}
