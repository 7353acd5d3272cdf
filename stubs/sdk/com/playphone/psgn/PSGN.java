/* Stand-in for the Playphone PSGN SDK, which no registry here serves: it keeps the properties set and
 * the actions asked of it; init fails without a secret key; a purchase restores an item already paid,
 * is paid only when a test's own call to pay() says so, and is otherwise cancelled unpaid. */
package com.playphone.psgn;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PSGN {
	public static final Map<String, String> properties = new HashMap<String, String>();
	public static final List<String> actions = new ArrayList<String>();
	private static final Set<String> sPaid = new HashSet<String>();
	private static String sPaying;
	private static PSGNBillingInterface sBilling;

	public static void pay(String itemId) {
		sPaying = itemId;
	}

	public static void setProperty(String key, String value, Context context) {
		properties.put(key, value);
	}

	public static void init(Context context, PSGNHandler handler) {
		String secretKey = properties.get(PSGNConst.PROPERTY_SECRET_KEY);
		if (secretKey == null || secretKey.trim().length() == 0) {
			handler.onFail(new HashMap<String, Object>());
		} else {
			handler.onComplete(new HashMap<String, Object>());
		}
	}

	public static void setBilling(PSGNBillingInterface billing) {
		sBilling = billing;
	}

	public static void doAction(String action) {
		actions.add(action);
	}

	public static void doAction(String action, HashMap<String, Object> values) {
		actions.add(action);
		if (!PSGNConst.PSGN_PURCHASE.equals(action) || sBilling == null) {
			return;
		}
		Object itemId = values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
		if (sPaid.contains(itemId)) {
			sBilling.onRestore(values);
		} else if (itemId.equals(sPaying)) {
			sPaying = null;
			sPaid.add(itemId.toString());
			sBilling.onSuccess(values);
		} else {
			sBilling.onCancel(values);
		}
	}
}
