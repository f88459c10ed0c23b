/* Stand-in for Play Billing's BillingFlowParams (not available here): the product to buy. */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
	List<ProductDetailsParams> mProductDetailsParamsList;

	public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
	public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) { mProductDetailsParamsList = list; return this; }
	/**
	 * build() checks nothing, whereas Play Billing's builder throws when no product details were
	 * set.
	 */
	public BillingFlowParams build() { return this; }

	public static class ProductDetailsParams
	{
		ProductDetails mProductDetails;

		public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
		public ProductDetailsParams setProductDetails(ProductDetails productDetails) { mProductDetails = productDetails; return this; }
		public ProductDetailsParams build() { return this; }
	}
}
