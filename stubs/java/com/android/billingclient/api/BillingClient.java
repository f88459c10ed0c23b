/*
 * Stand-in for Play Billing's BillingClient (not available here; the Play Store is not rebuilt).
 * It connects with OK and keeps the purchases it made as owned until consumed. Every billing flow
 * answers unpaid (USER_CANCELED, no purchase) unless a test's own call to payNextFlow() makes the
 * next one pay. Listeners are called on the main thread, with Google's response codes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient
{
	public static final class ProductType
	{
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode
	{
		public static final int SERVICE_TIMEOUT = -3;
		public static final int FEATURE_NOT_SUPPORTED = -2;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<Purchase> mOwned = new ArrayList<Purchase>();
	private PurchasesUpdatedListener mListener;
	private boolean mPayNextFlow = false;

	public static BillingClient newBuilder(Context context) { return new BillingClient(); }
	public BillingClient setListener(PurchasesUpdatedListener listener) { mListener = listener; return this; }
	public BillingClient enablePendingPurchases() { return this; }
	/**
	 * build() returns this same object and checks nothing, while Play Billing's real builder
	 * throws when no purchases listener was set.
	 */
	public BillingClient build() { return this; }

	/** For tests only: the next billing flow pays. */
	public void payNextFlow() { mPayNextFlow = true; }

	public void startConnection(BillingClientStateListener listener)
	{
		mMainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	/**
	 * params is ignored, so every owned purchase comes back whatever product type is asked, where
	 * Play Billing returns only that type.
	 */
	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
	{
		mMainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>(mOwned)));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
	{
		List<ProductDetails> details = new ArrayList<ProductDetails>();
		// A ProductDetails is made for every id asked, known or not, where Play Billing answers
		// only for products set up for the app.
		for (QueryProductDetailsParams.Product product : params.mProductList)
			details.add(new ProductDetails(product.mProductId));
		mMainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		final boolean pay = mPayNextFlow;
		mPayNextFlow = false;
		final String product = params.mProductDetailsParamsList.get(0).mProductDetails.getProductId();
		mMainHandler.post(() -> {
			if (!pay)
			{
				mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
				return;
			}
			Purchase purchase = new Purchase(product, UUID.randomUUID().toString(), "GPA." + UUID.randomUUID());
			mOwned.add(purchase);
			mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
		});
		return new BillingResult(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
	{
		mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(
			setAcknowledged(params.mPurchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
	{
		mMainHandler.post(() -> listener.onConsumeResponse(new BillingResult(
			mOwned.removeIf(p -> p.getPurchaseToken().equals(params.mPurchaseToken)) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
			params.mPurchaseToken));
	}

	private boolean setAcknowledged(String purchaseToken)
	{
		for (Purchase purchase : mOwned)
		{
			if (purchase.getPurchaseToken().equals(purchaseToken))
			{
				purchase.mAcknowledged = true;
				return true;
			}
		}
		return false;
	}
}
