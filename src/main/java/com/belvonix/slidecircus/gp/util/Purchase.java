/*
 * Keeps productId and purchaseToken plus the whole JSON for toString; absent fields become empty
 * strings through optString, while text that is not JSON throws JSONException.
 */
package com.belvonix.slidecircus.gp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it, read from the store's JSON. */
public class Purchase {
	String mSku, mToken, mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String toString() { return "Purchase: " + mOriginalJson; }
}
