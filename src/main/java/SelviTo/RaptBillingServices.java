/*
 * Wraps Google Play Billing for one-off in-app products and exposes the results as polled fields
 * and getters. Startup builds the BillingClient from mActivity with purchasesUpdatedListener and
 * connects; when setup succeeds, RehupPurchaseList asks for owned purchases, and
 * PurchasesQueryListener stores them in mPurchaseList, acknowledging ad-removal style products and
 * consuming the rest. Purchase looks up the product details and launches the billing flow, and
 * purchasesUpdatedListener records the outcome, clears mIsPurchasing and refreshes the list.
 * Callers poll IsPurchaseComplete, IsPurchaseSucceeded and the getters, while IsPurchased blocks
 * in Wait until the first list has arrived. SetActivity has to run before Startup and Purchase,
 * because both hand mActivity to the billing library.
 */
package SelviTo;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Keep stops code shrinking from removing or renaming this class, so its public methods and fields
 * keep their names.
 */
@Keep
public class RaptBillingServices {
    public Activity mActivity;
    public BillingClient mBillingClient;
	public String mPurchaseResultText;
	public String mPurchaseToken;
	public String mPurchaseID;
	/**
	 * Set by StartWaiting when a purchase query is sent and cleared by FinishWaiting in
	 * PurchasesQueryListener; Wait spins on it.
	 */
	public boolean mWaiting = false;
	/**
	 * Stays null until the first purchase query answers, then is replaced wholesale by each
	 * response list.
	 */
	public List<Purchase> mPurchaseList = null;
    public boolean mIsPurchasing = false;  // Waiting for purchasesUpdatedListener
    public boolean mPurchaseResult = false;  // whether purchase was succssful
    /**
     * True until the first purchase query response has been processed; IsPurchased uses it to
     * decide whether to block.
     */
    public boolean mFetchingFirstPurchaseList = true;
    /**
     * Becomes true only after billing setup reports OK; a failed setup leaves it false.
     */
    public boolean mIsStarted = false;

