/* Stand-in for the Amazon In-App Purchasing SDK, which no registry here serves. It answers the observer
 * on the main thread: a purchase fails unpaid unless a test's own call to pay() names its sku; the
 * paid skus, in order, are the purchase updates, and an offset is a position in them. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PurchasingManager {
	private static final List<String> sPaid = new ArrayList<String>();
	private static BasePurchasingObserver sObserver;
	private static String sPaying;
	private static int sRequests;

	public static void pay(String sku) {
		sPaying = sku;
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = String.valueOf(++sRequests);
		final boolean paid = sku.equals(sPaying);
		if (paid) {
			sPaying = null;
			sPaid.add(sku);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				sObserver.onPurchaseResponse(new PurchaseResponse(requestId, paid
						? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : sPaid.subList(Integer.parseInt(offset.toString()), sPaid.size())) {
			receipts.add(new Receipt(sku));
		}
		final Offset next = Offset.fromString(String.valueOf(sPaid.size()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(receipts, next));
			}
		});
		return String.valueOf(++sRequests);
	}
}
