/* Stand-in for the Amazon IAP SDK's purchase updates response (see PurchasingManager). */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {
	private final Set<Receipt> mReceipts;
	private final Offset mOffset;

	PurchaseUpdatesResponse(Set<Receipt> receipts, Offset offset) {
		mReceipts = receipts;
		mOffset = offset;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Offset getOffset() {
		return mOffset;
	}
}
