/*
 * Shows a centred text panel with two soft keys and sends the user either on to the payment
 * options list or back to the main menu. The menu form given to the constructor is kept and passed
 * on to the options list, so both screens return to the same menu. The options key opens that list
 * in normal mode, with this dialog as its parent. Any other button counts as back. A string reply
 * to a service request counts as a failure: it shows an error alert and stops the busy indicator.
 * Object replies and generic events are ignored.
 */
package com.sp.app.forms.payment;

import com.sp.app.forms.menu.MainMenu;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.services.ServiceListener;

public final class PaymentDialog extends ItemDialog implements ButtonListener, ServiceListener {

    // ***
    // *** Components
    // ***
    
    MainMenu menuForm;

    private TextPanel infoItem = new TextPanel(BaseCanvas.strings.get(290));
    private ButtonEvent optionsButton = new ButtonEvent(BaseCanvas.strings.get(3));
    private ButtonEvent backButton = new ButtonEvent(BaseCanvas.strings.get(292));

    // ***
    // *** Constructors
    // ***
    
    public PaymentDialog(FormContainer parent, String title, MainMenu menu) {
        
        super(parent, title, 5);
        
        menuForm = menu;
        
        softKeys  = new ButtonBar();
        softKeys.reset();
        softKeys.setRightButton(optionsButton);
        softKeys.setLeftButton(backButton);
        softKeys.setListener(this);

        infoItem.setFont(BaseCanvas.fonts.getTextFont());
        
        infoItem.setAlignment(Graphics.HCENTER);
        
        addItem(infoItem);
        
        repaint();
        
    }
    
    // ***
    // *** Methods / Event handlers
    // ***
    
    public final void onButtonPressed(ButtonEvent button) {
        
        // *** Options button -> show the list of payment options
        
        if (button == optionsButton) {

             // The list gets this dialog as its parent, so its own cancel key returns here. It
             // also gets the menu form, which it uses to read the contact list's country code.
             PaymentOptionsList optionsList = new PaymentOptionsList( this,
                     BaseCanvas.strings.get(289), PaymentOptionsList.MODE_NORMAL, menuForm );
            
             BaseCanvas.context.getDisplay().setCurrent(optionsList);
             
             return;
            
        }
        
        // *** Back button -> no payment

        BaseCanvas.context.getDisplay().setCurrent(menuForm);
        // Any button other than options lands here. The menu is made current first, then handed
        // MainMenu's last stored payload through its dispatch method, with the same two byte
        // arguments every time.
        menuForm.dispatch((byte) 10, (byte) 0, MainMenu.lastPayload);
        
    }

    public final void onEvent(int eventCode, Object source) {
    }

    // *** 
    // *** ServiceListener methods
    // ***

    public final void dispatch(byte serviceId, byte field, Object data) {
    }
    
    public final void dispatch(byte serviceId, byte field, String data) {

        // The alert is parented to this dialog. The busy indicator is switched off afterwards, so
        // a failed request does not leave it running.
        BaseCanvas.context.getDisplay().setCurrent(new MessageAlert(
                this, MessageAlert.TYPE_ERROR, BaseCanvas.strings.get(43)));
        BaseCanvas.busyIndicator.setActive(false);
    }
    
}
