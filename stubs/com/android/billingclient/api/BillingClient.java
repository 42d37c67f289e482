// Stand-in for Play Billing's BillingClient: a store that knows stubs/billing-catalogue.json and answers unpaid (every purchase flow ends USER_CANCELED) unless a test makes it paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

/**
 * Answers come on the main looper, as the store's would. The store side (the catalogue and the
 * purchases it issued and not yet consumed) is shared by every client in the process.
 *
 * <p>Unpaid, as here: it connects, answers product queries for catalogue ids only, launches a
 * purchase flow (OK) whose outcome is USER_CANCELED, finds no owned purchases, and consumes only
 * tokens it issued (else ITEM_NOT_OWNED).
 *
 * <p>Only tests may make it paid: with {@link #paidForTests} set, a purchase flow issues a
 * purchase (original JSON with orderId, packageName, productId, purchaseTime, purchaseState,
 * purchaseToken; signed by {@link #signerForTests}, or unsigned when that is null), and it stays
 * owned, and is returned by queryPurchasesAsync, until consumed. {@link #resetForTests} forgets
 * every issued purchase and makes the store unpaid again.
 *
 * <p>The catalogue is read from the class path resource {@code billing-catalogue.json}, or else
 * from the file {@code stubs/billing-catalogue.json} under the working directory.
 */
public class BillingClient {

	public static final class BillingResponseCode {
		public static final int FEATURE_NOT_SUPPORTED = -2;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {
		}
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";

		private ProductType() {
		}
	}

	/** Test hook: when true, a purchase flow completes and issues a purchase. */
	public static volatile boolean paidForTests = false;

	/** Test hook: signs an issued purchase's original JSON (returns the Base64 signature). */
	public static volatile Function<String, String> signerForTests = null;

	/** Test hook: when set, a purchase flow ends with this response code and no purchase. */
	public static volatile Integer flowAnswerForTests = null;

	/** Test hook: unpaid again, no signer, no set answer, and no issued purchase is owned any more. */
	public static void resetForTests() {
		paidForTests = false;
		signerForTests = null;
		flowAnswerForTests = null;
		synchronized (OWNED) {
			OWNED.clear();
		}
	}

	private static final String TAG = "BillingClient(stand-in)";
	/** The stand-in's answer for calls made while not connected. */
	private static final int SERVICE_DISCONNECTED = -1;
	private static final String CATALOGUE_RESOURCE = "billing-catalogue.json";
	private static final String CATALOGUE_FILE = "stubs/billing-catalogue.json";

	/** Issued, not yet consumed purchases by token, oldest first. */
	private static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();
	private static final Random RANDOM = new Random();
	private static List<ProductDetails> catalogue;

	private final Context context;
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean connected = false;
	private volatile boolean ended = false;

