/*
 * Shows a fixed list of twelve PayPal plans and turns the chosen one into a payment request. The
 * pay key, or the select key with the menu closed, turns on the busy indicator. It then enqueues
 * the user id, the encoded plan label and the plan number. An object reply holding a token opens a
 * PayPal page through the midlet's platform request and notifies the application. An empty reply,
 * an exception or any string reply shows an error alert over this list.
 */
package com.sp.app.forms.payment.paypal;

import com.sp.app.KidsLocator;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.services.ServiceRequest;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.FormItem;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.list.ScrollableList;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.utils.StringCodec;

public final class PayPalPlanList extends ScrollableList implements ButtonListener, ServiceListener  {

    // ***
    // *** Components 
    // ***
    
    private ButtonEvent payButton    = new ButtonEvent(BaseCanvas.strings.get(296));
    
    Vector plans;
    
    // ***
    // *** Constructors
    // ***

    public PayPalPlanList(FormContainer parent, String title, FormContainer returnForm) {
        
        super(parent, title);
        
        new FormItem(this);
        
        plans = new Vector(2);        
        
        setShowEmptyMessage(false);
        
        // item anchor (left)
        itemAnchor = Graphics.LEFT;
        
        selectedIndex = 0;
        
        // row layout
        font      = BaseCanvas.fonts.getListFont();
        // Each row holds two font lines plus one pixel: a 13-pixel font gives 1 + 26 = 27.
        rowHeight  = 1 + (font.getHeight() * 2);
        
        // The plans are fixed in code and set before the soft keys exist, so filling this list
        // needs no server call.
        addPlans();
        
        // set soft keys
        softKeys = new ButtonBar();
        softKeys.setRightButton(payButton);
        softKeys.setListener(this);

        BaseCanvas.busyIndicator.setActive(true);
        BaseCanvas.busyIndicator.setActive(false);
        
    }
    
    // ***
    // *** Methods
    // ***

    /**
     * Called when a single item is rendered.
     */
    public final void drawItem(Graphics g, Object item, int x, int y, boolean selected) {
        
        PayPalPlan option = (PayPalPlan) item;

        g.setFont(BaseCanvas.fonts.getItemFont());

        g.drawString(option.getDisplayText(), x, y + 2, Graphics.TOP | itemAnchor);
        
    }

    private void returnToMenu() {

        MainMenu.currentForm = parent;
        BaseCanvas.context.getDisplay().setCurrent(parent.getDisplayable());

        parent.refresh();

    }

    /**
     * Callback handler for button events.
     */
    public final void onButtonPressed(ButtonEvent source) {
        
        // *** Pay button -> request payment for the selected plan
        
        if (source == payButton) {

            requestPayment();
            return;

        }
        
        // *** Back button -> no payment
        
        if (softKeys.getLeftButton() == source) {
            // Back returns to the parent only when the soft key menu is closed. Otherwise the
            // press just closes the menu.
            if (!softKeys.isMenuOpen()) {
                returnToMenu();
            }
            softKeys.closeMenu();
            return;            
        }
        
    }

    private void requestPayment() {

        String[] data;

        // The indicator is switched off again when a token reply is opened.
        BaseCanvas.busyIndicator.setActive(true);
        
        PayPalPlan item = (PayPalPlan) getSelectedItem();
        
        data    = new String[3];
        data[0] = String.valueOf(BaseCanvas.context.getContactList().getUserId());
        // The label is sent prefixed with the app name and passed through StringCodec.encode.
        data[1] = String.valueOf(StringCodec.encode("KidsLocator " + item.getLabel()));
        // The plan's own number, not its list index, identifies it: the 12-month plan sends "12".
        data[2] = String.valueOf(item.getNumber());
        
        ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 101, data));
        
    }

    public final void onEvent(int eventCode, Object source) {
    }
    
    // *** 
    // *** ServiceListener methods
    // ***

    public final void dispatch(byte serviceId, byte field, Object data) {

        if (serviceId == 101) {
            
            try {

                String response = (String)data;

                if (response != null && !response.equals("")) {

                    // The first character is dropped and the rest is used as the token, so an
                    // 11-character reply yields a 10-character token.
                    response = response.substring(1);

                    // open a PayPal connection with the token
                    
                    BaseCanvas.context.getMidlet().platformRequest("https://mobile.paypal.com/wc?t=" + response);

                    BaseCanvas.busyIndicator.setActive(false);

                    repaint();

                    // The midlet is cast to the application class and notified after the platform
                    // request. A failed cast lands in the catch below.
                    KidsLocator app = (KidsLocator)BaseCanvas.context.getMidlet();
                    app.onPlatformRequest();

                }
                else {
                    BaseCanvas.context.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, "Problem with PayPal connection"));
                }
                
            }
            catch (Exception e) {
                // An exception from the cast, the substring or the platform request is shown as
                // its message in an error alert over this list.
                BaseCanvas.context.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, e.getMessage()));
            }
            
        }

    }

    public final void dispatch(byte serviceId, byte field, String data) {
        // Every string reply counts as an error, and its text is shown as it stands in an alert.
        BaseCanvas.context.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, data));
    }

    // ***
    // *** Overridden methods
    // ***

    protected final void paint(Graphics g) {
        super.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        
        // As in the options list, translated code -23 with the menu closed triggers the action,
        // and the key still reaches super.
        keyCode = translateKey(keyCode);
        
        // *** Select key while the soft key menu is closed -> request payment
        
        if (!softKeys.isMenuOpen() && keyCode == -23) {
            requestPayment();
        }
        
        // *** Go to super method -> pass unhandled keys
        
        super.keyPressed(keyCode);
    
        repaint();
        
    }
    
    protected final void keyReleased(int keyCode) {
        super.keyReleased(translateKey(keyCode));
        repaint();
    }

    private void addPlans() {

        // Prices are stored as typed, not computed. From plan 6 on, each price is 4.00 a month
        // less the plan's discount: 7 × 4.00 = 28.00 less 5% gives 26.6, shown without a trailing
        // zero.
        plans.addElement(new PayPalPlan(1, "1 month", "4.00", 0));
        plans.addElement(new PayPalPlan(2, "2 months", "8.00", 0));
        plans.addElement(new PayPalPlan(3, "3 months", "12.00", 0));
        plans.addElement(new PayPalPlan(4, "4 months", "16.00", 0));
        plans.addElement(new PayPalPlan(5, "5 months", "20.00", 0));
        plans.addElement(new PayPalPlan(6, "6 months", "23.04", 4));
        plans.addElement(new PayPalPlan(7, "7 months", "26.6", 5));
        plans.addElement(new PayPalPlan(8, "8 months", "30.08", 6));
        plans.addElement(new PayPalPlan(9, "9 months", "33.48", 7));
        plans.addElement(new PayPalPlan(10, "10 months", "36.8", 8));
        plans.addElement(new PayPalPlan(11, "11 months", "40.04", 9));
        plans.addElement(new PayPalPlan(12, "12 months", "43.2", 10));

        // add list items
        setItems(plans);

    }
    
}
