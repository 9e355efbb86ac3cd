/*
 * Filled by IabHelper.queryInventoryAsync straight into the package-private maps; callers only
 * read it, and a SKU absent from a map gives null.
 */
package com.belvonix.slidecircus.gp.util;

import java.util.HashMap;
import java.util.Map;

/** What a query of the store found: the products' details and the purchases owned, by product id. */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public int getSkuCount() { return mSkuMap.size(); }
	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
