package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.purchase.amazon.AmazonPurchase;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;
import com.telvinix.purchase.playphone.PlayphonePurchase;
import com.telvinix.purchase.tstore.TStorePurchase;

import java.util.HashMap;
import java.util.Map;

public final class PurchaseManager {
	private static AndroidPurchase sPurchase;
	private static Map<String, AndroidPurchase> sPurchaseMap = new HashMap<String, AndroidPurchase>();
	private static PostCallback sPostCallback;
	private static Activity sActivity;

	//initialize PurchaseLibraries
	static{
		TStorePurchase.instance.register("TStore");
		AmazonPurchase.instance.register("Amazon");
		GoogleV3Purchase.instance.register("GooglePlay");
		PlayphonePurchase.instance.register("Playphone");
	}
	
	private PurchaseManager(){
		
	}
	
	/**
	 * Selects and initializes the purchase provider
	 * 
	 * @param clazz
	 *            PurchaseProvider (TStore/GooglePlay...)
	 * @param param
	 *            provider parameters (e.g. publicKey for GooglePlay)
	 */
	public static void init(Activity activity, PostCallback postCallback, final String clazz, final Map<String, String> param) {
		sActivity = activity;
		sPostCallback = postCallback;
		sPurchase = sPurchaseMap.get(clazz);

		if (sPurchase != null) {
			sPurchase.init(sActivity, sPostCallback, param);
		}
	}

	/**
	 * Call at activity resume method
	 */
	public static void resume() {
		if (sPurchase != null) {
			sPurchase.resume();
		}
	}

	/**
	 * Releases the current purchase provider
	 */
	public static void dispose() {
		if (sPurchase != null) {
			sPurchase.dispose();
		}
	}

	/**
	 * Call at activity onActivityResult method
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sPurchase != null) {
			sPurchase.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public static void addPurchaseInstance(String clazz, AndroidPurchase purchaseInstance) {
		sPurchaseMap.put(clazz, purchaseInstance);
	}

	public static void onSuccessfull(String productCode) {
		OnSuccessfull(productCode);
	}

	public static void onFail(String productCode, int nReason) {
		OnFail(productCode, nReason);
	}

	public static void onAlreadyPurchased(String productCode) {
		OnAlreadyPurchased(productCode);
	}

	/**
	 * Call for unlocking item like advertising remove
	 * 
	 * @param param
	 *            (purchaseId)
	 */
	public static void unlock(Map<String, String> param) {
		if (sPurchase != null) {
			sPurchase.unlock(param);
		}
	}

	/**
	 * Call for purchase item which can be purchased multiple times like
	 * currency
	 * 
	 * @param param
	 *            (purchaseId)
	 */
	public static void purchaseCurrency(Map<String, String> param) {
		if (sPurchase != null) {
			sPurchase.purchaseCurrency(param);
		}
	}

	/**
	 * Call for check purchase item (NOT CURRENCY)
	 */
	public static boolean isPurchased(String purchaseId) {
		if (sPurchase != null) {
			return sPurchase.isPurchased(purchaseId);
		}
		return false;
	}

	/**
	 * Call for consuming item
	 */
	public static void consume(String purchaseId) {
		if (sPurchase != null) {
			sPurchase.consume(purchaseId);
		}
	}

	/**
	 * Call for tester purchase
	 */
	public static void toggleDebugPurchase(boolean isDebug) {
		if (sPurchase != null) {
			sPurchase.toggleDebugPurchase(isDebug);
		}
	}

	private static native void OnSuccessfull(String productCode);

	private static native void OnFail(String productCode, int nReason);

	private static native void OnAlreadyPurchased(String productCode);

}
