/*
 * Holds one purchase request's item type, price and product name for the payment flow.
 */
package com.miledex.castleinthefog;

public class Prop {

    public Prop(int buyType, int moneyPay, String product)
	{
		this.buyType = buyType;
		this.moneyPay = moneyPay;
		this.product = product;
	}
    
    public int buyType;
    public int moneyPay;
    public String product;

}
