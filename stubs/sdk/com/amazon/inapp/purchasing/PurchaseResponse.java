/* Stand-in for the Amazon IAP SDK's purchase response (see PurchasingManager). */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
	/**
	 * Only two statuses here; the SDK's enum also has INVALID_SKU and ALREADY_ENTITLED.
	 */
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		mRequestId = requestId;
		mStatus = status;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}
}