    //===========================================================
	private void DebugPurchases() {
	    Out("-------- Purchase List --------------");
        for ( Purchase _purchase : mPurchaseList ) {
            if (_purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String _product : _purchase.getProducts()) {
                    Out("Purchased: " + _product);
                }
            }
        }
        Out("-------- Purchase List End--------------");
    }

    //===========================================================
    // Acknowledging purchase
    public boolean AcknowledgePurchase(Purchase purchase ) {
        // Only completed purchases that are not yet acknowledged get a request; pending or already
        // acknowledged ones return false without contacting Play.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Out("(2) Purchase acknowledged and processed: " + billingResult);
                    }
                };
                mBillingClient.acknowledgePurchase(params, listener);
                // True means the request was sent, not that it succeeded; the listener above only
                // logs the result.
                return true;
            }
        }
        return false;
    }

    //===========================================================
    // Acknowledging purchase
    public boolean AcknowledgePurchase(String product ) {
        // Lookup goes through FindPurchase, so only PURCHASED entries match and product IDs
        // compare case-insensitively.
        Purchase purchase = FindPurchase(product);
        if (purchase != null) {
            return AcknowledgePurchase(purchase);
        }
        return false;
    }

    //===========================================================
    // Consuming purchase; this allows for purchasing again
    public boolean ConsumePurchase(Purchase purchase ) {
        if (purchase != null) {
            // The entry leaves the local list before the consume request goes out, so FindPurchase
            // stops reporting it at once, whatever the later consume result.
            mPurchaseList.remove(purchase);

            ConsumeParams params =
            ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    Out("(1) Purchase acknowledged and processed: " + billingResult);
                }
            };

            mBillingClient.consumeAsync(params, listener);
        }

        return false;
    }

    //===========================================================
    // Consuming purchase
    public boolean ConsumePurchase(String product ) {
        Purchase purchase = FindPurchase(product);
        if (purchase != null) {
            return ConsumePurchase(purchase);
        }
        return false;
    }

    //===========================================================
    public Purchase FindPurchase(String product) {
        // Before the first query response there is no list, so every product reads as not
        // purchased.
        if ( mPurchaseList == null)
            return null;
        for ( Purchase _purchase : mPurchaseList ) {
            if ( _purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
                for (String _product : _purchase.getProducts()) {
                    // Case-insensitive, and the first matching purchase wins; for example
                    // "Coins_100" finds a purchase whose product is "coins_100".
                    if (_product.equalsIgnoreCase(product)) {
                        return _purchase;
                    }
                }
            }
        }
        Out("FindPurchase null for [" + product + "]");
        return null;
    }

    //===========================================================
    public void FinishWaiting() {
        mWaiting = false;
    }
	
	//===========================================================
	public String GetPurchaseOrderID() {
		return mPurchaseID;
	}
	
	//===========================================================
	public String GetPurchaseResultText() {
		return mPurchaseResultText;
	}
	
	//===========================================================
	public String GetPurchaseToken() {
		return mPurchaseToken;
	}
	
	//===========================================================
	public boolean IsPurchaseComplete() {
		// Also true before any Purchase call, since mIsPurchasing starts false.
		return mIsPurchasing == false;
	}
	
	//===========================================================
	public boolean IsPurchaseSucceeded() {
		return mPurchaseResult;
	}
	
	//===========================================================
	public boolean IsPurchased(String purchase) {
        // Until the first list has been handled, this blocks in Wait. If Startup never issued a
        // query, mWaiting is still false and Wait returns at once.
        if (mFetchingFirstPurchaseList)
            Wait();

        return FindPurchase( purchase ) != null;
	}
	
	//===========================================================
	public boolean IsRestoreComplete() {
		// Restore has no body, so there is never a restore in progress to report.
		return true;
	}
	
    //===========================================================
    public void Out(String text) {
        Log.v("::CALLAREX", "RAPT> BILLING>" + text);
    }
	
	//===========================================================
	public void Pause() {
	}
	
    //===========================================================
	public void Purchase(final String id) {
      	// Reset before the asynchronous lookup so pollers see a purchase in progress;
      	// mIsPurchasing stays true until purchasesUpdatedListener runs.
      	mIsPurchasing = true;
      	mPurchaseResult = false;
      	mPurchaseResultText = "Purchasing...";
      	mPurchaseToken = "";
      	mPurchaseID = ""; 

        Out("Starting purchase...");

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(id)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        ProductDetailsResponseListener listener =
                new ProductDetailsResponseListener() {

                    @Override
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> prodDetailsList) {

                        // The flow starts only when at least one product detail came back, and
                        // only the first is used, matching the single product ID requested.
                        if ( prodDetailsList != null && prodDetailsList.size() > 0 ) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(
                                                    ImmutableList.of(
                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                    .setProductDetails(prodDetailsList.get(0))
                                                                    .build()))
                                            .build();

                            // The outcome of the flow is not returned here; it arrives in
                            // purchasesUpdatedListener, which Startup registered on the client.
                            mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                        }
                    }
              };

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,listener);
	}
	
	//===========================================================
	public int Query(String param, String data) {
		// Exact, case-sensitive command strings; every path returns 0, including unknown commands,
		// which are only logged.
		if (param.equals("billing:startup"))
		{
			Startup();
		}
		else if (param.equals("billing:shutdown"))
		{
			Shutdown();
		}
		else
        {
		  Out("Unhandled Query: " + param);
        }
		return 0;
	}
	
	//===========================================================
	public byte[] QueryBytes(String param, String data) {
		return null;
	}
	
	//===========================================================
	public String QueryString(String param, String data) {
		return "";
	}
	
	//===========================================================
    public PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Out("Purchase response = " + billingResult);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                    // With several purchases in one update, the token and order ID of the last one
                    // are the ones kept.
                    for (Purchase purchase : purchases) {
                        mPurchaseList.add( purchase );
                        mPurchaseToken = purchase.getPurchaseToken();
                        mPurchaseID = purchase.getOrderId();
                    }
                    mPurchaseResultText = "Purchase succeeded!";;
                    mPurchaseResult = true;
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                mPurchaseResultText = "You already own this item!  No purchases were made!";
                mPurchaseResult = true;
            }  else {
                // Handle any other error codes.
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        mPurchaseResultText = "The purchase was cancelled before it could be completed.";
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        mPurchaseResultText = "This item is not available to buy!";
                        break;
                    // All service and availability failures share one message, and mPurchaseResult
                    // is set false below.
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        mPurchaseResultText = "The Google Play store is not responding!";
                        break;
                    default:
                        mPurchaseResultText = "An unknown error occured!";
                        break;
                }
                mPurchaseResult = false;
            }
            // The refresh is asynchronous, so mIsPurchasing turns false before the new list
            // arrives; when it does arrive, PurchasesQueryListener acknowledges or consumes the
            // new purchase.
            RehupPurchaseList();
            mIsPurchasing = false;
        }
    };

    //===========================================================
	public void Restore() {
	}
	
	//===========================================================
    public void Resume() {
	}

	//===========================================================
	public void RehupPurchaseList() {
        // Called before Startup there is no client yet, so it returns without starting a wait.
        if ( mBillingClient == null)
            return;

        QueryPurchasesParams.Builder purchases = QueryPurchasesParams.newBuilder();
        purchases.setProductType(BillingClient.ProductType.INAPP);

        mBillingClient.queryPurchasesAsync( purchases.build(), PurchasesQueryListener);

        // The wait flag is raised after the query is sent; PurchasesQueryListener lowers it when
        // the response comes back.
        StartWaiting();
    }

    //===========================================================
    public PurchasesResponseListener PurchasesQueryListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            // The response list replaces the local one, so entries removed by earlier consumes or
            // added by purchasesUpdatedListener are rebuilt from Play's answer.
            mPurchaseList = list;

            // Iterate over a copy, since consuming removes entries from mPurchaseList
            for ( Purchase purchase : new ArrayList<Purchase>(mPurchaseList)) {
                boolean isRemoveAds = false;
                for (String product : purchase.getProducts()) {
                    // Case-sensitive substring test: for example "game_removeads" or
                    // "pack_forever" is acknowledged and stays owned, while "coins_100" is
                    // consumed so it can be bought again.
                    if ((product.indexOf("removeads") >= 0) || (product.indexOf("_forever") >= 0) || (product.indexOf("_ads") >= 0)) {
                        isRemoveAds = true;
                        break;
                    }
                }
                if (isRemoveAds)
                    AcknowledgePurchase(purchase);
                else
                    ConsumePurchase(purchase);
            }

            // Both flags are cleared only after the loop, so a caller blocked in IsPurchased
            // resumes once every acknowledge or consume request has been sent, not once it has
            // finished.
            mFetchingFirstPurchaseList = false;
            FinishWaiting();
        }
    };

	//===========================================================
	public void SetActivity(Activity activity) {
		// Must be set before Startup, which builds the client from this activity, and before
		// Purchase, which launches the flow on it.
		mActivity = activity;
	}
	
	//===========================================================
	public void Shutdown() {
	}

	//===========================================================
	public void StartWaiting() {
		mWaiting = true;
	}
	
	//===========================================================
	public void Startup() {
        // Pending purchases are allowed, but they stay invisible to FindPurchase and
        // AcknowledgePurchase, which act only on the PURCHASED state.
        mBillingClient =
                BillingClient.newBuilder(mActivity)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();

        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any other setup result nothing more happens: no list is requested,
                // mPurchaseList stays null and mIsStarted stays false.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. Get GooglePlay Purchases
                    RehupPurchaseList();

                    mIsStarted = true;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        };
        // The connection is asynchronous; Startup returns before setup finishes, and the list
        // request comes later from the callback.
        mBillingClient.startConnection(listener);
    }
	/**
	 * Polls mWaiting every 100 ms and ignores interrupts, blocking the calling thread until
	 * FinishWaiting clears the flag.
	 */
	public void Wait() {
		while (mWaiting) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
	}
}
