/*
 * Defines the contract each store backend implements and routes backend results to
 * PurchaseManager, which forwards them to native callbacks.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;

import java.util.Map;

public abstract class AndroidPurchase {
	protected static final int CANCEL_ERROR_CODE = -2;
	protected static final int DEFAULT_ERROR_CODE = -1;
	
	/**
	 * Held per instance, so toggling it affects only the backend it was set on.
	 */
	protected boolean sIsDebug;

	public abstract void unlock(Map<String, String> param);

	public abstract void purchaseCurrency(Map<String, String> param);

	public abstract boolean isPurchased(String purchaseId);

	public abstract void consume(String purchaseId);

	public abstract void init(Activity activity, PostCallback postCallback, Map<String, String> param);

	public abstract void resume();

	public abstract void dispose();

	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	public void toggleDebugPurchase(boolean value) {
		sIsDebug = value;
	}

	/**
	 * Stores this backend in PurchaseManager's map under the given key, which PurchaseManager.init
	 * later looks up.
	 */
	protected void register(String clazz) {
		PurchaseManager.addPurchaseInstance(clazz, this);
	}

	protected void onSuccessfull(String purchaseId) {
		PurchaseManager.onSuccessfull(purchaseId);
	}

	protected void onFail(String purchaseId, int errorCode) {
		PurchaseManager.onFail(purchaseId, errorCode);
	}

	protected void onAlreadyPurchased(String purchaseId) {
		PurchaseManager.onAlreadyPurchased(purchaseId);
	}
}
