/*
 * Checks the billing services with a billing client whose payNextFlow makes the next purchase flow
 * succeed. Setup starts billing from an engine thread. Each purchase also runs there, and the test
 * idles the main looper until the purchase completes and the purchase-list refresh after it ends.
 * The tests cover waiting for the first list, cancelled and paid purchases, consumable and kept
 * products, the texts for other response codes, and unhandled queries.
 */
package com.callarex.hoggy2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

import java.util.concurrent.Future;

import SelviTo.RaptBillingServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingServicesTest
{
	RaptBillingServices billing;

	@Before
	public void startup() throws Exception
	{
		billing = Robolectric.buildActivity(Hoggy2Activity.class).setup().get().mBillingServices;
		// The startup future is awaited with a plain get(), without idling the main looper.
		EngineThread.start(() -> billing.Query("billing:startup", "")).get();
	}

	/** Buys the product on the engine thread, paid or not, and waits for the purchase and the list that follows it. */
	void purchase(String product, boolean paid) throws Exception
	{
		if (paid)
			billing.mBillingClient.payNextFlow();
		EngineThread.call(() -> { billing.Purchase(product); return null; });
		EngineThread.idleUntil(() -> billing.IsPurchaseComplete() && !billing.mWaiting);
	}

	@Test
	public void isPurchasedWaitsForTheFirstList() throws Exception
	{
		// Runs a single main-looper task only. The IsPurchased call then stays blocked for 300 ms,
		// which shows it waits for the first purchase list. finish idles the looper so the call
		// can end, with an empty list.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Future<Boolean> owned = EngineThread.start(() -> billing.IsPurchased("hoggy_removeads"));
		Thread.sleep(300);
		assertFalse(owned.isDone());
		assertFalse(EngineThread.finish(owned));
		assertTrue(billing.mIsStarted);
		assertEquals(0, billing.mPurchaseList.size());
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception
	{
		purchase("hoggy_removeads", false);
		assertFalse(billing.IsPurchaseSucceeded());
		assertEquals("The purchase was cancelled before it could be completed.", billing.GetPurchaseResultText());
		// A cancelled purchase leaves no token, and the product is not owned.
		assertEquals("", billing.GetPurchaseToken());
		assertFalse(billing.IsPurchased("hoggy_removeads"));
	}

	@Test
	public void paidRemoveAdsIsKeptAndAcknowledged() throws Exception
	{
		purchase("hoggy_removeads", true);
		assertTrue(billing.IsPurchaseSucceeded());
		assertEquals("Purchase succeeded!", billing.GetPurchaseResultText());
		assertEquals(billing.FindPurchase("hoggy_removeads").getPurchaseToken(), billing.GetPurchaseToken());
		assertEquals(billing.FindPurchase("hoggy_removeads").getOrderId(), billing.GetPurchaseOrderID());
		assertTrue(billing.IsPurchased("hoggy_removeads"));
		// The removeads product is acknowledged during the purchase, so a second
		// AcknowledgePurchase returns false.
		assertTrue(billing.FindPurchase("hoggy_removeads").isAcknowledged());
		assertFalse(billing.AcknowledgePurchase("hoggy_removeads"));

		// After consuming, the product is no longer owned, both right away and after a fresh list
		// is fetched and waited for.
		billing.ConsumePurchase("hoggy_removeads");
		assertFalse(billing.IsPurchased("hoggy_removeads"));
		EngineThread.call(() -> { billing.RehupPurchaseList(); billing.Wait(); return null; });
		assertFalse(billing.IsPurchased("hoggy_removeads"));
	}

	@Test
	public void paidConsumableIsConsumed() throws Exception
	{
		purchase("hoggy_coins100", true);
		assertTrue(billing.IsPurchaseSucceeded());
		// The coins product is consumed during the purchase. It is not owned and cannot be
		// consumed again, and each of these two lookups logs a null find, which makes the count of
		// two.
		assertFalse(billing.IsPurchased("hoggy_coins100"));
		assertFalse(billing.ConsumePurchase("hoggy_coins100"));
		assertEquals(2, GameViewTest.logged("RAPT> BILLING>FindPurchase null for [hoggy_coins100]").size());
	}

	@Test
	public void otherAnswersGiveTheirTexts() throws Exception
	{
		int[] codes = { BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.ITEM_UNAVAILABLE, BillingResponseCode.SERVICE_TIMEOUT, 99 };
		String[] texts = { "You already own this item!  No purchases were made!", "This item is not available to buy!",
			"The Google Play store is not responding!", "An unknown error occured!" };
		for (int i = 0; i < codes.length; i++)
		{
			// Feeds the listener directly with a bare response code and no purchases. Only
			// ITEM_ALREADY_OWNED counts as success, and the unlisted code 99 falls to the
			// unknown-error text.
			billing.purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(codes[i]), null);
			assertEquals(texts[i], billing.GetPurchaseResultText());
			assertEquals(i == 0, billing.IsPurchaseSucceeded());
		}
	}

	@Test
	public void shutdownIsHandled()
	{
		// Shutdown and an unknown query both return 0, but only the unknown one logs the unhandled
		// line.
		assertEquals(0, billing.Query("billing:shutdown", ""));
		assertEquals(0, billing.Query("billing:other", ""));
		assertEquals(1, GameViewTest.logged("RAPT> BILLING>Unhandled Query").size());
	}
}
