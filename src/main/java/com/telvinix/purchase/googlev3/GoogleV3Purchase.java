/*
 * Wraps Google Play billing v3 through IabHelper behind AndroidPurchase, as a singleton whose
 * helper, activity, known purchases and debug queue are static. init creates the helper and starts
 * setup, and a successful setup queries the inventory, which refreshes sPurchases and reports
 * owned skus as successes. A purchase marks the sku PENDING in shared preferences and launches the
 * billing flow. Its result arrives through handleActivityResult and the purchase listener, which
 * store PURCHASED or AVAILABLE and notify the manager. isPurchased and consume read per-sku state,
 * stored as enum ordinals, from the "PurchasingStates" preferences.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class GoogleV3Purchase extends AndroidPurchase {
	private static final String TAG = "BillingV3Wrapper";
	private static final String TEST_SKU = "android.test.purchased";
	/**
	 * Passed to launchPurchaseFlow so the activity result forwarded through handleActivityResult
	 * can be tied to this flow.
	 */
	static final int RC_REQUEST = 12379;
	private static final String PURCHASING_STATES = "PurchasingStates";

	private static IabHelper sHelper;
	private static String sPublicKey;
	private static Activity sActivity;
	private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
	/**
	 * In debug mode every purchase uses the test sku, so the real skus are queued here in request
	 * order and polled back when results are reported; poll returns null on an empty queue.
	 */
	private static LinkedList<String> sSkus = new LinkedList<String>();

	public static final GoogleV3Purchase instance = new GoogleV3Purchase();

	@Override
	public void unlock(Map<String, String> param) {
		if (param != null) {
			startPurchase(param.get("purchaseId"));
		}
	}

	@Override
	public void purchaseCurrency(Map<String, String> param) {
		unlock(param);
	}

	@Override
	public boolean isPurchased(String sku) {
		String localskuId = sku;
		if (sIsDebug) {
			localskuId = TEST_SKU;
		}
		// With debug on, the state is read for the test sku, so every sku reports the same state.
		return readPurchaseState(localskuId) == PurchaseStates.PURCHASED
			.ordinal();
	}

	@Override
	public void consume(String sku) {
		String localskuId = sku;
		if (sIsDebug) {
			localskuId = TEST_SKU;
		}
		Purchase purchase = sPurchases.get(localskuId);
		// A consume request is sent only when a Purchase object is known for the sku and its
		// stored state is PURCHASED; otherwise the call does nothing.
		if (purchase != null
			&& readPurchaseState(localskuId) == PurchaseStates.PURCHASED
				.ordinal()) {
			sHelper.consumeAsync(purchase, sConsumeFinishedListener);
		}
	}

	@Override
	public void init(Activity activity, PostCallback postCallback, Map<String, String> param) {
		if (param != null) {
			init(activity, param.get("publicKey"));
		}
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		if (sHelper != null) {
			sHelper.dispose();
		}
		sHelper = null;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// init must have run first, since sHelper is created there and dispose sets it back to
		// null.
		sHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccessfull(String sku) {
		super.onSuccessfull(sku);
	}

	@Override
	public void onAlreadyPurchased(String sku) {
		super.onAlreadyPurchased(sku);
	}

	@Override
	public void onFail(String sku, int errorCode) {
		super.onFail(sku, errorCode);
	}

	// Private section.

	private GoogleV3Purchase() {
	}

	private void init(Activity activity, String publicKey) {
		sActivity = activity;
		sPublicKey = publicKey;
		sHelper = new IabHelper(sActivity, sPublicKey);
		sHelper.enableDebugLogging(true);
		sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
				} else {
					Log.d(TAG, "Setup successful. Querying inventory.");
					// The inventory is queried only after setup succeeds; on failure the error is
					// logged and no state changes.
					sHelper.queryInventoryAsync(sGotInventoryListener);
				}
			}
		});
	}

	private void startPurchase(String sku) {
		String localSku = sku;
		if (sIsDebug) {
			localSku = TEST_SKU;
		}
		// Example in debug mode: startPurchase("coins") writes PENDING (1) under
		// "android.test.purchased" and queues "coins"; a successful result then writes PURCHASED
		// (2) there and reports "coins".
		changePurchaseState(localSku, PurchaseStates.PENDING.ordinal());
		if (sIsDebug) {
			sSkus.addLast(sku);
		}
		sHelper.launchPurchaseFlow(sActivity, localSku, RC_REQUEST, sPurchaseFinishedListener);
	}

	private void changePurchaseState(String sku, int state) {
		SharedPreferences settings = sActivity.getSharedPreferences(
			PURCHASING_STATES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(sku, state);
		editor.commit();
	}

	private int readPurchaseState(String sku) {
		SharedPreferences settings = sActivity.getSharedPreferences(
			PURCHASING_STATES, Context.MODE_PRIVATE);
		// A sku with no stored entry counts as AVAILABLE (ordinal 0).
		return settings.getInt(sku, PurchaseStates.AVAILABLE.ordinal());
	}

	// Listeners.

	// Called when consumption is complete
	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
				+ ", result: " + result);
			if (result.isSuccess()) {
				// Only a successful consumption resets the stored state to AVAILABLE; after a
				// failed one the state is unchanged.
				instance.changePurchaseState(purchase.getSku(),
						PurchaseStates.AVAILABLE.ordinal());
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");
				// The map is replaced rather than merged, so it holds only the purchases from the
				// latest inventory.
				sPurchases.clear();
				sPurchases.putAll(inventory.mPurchaseMap);

				Set<String> ownedSkus = inventory.mSkuMap.keySet();
				for (String ownedSku : ownedSkus) {
					if (inventory.hasPurchase(ownedSku)) {
						instance.purchaseSuccessfull(ownedSku);
					}
				}
			}

			Log.d(TAG, "Initial inventory query finished.");
		}
	};

	// Callback for when a purchase is finished
	private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				// The failure is reported with an empty sku; in debug mode purchaseFailed reports
				// the queued sku instead.
				instance.purchaseFailed("");
			} else if (result.isSuccess()) {
				Log.d(TAG, "Purchase successful.");
				String sku = purchase.getSku();

				sPurchases.put(sku, purchase);
				instance.purchaseSuccessfull(sku);
			}
		}
	};

	private void purchaseSuccessfull(String sku) {
		String localSku = sku;
		if (sIsDebug) {
			localSku = TEST_SKU;
		}

		// purchase successful
		changePurchaseState(localSku,
				PurchaseStates.PURCHASED.ordinal());
		if (sIsDebug) {
			// In debug mode every success polls the queue, including successes from the inventory
			// query, so reported skus follow the order of sSkus.
			localSku = sSkus.poll();
			instance.onSuccessfull(localSku);

		} else {
			instance.onSuccessfull(sku);
		}
	}

	private void purchaseFailed(String sku) {
		String localSku = sku;
		if (sIsDebug) {
			localSku = TEST_SKU;
		}

		// purchase failed
		changePurchaseState(localSku,
				PurchaseStates.AVAILABLE.ordinal());
		if (sIsDebug) {
			localSku = sSkus.poll();
			instance.onFail(localSku, DEFAULT_ERROR_CODE);
		} else {
			instance.onFail(sku, DEFAULT_ERROR_CODE);
		}
	}

	/**
	 * States are stored by ordinal, so reordering these constants changes the meaning of values
	 * already saved.
	 */
	private enum PurchaseStates {
		AVAILABLE, PENDING, PURCHASED
	}
}
