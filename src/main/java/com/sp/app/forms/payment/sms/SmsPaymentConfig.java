package com.sp.app.forms.payment.sms;

import lib.com.sp.common.utils.TextTokenizer;

/**
 * This class is used by the sms payment form as configuration data
 */
public final class SmsPaymentConfig {
	private String message, number, price, currency;
	
	/**
	 * Public constructor
	 */
	public SmsPaymentConfig(String stringData) {
		parseConfig(stringData);
	}
	
	/**
	 * Here we parse the given comma separated string, skipping its first token
	 */
	private void parseConfig(String stringData) {
		// Expected layout is five comma-separated fields: an ignored first one, then message,
		// number, price and currency, e.g. "x,HELLO,1234,2.00,EUR".
		TextTokenizer configTokenizer = new TextTokenizer(stringData, ',');
		// Read only to skip the first field.
		configTokenizer.nextToken();
		message = configTokenizer.nextToken();
		number = configTokenizer.nextToken();
		price = configTokenizer.nextToken();
		currency = configTokenizer.nextToken();
	}
	
	/**
	 * Get the message 
	 */
	public final String getMessage() {
		return message;
	}
	
	/**
	 * Get the number 
	 */
	public final String getNumber() {
		return number;
	}
	
	/**
	 * Get the price 
	 */
	public final String getPrice() {
		return price;
	}
	
	/**
	 * Get the currency 
	 */
	public final String getCurrency() {
		return currency;
	}
}
