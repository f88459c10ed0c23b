/* Stand-in for Play Billing's Purchase (not available here): a purchased product with its token and order id. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
	}

	private final String mProduct;
	private final String mPurchaseToken;
	private final String mOrderId;
	boolean mAcknowledged = false;

	Purchase(String product, String purchaseToken, String orderId)
	{
		mProduct = product;
		mPurchaseToken = purchaseToken;
		mOrderId = orderId;
	}

	public int getPurchaseState() { return PurchaseState.PURCHASED; }
	public List<String> getProducts() { return Collections.singletonList(mProduct); }
	public String getPurchaseToken() { return mPurchaseToken; }
	public String getOrderId() { return mOrderId; }
	public boolean isAcknowledged() { return mAcknowledged; }
}
