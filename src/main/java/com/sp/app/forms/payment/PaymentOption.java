/*
 * Pairs an integer code, which the options list switches on when the entry is chosen, with a label
 * that toString returns for display.
 */
package com.sp.app.forms.payment;

public final class PaymentOption {
    
    int code;
    String label;
    
    public PaymentOption(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    public final int getCode() { return code; }
    public final String getLabel() { return label; }
    public final String toString() { return label; }
    
}
