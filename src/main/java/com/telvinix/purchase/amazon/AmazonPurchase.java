/*
 * Adapts the Amazon PurchasingManager client to the AndroidPurchase interface as a singleton that
 * keeps its state in static fields. init must run before any other call, because it stores the
 * activity and creates the observer that later calls read. After registering that observer, init
 * asks for purchase updates from a saved offset. unlock and purchaseCurrency start the same
 * purchase flow, while isPurchased and consume delegate to the observer.
 */
package com.telvinix.purchase.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.telvinix.PostCallback;
import com.telvinix.WaitActivity;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Map;

public final class AmazonPurchase extends AndroidPurchase {
	private static final String OFFSET = "offset";
	private static final String PURCHASINGSTATES = "PurchasingStates";

	private static Activity activity;
	private static AmazonPurchaseObserver purchasingObserver;

	public static final AmazonPurchase instance = new AmazonPurchase();

	private AmazonPurchase() {
	}

	public void unlock(Map<String, String> param) {
		if (param != null) {
			startPurchase(param.get("purchaseId"));
		}
	}

	public void purchaseCurrency(Map<String, String> param) {
		unlock(param);
	}

	public boolean isPurchased(String purchaseId) {
		return purchasingObserver.isPurchased(purchaseId);
	}

	public void consume(String purchaseId) {
		clearPurchase(purchaseId);
	}

	public void init(Activity activity, PostCallback postCallback, Map<String, String> param) {
		initManager(activity);
		updatePurchase();
	}

	public void resume() {
	}

	public void dispose() {
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onSuccessfull(String purchaseId) {
		super.onSuccessfull(purchaseId);
	}

	@Override
	public void onFail(String purchaseId, int errorCode) {
		super.onFail(purchaseId, errorCode);
	}

	private static void initManager(Activity act) {
		activity = act;
		purchasingObserver = new AmazonPurchaseObserver(activity);
		PurchasingManager.registerObserver(purchasingObserver);
	}

	/**
	 * A waiting screen is started first, with FLAG_ACTIVITY_NEW_TASK. The request id returned by
	 * the purchase request is then handed to the observer under purchaseId, so the asynchronous
	 * response can be matched to that product.
	 */
	private static void startPurchase(String purchaseId) {
		Intent intent = new Intent(activity, WaitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);

		String requestId = PurchasingManager.initiatePurchaseRequest(purchaseId);
		purchasingObserver.storeRequestID(purchaseId, requestId);
	}

	private static void updatePurchase() {
		SharedPreferences settings = activity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
		// The offset is read from the "PurchasingStates" preferences under "offset". When nothing
		// is stored it falls back to Offset.BEGINNING, so a first run asks for updates from the
		// start.
		Offset offset = Offset.fromString(settings.getString(OFFSET, Offset.BEGINNING.toString()));

		PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}

	private static void clearPurchase(String purchaseRequestId) {
		purchasingObserver.clearPurchase(purchaseRequestId);
	}
}
