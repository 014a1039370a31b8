/*
 * Lists the payment methods the user can choose, built only after a server reply about the user
 * and their country. The constructor turns on the busy indicator and enqueues a request carrying
 * the user id and country code. The reply comes through one of the two dispatch methods, which
 * fill the shared options vector and stop the indicator. An object reply is parsed as SMS settings
 * and adds an SMS entry ahead of the others; a string reply or a parse failure builds the list
 * without it. Choosing an entry switches on its code: PayPal opens the plan list, SMS opens the
 * SMS form, and code 2 enqueues a second request whose reply is opened as a platform URL.
 */
package com.sp.app.forms.payment;

import com.sp.app.KidsLocator;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.forms.payment.paypal.PayPalPlanList;
import com.sp.app.forms.payment.sms.SmsPaymentForm;
import com.sp.app.forms.payment.sms.SmsPaymentConfig;
import com.sp.app.services.ServiceRequest;
import com.sp.app.sobjects.ContactIcons;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.list.ScrollableList;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.services.ServiceListener;

public final class PaymentOptionsList extends ScrollableList implements ButtonListener, ContactIcons, ServiceListener  {

    /**
     * Country codes for which rule 0 of isSupportedCountry offers PayPal. Each one is matched as
     * an exact string against the contact list's country code.
     */
    private final String[] supportedCodes = {"30", "29", "43", "3", "8", "9", "15", "11", "27"};
    
    // ***
    // *** Constants
    // ***

    public static int MODE_NORMAL  = 0;
    /**
     * Picks the left soft key that the constructor installs: special mode gets exit, every other
     * value gets cancel.
     */
    public static int MODE_SPECIAL = 1;

    // ***
    // *** Components 
    // ***
    
    private ButtonEvent exitButton      = new ButtonEvent(BaseCanvas.strings.get(7));
    private ButtonEvent selectButton    = new ButtonEvent(BaseCanvas.strings.get(3));
    private ButtonEvent cancelButton    = new ButtonEvent(BaseCanvas.strings.get(5));
    
    /**
     * Filled only by the reply handlers: SMS first when present, then PayPal, then the code-2
     * entry only when neither of those was added.
     */
    Vector options = new Vector(2);
    
    MainMenu menuForm;
    /**
     * Set only when an object reply to request 102 parses. It stays null otherwise, and in that
     * case the SMS entry is never added.
     */
    SmsPaymentConfig smsPayment;
    
    // ***
    // *** Constructors
    // ***

    public PaymentOptionsList( FormContainer parent, String title, int mode, MainMenu menu) {
        
        super(parent, title);
        
        menuForm = menu;
        
        setShowEmptyMessage(false);
        
        // item anchor (left)
        itemAnchor = Graphics.LEFT;
        
        selectedIndex = 0;
        
        // row layout
        font      = BaseCanvas.fonts.getListFont();
        // Each row holds two text lines plus padding. For example, a 14-pixel list font and
        // padding of 2 give rows of 2 + 28 = 30 pixels.
        rowHeight  = padding + (font.getHeight() * 2);
        
        // set soft keys
        softKeys = new ButtonBar();
        
        if (mode == MODE_SPECIAL) {
            softKeys.setLeftButton(exitButton);
        }
        else {
            softKeys.setLeftButton(cancelButton);            
        }
        
        softKeys.setRightButton(selectButton);
        softKeys.setListener(this);

        // The indicator stays on until a reply reaches either dispatch method. Both methods switch
        // it off.
        BaseCanvas.busyIndicator.setActive(true);
        
        // request payment info from the server
        requestPaymentInfo();
    }

    // ***
    // *** Methods
    // ***

    private void addAvailableOptions() {
    
        // PayPal is appended after any SMS entry already added by the object reply.
        if (isSupportedCountry(0)) {
            options.addElement(new PaymentOption(0, "PayPal - €4(-20%)"));
        }
        // The code-2 entry appears only when nothing else qualified, so a user with SMS or a
        // supported country never sees it.
        if (options.isEmpty()) {
            options.addElement(new PaymentOption(2, "OVI"));
        }
    
        // add list items
        setItems(options);
        
    }
    
