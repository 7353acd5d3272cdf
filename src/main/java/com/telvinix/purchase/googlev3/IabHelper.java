/*
 * Wraps the Google Play in-app billing v3 service. startSetup binds to the store's billing service
 * and reports whether inapp items are supported; inventory queries, purchases and consumes then
 * call the bound remote service. Queries and consumes run on new threads and deliver results on
 * the main looper through a shared handler. A purchase opens the store's buy screen and completes
 * only when the host activity passes its result to handleActivityResult. Purchase data is kept
 * only if its RSA signature verifies against the Base64 public key given at construction.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.telvinix.diag.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Package-visible so IabResult can test for success.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String TAG = "IabHelper";

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Tied to the main looper, so callbacks posted from worker threads run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Set when the service connects and cleared on disconnect or dispose. Queries, purchases and
	 * consumes call through it, so setup must have connected first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Kept with the listener so handleActivityResult can ignore results meant for other requests.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String publicKey) {
		mContext = context;
		mPublicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup completes in this callback; bindService returning true only means the bind was
		// started.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// A remote failure here is reported as the generic error code.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 support"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If the bind cannot start at all, the listener hears billing unavailable right away.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					// Runs on a worker thread because it is a blocking remote call; the null
					// continuation token starts from the first page.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					response = owned.getInt(RESPONSE_CODE);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The three lists are read in step by index, so entry i of each describes
						// the same purchase. Every SKU enters the SKU map, but only purchases
						// whose signature verifies reach the purchase map, which is what
						// hasPurchase checks.
						for (int i = 0; i < skus.size(); i++) {
							inventory.mSkuMap.put(skus.get(i), ITEM_TYPE_INAPP);
							Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
							if (purchase != null) {
								inventory.mPurchaseMap.put(purchase.getSku(), purchase);
							}
						}
					}
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				// A bad signature does not change the response code: the query still reports
				// success, with that item left out.
				final IabResult result = new IabResult(response, "Inventory query");
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Requests a buy intent with an empty developer payload and launches it for a result on the
	 * given activity. The request code and listener are saved only once the intent is obtained. A
	 * non-OK code or a send failure goes straight to the listener with a null purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buyIntent = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntent.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Cleared so a later result for this request code is ignored.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Buy intent not sent: " + e), null);
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or results arriving with no pending purchase, are left
		// to other handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before calling out, so each purchase is reported only once.
		mPurchaseListener = null;
		if (mDebugLog) {
			Log.d(TAG, "Purchase result " + resultCode + ": " + (data == null ? null : data.getExtras()));
		}
		// Fails when the activity result is not OK, data is missing, or the store code is not OK.
		// A missing code reads as 0 and counts as OK. RESULT_CANCELED maps to user canceled;
		// everything else maps to the generic error.
		if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED
					? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR, "Purchase not completed"), null);
			return;
		}
		// A store-approved purchase whose signature does not check is still reported as a
		// verification failure, with a null purchase.
		Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		listener.onIabPurchaseFinished(purchase == null
				? new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
	}

	/**
	 * Consumes by purchase token on a worker thread. It then reports the raw response code on the
	 * main thread, with the same purchase.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Unbinds only if setup created a connection; clearing both fields makes a second call do
	 * nothing.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Returns the parsed purchase only when the SHA1withRSA signature over the UTF-8 bytes of data
	 * verifies. The key is an X.509 public key decoded from Base64. A bad key, bad Base64, a
	 * failed check, or JSON without productId or purchaseToken each give null after a warning.
	 */
	private Purchase verifiedPurchase(String data, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return new Purchase(data);
			}
			Log.w(TAG, "Purchase signature does not verify: " + data);
		} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
			Log.w(TAG, "Purchase not verified: " + e);
		}
		return null;
	}
}
