/* Stand-in for Play Billing's ProductDetails (not available here): the product's id. */
package com.android.billingclient.api;

public class ProductDetails
{
	private final String mProductId;

	ProductDetails(String productId) { mProductId = productId; }

	public String getProductId() { return mProductId; }
}
