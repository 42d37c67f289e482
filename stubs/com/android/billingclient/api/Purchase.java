// Stand-in for Play Billing's Purchase: a purchase as its original JSON and signature, with the fields the plug-in reads.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	/** In the original JSON, purchaseState 0 means purchased. */
	private static final int JSON_STATE_PURCHASED = 0;
	private static final int STATE_OTHER = 0;

	private final String originalJson;
	private final String signature;
	private final JSONObject parsed;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.parsed = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getPurchaseToken() {
		return parsed.optString("purchaseToken");
	}

	public int getPurchaseState() {
		return parsed.optInt("purchaseState", -1) == JSON_STATE_PURCHASED
				? PurchaseState.PURCHASED : STATE_OTHER;
	}

	String getProductId() {
		return parsed.optString("productId");
	}

	@Override
	public String toString() {
		return "Purchase{" + originalJson + "}";
	}

	public static final class PurchaseState {
		public static final int PURCHASED = 1;

		private PurchaseState() {
		}
	}
}
