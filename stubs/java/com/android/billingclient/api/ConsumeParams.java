/* Stand-in for Play Billing's ConsumeParams (not available here): the purchase's token. */
package com.android.billingclient.api;

public class ConsumeParams
{
	String mPurchaseToken;

	public static ConsumeParams newBuilder() { return new ConsumeParams(); }
	public ConsumeParams setPurchaseToken(String purchaseToken) { mPurchaseToken = purchaseToken; return this; }
	public ConsumeParams build() { return this; }
}
