/* Stand-in for Play Billing's QueryProductDetailsParams (not available here): the products asked for. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams
{
	List<Product> mProductList;

	public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
	public QueryProductDetailsParams setProductList(List<Product> productList) { mProductList = productList; return this; }
	public QueryProductDetailsParams build() { return this; }

	public static class Product
	{
		String mProductId;

		public static Product newBuilder() { return new Product(); }
		public Product setProductId(String productId) { mProductId = productId; return this; }
		/**
		 * The product type is dropped here, unlike Play Billing, which keeps it on the product.
		 */
		public Product setProductType(String productType) { return this; }
		public Product build() { return this; }
	}
}
