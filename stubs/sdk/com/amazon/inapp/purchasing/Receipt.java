/* Stand-in for the Amazon IAP SDK's receipt (see PurchasingManager). */
package com.amazon.inapp.purchasing;

public final class Receipt {
	private final String mSku;

	Receipt(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
