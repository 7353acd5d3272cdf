/*
 * Runs a T store purchase from static settings. initSettings, the message setters and setPid must
 * all be called before the activity starts, because onCreate reads them. onCreate initialises the
 * store library and shows a confirm dialog. Confirming sends the purchase request for the stored
 * product id; declining opens a second dialog that consumes the item, reports failure and
 * finishes. close and setAvailableAndClose finish the live screen through the static instance,
 * showing a short toast.
 */
package com.telvinix.purchase.tstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.feelingk.iap.IAPLib;
import com.telvinix.R;

public class TStoreActivity extends Activity {
	private static String sAid;
	private static IAPLib.OnClientListener sListener;
	private static String sPid;
	private static String sPurchaseTitle;
	private static String sPurchaseMessage;
	private static String sCancelTitle;
	private static String sCancelMessage;
	/**
	 * Set in onCreate; the static dialog and finish helpers use it, so they need a created
	 * instance.
	 */
	private static TStoreActivity sInstance;

	public static void initSettings(String aid, IAPLib.OnClientListener listener) {
		sAid = aid;
		sListener = listener;
	}

	public static void setMessages(String purchaseTitle, String purchaseMessage, String cancelTitle, String cancelMessage) {
		setPurchaseMessages(purchaseTitle, purchaseMessage);
		sCancelTitle = cancelTitle;
		sCancelMessage = cancelMessage;
	}

	public static void setPurchaseMessages(String purchaseTitle, String purchaseMessage) {
		sPurchaseTitle = purchaseTitle;
		sPurchaseMessage = purchaseMessage;
	}

	public static void setPid(String pid) {
		sPid = pid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		IAPLib.init(this, sAid, sListener);
		// Not cancelable, so the user has to pick one of the two buttons.
		new AlertDialog.Builder(this)
				.setTitle(sPurchaseTitle)
				.setMessage(sPurchaseMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.tstore_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						IAPLib.sendItemPurchaseRequest(sPid);
					}
				})
				.setNegativeButton(R.string.tstore_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showCancelPurchaseDialog();
					}
				})
				.show();
	}

	/**
	 * Public and static, so it can also be raised from outside. Its OK button consumes the stored
	 * product, reports failure and finishes.
	 */
	public static void showCancelPurchaseDialog() {
		new AlertDialog.Builder(sInstance)
				.setTitle(sCancelTitle)
				.setMessage(sCancelMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.tstore_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TStorePurchase.instance.consume(sPid);
						TStorePurchase.fail();
						sInstance.finish();
					}
				})
				.show();
	}

	public static void close() {
		finish(R.string.tstore_success);
	}

	/**
	 * Consumes the stored product id, then finishes with the error toast rather than the success
	 * one.
	 */
	public static void setAvailableAndClose() {
		TStorePurchase.instance.consume(sPid);
		finish(R.string.tstore_error);
	}

	private static void finish(int message) {
		Toast.makeText(sInstance, message, Toast.LENGTH_SHORT).show();
		sInstance.finish();
	}
}