    private void requestPaymentInfo() {

        // The user id and country code are sent in that order. The reply decides which options
        // appear.
        String[] data = new String[3];

        data[0] = String.valueOf(BaseCanvas.context.getContactList().getUserId());
        data[1] = ((BaseForm)menuForm).getApp().getContactList().getCountryCode();
        ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 102, data)); 
    }

    private boolean isSupportedCountry(int typeRule) {
        
    
        String iso3code = ((BaseForm)menuForm).getApp().getContactList().getCountryCode();
        
        // Only rule 0 is defined. Any other rule value falls through to false, and so does a null
        // or unmatched country code, because equals(null) is false.
        if (typeRule == 0) {
            for (int i = 0; i < supportedCodes.length; i++) {
                if ( supportedCodes[i].equals(iso3code) ) {
                    return true;
                }
            }
        }
        
        return false;
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    private void returnToMenu() {
    
        // *** Reset current form
        
        MainMenu.currentForm = parent;
        // The shared currentForm pointer is set to the parent before its displayable is shown. The
        // parent is then refreshed.
        BaseCanvas.context.getDisplay().setCurrent(parent.getDisplayable());

        parent.refresh();

    }

    /**
     * Callback handler for button events.
     */
    public final void onButtonPressed(ButtonEvent source) {
        
        // *** Select button -> handle the selected payment option
        
        if (source == selectButton) {
            selectOption();
            return;
        }
        
        // *** Exit button -> close app
        
        if (source == exitButton) {
            // Exit is on the bar only in special mode. It ends the midlet without returning to any
            // form.
            BaseCanvas.context.getMidlet().notifyDestroyed();
            return;            
        }
        
        // *** Back button -> no payment
        
        if (softKeys.getLeftButton() == source) {
            // With the soft key menu closed, the press means back. With the menu open, it only
            // closes the menu. closeMenu runs in both cases.
            if (!softKeys.isMenuOpen()) {
                returnToMenu();
            }
            softKeys.closeMenu();
            return;            
        }
        
    }

    public final void onEvent(int eventCode, Object source) {
        // Generic events are not handled here; they are forwarded to the parent form.
        parent.onEvent(eventCode, source);
    }
    
    // *** Item rendering methods
    
    /**
     * Called when a single item is rendered.
     */
    public final void drawItem(Graphics g, Object item, int x, int y, boolean selected) {
        
        PaymentOption option = (PaymentOption)item;

        g.setFont(BaseCanvas.fonts.getItemFont());
        
        // The label is drawn 2 pixels below the row top and anchored by itemAnchor, which the
        // constructor set to LEFT. The selected flag does not change the drawing.
        g.drawString(option.getLabel(), x, y + 2, Graphics.TOP | itemAnchor);
        
    }

    // *** Touch screen support

    public final void pointerPressed(int x, int y) {
        
        if (softKeys.hitLeft(x, y)) {
            softKeys.press();
            return;
        }
        // The right key uses pressMain here and releaseMain in pointerReleased, a separate pair
        // from the left key's press and release.
        if (softKeys.hitRight(x, y)) {
            softKeys.pressMain();
            return;
        }
        
        // ignore presses within the frame column
        
        if (x > frame.getX() && x < frame.getX() + frame.getWidth()) {
            return;
        }
        
        // Only presses outside both soft keys and outside the frame's horizontal span select the
        // row under y.
        selectItemAt(y);
        
    }
    
    public final void pointerReleased(int x, int y) {
        
        // *** Handle soft key events
        
        if (softKeys.hitLeft(x, y)) {
            softKeys.release();
            return;
        }
        if (softKeys.hitRight(x, y)) {
            softKeys.releaseMain();
            return;
        }

        // *** Soft key menu open -> let it handle the release
        
        if (softKeys.isMenuOpen()) {
            softKeys.selectAt(y);
        }
        
    }

    // ***
    // *** Overridden methods
    // ***

    protected final void paint(Graphics g) {
        super.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        
        // After translation, code -23 with the menu closed runs selectOption. The key still goes
        // to super afterwards, so the base list handles it too.
        keyCode = translateKey(keyCode);
        
        // *** Select key while the soft key menu is closed -> select option
        
        if (!softKeys.isMenuOpen() && keyCode == -23) {
            selectOption();
        }
        
        // *** Go to super method -> pass unhandled keys
        
        super.keyPressed(keyCode);
    
        repaint();
        
    }
    
    protected final void keyReleased(int keyCode) {
        super.keyReleased(translateKey(keyCode));
        repaint();
    }

    private void selectOption() {

        // The entry's code, not its position, picks the action. A different order in the options
        // vector therefore leaves selection behaviour unchanged.
        PaymentOption o = (PaymentOption)getSelectedItem();
        
        switch(o.getCode()) {
        
            case 0:

                // Show the list of PayPal plans

                PayPalPlanList planList = new PayPalPlanList( this,
                        BaseCanvas.strings.get(295), this );

                BaseCanvas.context.getDisplay().setCurrent(planList);
                return;

            case 1:

                // Show the SMS payment form
                SmsPaymentForm smsPaymentForm = new SmsPaymentForm(this, "SMS", smsPayment);
                BaseCanvas.context.getDisplay().setCurrent(smsPaymentForm);
                return;

            case 2:

                String[] data;

                // The indicator is switched on before the request and switched off again in the
                // reply handlers.
                BaseCanvas.busyIndicator.setActive(true);
                
                data    = new String[1];
                data[0] = "OVI_LINK";
                
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 103, data));

                break;

            default:
                break;
                
        }

    }
    
    // *** 
    // *** ServiceListener methods
    // ***

    public final void dispatch(byte serviceId, byte field, Object data) {

        if (serviceId == 102) {

            try {
            
                // *** SMS payment is available -> add it to the other options
            
                smsPayment = new SmsPaymentConfig((String)data);
                // SMS is added before addAvailableOptions runs, so it is listed first and keeps
                // the code-2 entry out.
                options.addElement(new PaymentOption(1, "SMS - €5"));
                
                addAvailableOptions();
                
                BaseCanvas.busyIndicator.setActive(false);

                refresh();
                
            }
            catch (Exception e) {
                e.printStackTrace();
                // A reply that is no SMS config: the options as without one.
                dispatch(serviceId, field, (String) null);
            }
        
        }

        if (serviceId == 103) {

            // open the OVI link

            String oviUrl = (String)data;

            // The reply loses its first and last characters: a 10-character reply keeps characters
            // 1 to 8. A null reply, or one shorter than two characters, throws, and the catch
            // below only stops the busy indicator.
            try {
                // strip the first and last character
                oviUrl = oviUrl.substring(1, oviUrl.length() - 1);

                BaseCanvas.context.getMidlet().platformRequest(oviUrl);
                BaseCanvas.busyIndicator.setActive(false);

                repaint();

                // The midlet is cast to the application class so it can be notified after the
                // platform request. A failed cast also ends up in the catch.
                KidsLocator app = (KidsLocator)BaseCanvas.context.getMidlet();
                app.onPlatformRequest();
            }
            catch (Exception e) {
                e.printStackTrace();
                BaseCanvas.busyIndicator.setActive(false);
            }

        }

    }

    public final void dispatch(byte serviceId, byte field, String data) {

        // Builds the list from whatever is already stored plus PayPal or the code-2 entry. Object
        // replies that fail to parse also end up here.
        addAvailableOptions();
    
        BaseCanvas.busyIndicator.setActive(false);
    
        refresh();

    }

}
