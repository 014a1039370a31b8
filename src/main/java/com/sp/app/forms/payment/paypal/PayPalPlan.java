/*
 * Holds one PayPal plan: its number, label, price text and a discount percent that only affects
 * display. getDisplayText joins these, so plan 6 shows "6 months 23.04 EUR (-4%)". A zero discount
 * drops the suffix, as in "1 month 4.00 EUR".
 */
package com.sp.app.forms.payment.paypal;

public final class PayPalPlan {

    // ***
    // *** Properties
    // ***
    
    int number;
    String label;
    String price;
    String currency = "EUR";
    int discountPercent;
    
    // ***
    // *** Constructors
    // ***

    public PayPalPlan(int aNumber, String aLabel, String aPrice, int aDiscount) {

        number  = aNumber;
        label   = aLabel;
        price   = aPrice;
        discountPercent = aDiscount;
        
    }

    // ***
    // *** Methods
    // ***

    public final int getNumber() { return number; }

    public final String getLabel() { return label; }

    public final String getDisplayText() {

        String discount = "";
        
        if (discountPercent != 0) {
            discount = " (-" + discountPercent + "%)";
        }
        
        return getLabel() + ' ' + price + ' ' + currency + discount;

    }

}
