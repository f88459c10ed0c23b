/* Stand-in for Play Billing's ConsumeResponseListener (not available here). */
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
