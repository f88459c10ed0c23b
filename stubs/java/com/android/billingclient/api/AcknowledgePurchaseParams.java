/* Stand-in for Play Billing's AcknowledgePurchaseParams (not available here): the purchase's token. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
	String mPurchaseToken;

	public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }
	public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) { mPurchaseToken = purchaseToken; return this; }
	public AcknowledgePurchaseParams build() { return this; }
}
