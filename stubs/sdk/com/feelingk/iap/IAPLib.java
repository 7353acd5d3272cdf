/* Stand-in for the T Store in-app purchase library, which no registry here serves: a purchase request
 * completes only for the pid a test's own call to pay() names; otherwise the buyer dismisses the
 * store's purchase screen unpaid. */
package com.feelingk.iap;

import android.content.Context;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public final class IAPLib {
	public interface OnClientListener {
		Boolean onItemQueryComplete();

		void onItemPurchaseComplete();

		void onItemAuthInfo(ItemAuthInfo itemAuth);

		void onError(int errorCategory, int errorCode);

		void onItemUseQuery(ItemUse itemUse);

		void onWholeQuery(ItemAuth[] itemAuths);

		void onDlgError();

		void onDlgPurchaseCancel();

		void onJoinDialogCancel();

		void onDlgAutoPurchaseInfoCancel();

		void onPurchaseDismiss();
	}

	private static OnClientListener sListener;
	private static String sPaying;

	public static void pay(String pid) {
		sPaying = pid;
	}

	public static void init(Context context, String aid, OnClientListener listener) {
		sListener = listener;
	}

	public static void sendItemPurchaseRequest(String pid) {
		if (pid.equals(sPaying)) {
			sPaying = null;
			sListener.onItemPurchaseComplete();
		} else {
			sListener.onPurchaseDismiss();
		}
	}
}
