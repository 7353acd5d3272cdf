/*
 * Holds the SKUs and verified purchases filled in by the inventory query; hasPurchase sees only
 * verified ones.
 */
package com.telvinix.purchase.googlev3;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, String> mSkuMap = new HashMap<String, String>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
