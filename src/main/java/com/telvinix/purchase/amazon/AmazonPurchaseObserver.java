/*
 * Receives Amazon in-app purchase callbacks and records owned SKUs as booleans in a private
 * preferences file. Callers store each request id with its purchase id before the response
 * arrives, because onPurchaseResponse maps back through that table. On success the flag is
 * persisted and the purchase singleton is notified; any other status reports a failure. Update
 * responses mark every listed receipt's SKU as owned and save the paging offset.
 */
package com.telvinix.purchase.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.telvinix.WaitActivity;

import java.util.HashMap;
import java.util.Map;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
	private static final String OFFSET = "offset";
	private static final String PURCHASINGSTATES = "PurchasingStates";

	private final SharedPreferences settings;
	/**
	 * Maps request id to purchase id. Each response removes its entry, so a second response for
	 * the same request finds null.
	 */
	private final Map<String, String> purchaseIds = new HashMap<String, String>();

	public AmazonPurchaseObserver(Activity activity) {
		super(activity);
		settings = activity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
	}

	public boolean isPurchased(String purchaseId) {
		return settings.getBoolean(purchaseId, false);
	}

	public void storeRequestID(String purchaseId, String requestId) {
		purchaseIds.put(requestId, purchaseId);
	}

	public void clearPurchase(String purchaseId) {
		settings.edit().putBoolean(purchaseId, false).commit();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String purchaseId = purchaseIds.remove(response.getRequestId());
		// The wait screen is closed on every outcome, before the result is reported.
		WaitActivity.close();
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			settings.edit().putBoolean(purchaseId, true).commit();
			AmazonPurchase.instance.onSuccessfull(purchaseId);
		} else {
			AmazonPurchase.instance.onFail(purchaseId, -1);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		SharedPreferences.Editor editor = settings.edit();
		for (Receipt receipt : response.getReceipts()) {
			editor.putBoolean(receipt.getSku(), true);
		}
		// The offset is stored as text in the same file as the purchase flags.
		editor.putString(OFFSET, response.getOffset().toString());
		editor.commit();
	}
}