	private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
		this.context = context;
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			if (context == null) {
				throw new IllegalArgumentException("BillingClient needs a context.");
			}
			if (listener == null) {
				throw new IllegalArgumentException("BillingClient needs a purchases-updated listener.");
			}
			return new BillingClient(context, listener);
		}
	}

	public void startConnection(final BillingClientStateListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ended) {
					return;
				}
				connected = true;
				listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
			}
		});
	}

	public void endConnection() {
		ended = true;
		connected = false;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params,
			final ProductDetailsResponseListener listener) {
		final BillingResult res;
		final List<ProductDetails> found = new ArrayList<ProductDetails>();
		if (!connected) {
			res = result(SERVICE_DISCONNECTED, "Billing service is not connected.");
		} else {
			List<ProductDetails> known = catalogue();
			if (known == null) {
				res = result(BillingResponseCode.ERROR, "Product catalogue could not be read.");
			} else {
				for (QueryProductDetailsParams.Product product : params.getProductList()) {
					for (ProductDetails details : known) {
						if (details.getProductId().equals(product.getProductId())
								&& details.getProductType().equals(product.getProductType())) {
							found.add(details);
						}
					}
				}
				res = result(BillingResponseCode.OK, "");
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProductDetailsResponse(res, found);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!connected) {
			return result(SERVICE_DISCONNECTED, "Billing service is not connected.");
		}
		List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
		if (list.isEmpty() || list.get(0).getProductDetails() == null) {
			return result(BillingResponseCode.DEVELOPER_ERROR, "Details of the product must be provided.");
		}
		final ProductDetails details = list.get(0).getProductDetails();
		Log.i(TAG, "purchase flow for " + details.getProductId() + (paidForTests ? " (paid by a test)" : " (unpaid)"));

		final BillingResult outcome;
		final List<Purchase> purchases;
		Integer answer = flowAnswerForTests;
		if (answer != null) {
			outcome = result(answer, "Answer set by a test.");
			purchases = null;
		} else if (ownedProduct(details.getProductId())) {
			outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
			purchases = null;
		} else if (!paidForTests) {
			outcome = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
			purchases = null;
		} else {
			outcome = result(BillingResponseCode.OK, "");
			purchases = Collections.singletonList(issuePurchase(details.getProductId()));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases);
			}
		});
		return result(BillingResponseCode.OK, "");
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final BillingResult res;
		final List<Purchase> found = new ArrayList<Purchase>();
		if (!connected) {
			res = result(SERVICE_DISCONNECTED, "Billing service is not connected.");
		} else {
			// Every purchase this store issues is a one-time (in-app) product.
			if (ProductType.INAPP.equals(params.getProductType())) {
				synchronized (OWNED) {
					found.addAll(OWNED.values());
				}
			}
			res = result(BillingResponseCode.OK, "");
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(res, found);
			}
		});
	}

	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
		final String token = params.getPurchaseToken();
		final BillingResult res;
		if (!connected) {
			res = result(SERVICE_DISCONNECTED, "Billing service is not connected.");
		} else {
			boolean removed;
			synchronized (OWNED) {
				removed = token != null && OWNED.remove(token) != null;
			}
			res = removed ? result(BillingResponseCode.OK, "")
					: result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(res, token);
			}
		});
	}

	// ------------------------------------------------------------------------------ store side

	private static BillingResult result(int code, String message) {
		return new BillingResult(code, message);
	}

	private static boolean ownedProduct(String productId) {
		synchronized (OWNED) {
			for (Purchase p : OWNED.values()) {
				if (productId.equals(p.getProductId())) {
					return true;
				}
			}
		}
		return false;
	}

	private Purchase issuePurchase(String productId) {
		String token = randomLetters(64);
		String orderId = "GPA." + randomDigits(4) + "-" + randomDigits(4) + "-" + randomDigits(4) + "-" + randomDigits(5);
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", orderId);
			json.put("packageName", context.getPackageName());
			json.put("productId", productId);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("purchaseToken", token);
			String original = json.toString();
			Function<String, String> signer = signerForTests;
			String signature = signer != null ? signer.apply(original) : "";
			Purchase purchase = new Purchase(original, signature);
			synchronized (OWNED) {
				OWNED.put(token, purchase);
			}
			return purchase;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String randomLetters(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append((char) ('a' + RANDOM.nextInt(26)));
		}
		return sb.toString();
	}

	private static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}

	/** The catalogue, read once; null when it can't be read. */
	private static synchronized List<ProductDetails> catalogue() {
		if (catalogue != null) {
			return catalogue;
		}
		try {
			String text = readCatalogue();
			if (text == null) {
				Log.e(TAG, "no " + CATALOGUE_RESOURCE + " on the class path and no " + CATALOGUE_FILE);
				return null;
			}
			JSONArray products = new JSONObject(text).getJSONArray("products");
			List<ProductDetails> list = new ArrayList<ProductDetails>();
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				list.add(new ProductDetails(p.getString("productId"), p.getString("type"),
						p.getString("title"), p.getString("price")));
			}
			catalogue = list;
			return catalogue;
		} catch (IOException | JSONException e) {
			Log.e(TAG, "product catalogue could not be read", e);
			return null;
		}
	}

	private static String readCatalogue() throws IOException {
		InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE_RESOURCE);
		if (in == null) {
			File file = new File(System.getProperty("user.dir"), CATALOGUE_FILE);
			if (!file.isFile()) {
				return null;
			}
			in = new FileInputStream(file);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
