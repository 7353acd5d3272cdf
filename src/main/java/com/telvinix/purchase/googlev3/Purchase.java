/*
 * Parses purchase JSON into its productId and purchaseToken and keeps the raw text for toString.
 * Construction throws JSONException if either field is missing.
 */
package com.telvinix.purchase.googlev3;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOriginalJson;
	private final String mSku;
	private final String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		mOriginalJson = json;
		mSku = object.getString("productId");
		mToken = object.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
