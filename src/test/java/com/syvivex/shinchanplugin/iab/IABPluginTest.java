/*
 * Exercises IABPlugin from Unity's side, over billing classes that the test steers through
 * BillingClient's static test fields (paidForTests, flowAnswerForTests and signerForTests), which
 * resetForTests clears. Each test starts the launcher and initializes the plugin with a product id
 * list and a public key made once for the class. It then idles the main looper so posted billing
 * callbacks run, and reads the last message sent to Unity. Receipts waiting for the game's grant
 * are kept as a JSON array under RawReceiptData in the default shared preferences, and queue reads
 * them back.
 */
package com.syvivex.shinchanplugin.iab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** In-app billing from Unity's side, over the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {

	/**
	 * A JSON array of product ids, in the form init takes; gem_999 is expected to be missing from
	 * the store's catalogue.
	 */
	private static final String IDS = "[\"coin_100\",\"coin_500\",\"coin_1200\",\"gem_999\"]";
	private static KeyPair keys;
	/**
	 * The public half of the key pair, X.509-encoded and then Base64, in the form passed to init.
	 */
	private static String publicKey;

	private Activity activity;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	@Before
	public void reset() {
		// Clears the billing test fields, so a paid flag, a forced answer or a signer does not
		// carry over between tests.
		BillingClient.resetForTests();
		UnityPlayer.messages.clear();
	}

	private static void signWith(PrivateKey key) {
		// The signer signs each purchase's data with SHA1withRSA over its UTF-8 bytes and returns
		// Base64, which the plugin checks against publicKey. Checked exceptions are wrapped in
		// IllegalStateException because the lambda cannot throw them.
		BillingClient.signerForTests = data -> {
			try {
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initSign(key);
				s.update(data.getBytes(StandardCharsets.UTF_8));
				return Base64.getEncoder().encodeToString(s.sign());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher, as the game does, and runs init as Unity calls it. */
	private IABPlugin start(String ids) {
		// activity is kept for queue(), which reads that activity's default preferences.
		activity = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		IABPlugin iab = IABPlugin.getInstance();
		iab.init(false, ids, publicKey);
		// Idling runs whatever work init posted before the test goes on.
		idle();
		return iab;
	}

	/** Started, with the product list fetched (purchases are launched only for listed products). */
	private IABPlugin startWithProducts() {
		IABPlugin iab = start(IDS);
		assertTrue(iab.requestProductList());
		idle();
		// Clearing drops the ReceiveProductList message, so last() sees only what the test itself
		// triggers.
		UnityPlayer.messages.clear();
		return iab;
	}

	private static String[] last() {
		// Throws if no message has been sent, since index -1 is out of range.
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	private static void assertFailed(String errorType) {
		assertArrayEquals(new String[] { "PurchaseController__", "FailedPurchase", errorType }, last());
	}

	private JSONArray queue() throws Exception {
		String json = PreferenceManager.getDefaultSharedPreferences(activity).getString("RawReceiptData", null);
		// Returns null when the key is absent, which the tests use to show that the key was
		// deleted.
		return json == null ? null : new JSONArray(json);
	}

	@Test
	public void productListThenUnpaidPurchaseFails() throws Exception {
		IABPlugin iab = start(IDS);
		assertTrue(iab.requestProductList());
		idle();

		// The product list is a JSON object keyed by product id, each entry with a name and a
		// price.
		assertEquals("ReceiveProductList", last()[1]);
		JSONObject list = new JSONObject(last()[2]);
		assertEquals(3, list.length());		// gem_999 is not in the store's catalogue
		assertEquals("コイン 500枚", list.getJSONObject("coin_500").getString("name"));
		assertEquals("¥1,200", list.getJSONObject("coin_1200").getString("price"));

		assertTrue(iab.canMakePurchase());
		iab.execution("coin_100", "");
		idle();
		assertFailed("9001");			// the unpaid store: the user canceled
		// A canceled purchase queues no receipt.
		assertNull(queue());
	}

	@Test
	public void paidPurchaseIsGrantedConsumedAndResumed() throws Exception {
		// With paidForTests set, the flow completes a purchase, and the signer that uses the
		// matching private key makes its signature check out.
		BillingClient.paidForTests = true;
		signWith(keys.getPrivate());
		IABPlugin iab = startWithProducts();

		iab.execution("coin_500", "");
		idle();
		assertEquals("SucceedPurchase", last()[1]);
		JSONObject sent = new JSONObject(last()[2]);
		String receipt = sent.getString("purchaseInfo");
		assertEquals("coin_500", new JSONObject(receipt).getString("productId"));
		assertFalse(sent.getString("signature").isEmpty());
		// The receipt stays queued until Unity answers with onSucceedGrant or onFailedGrant, and
		// canMakePurchase stays false until then.
		assertEquals(1, queue().length());
		assertFalse(iab.canMakePurchase());
		iab.execution("coin_100", "");
		assertFailed("9002");			// a receipt is still queued

		// The store still owns it, so resuming reports it again and queues a second copy.
		UnityPlayer.messages.clear();
		iab.resumeGrant();
		idle();
		assertEquals(receipt, new JSONObject(last()[2]).getString("purchaseInfo"));
		assertEquals(2, queue().length());

		// One success answer empties the queue, even though it holds two copies of the same
		// receipt.
		iab.onSucceedGrant();
		idle();
		assertNull(queue());			// every copy removed, then the key deleted
		assertTrue(iab.canMakePurchase());
		UnityPlayer.messages.clear();
		iab.resumeGrant();
		idle();
		assertTrue(UnityPlayer.messages.isEmpty());	// consumed: nothing owned any more

		// A failed grant consumes all the same.
		iab.execution("coin_500", "");
		idle();
		assertEquals("SucceedPurchase", last()[1]);
		iab.onFailedGrant();
		idle();
		assertNull(queue());
	}

	@Test
	public void purchaseWithBadSignatureFails() throws Exception {
		BillingClient.paidForTests = true;
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		signWith(gen.generateKeyPair().getPrivate());	// not the key passed to init
		IABPlugin iab = startWithProducts();

		iab.execution("coin_100", "");
		idle();
		// A signature that does not verify against publicKey gives 9003 and queues nothing.
		assertFailed("9003");
		assertNull(queue());
	}

	@Test
	public void olderLauncherCreatesRoutesAndDestroysThePlugin() {
		ActivityController<jp.co.calrabex.ShinChanPluginActivity> controller =
				Robolectric.buildActivity(jp.co.calrabex.ShinChanPluginActivity.class).setup();
		// The older launcher creates the same IABPlugin singleton, which is initialized here as
		// Unity would.
		IABPlugin iab = IABPlugin.getInstance();
		iab.init(false, IDS, publicKey);
		idle();
		assertTrue(iab.requestProductList());
		idle();
		assertEquals("ReceiveProductList", last()[1]);

		// With a billing client alive, a Dranobex result still goes on to Unity.
		jp.co.calrabex.ShinChanPluginActivity.CallRequestDranobexId(controller.get());
		// The result is fed in by hand, with code 200 and the id under key.DranobexId; the older
		// launcher passes it on to Unity as SetDranobexId.
		shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
				200, new Intent().putExtra("key.DranobexId", "D-42"));
		assertArrayEquals(new String[] { "GameData", "SetDranobexId", "D-42" }, last());

		controller.pause().stop().destroy();
		// Destroying the launcher both clears the singleton and drops the plugin's billing client.
		assertNull(IABPlugin.getInstance());
		assertNull(iab.billingClient);
	}

	@Test
	public void storeAnswersMapToErrorTypes() {
		IABPlugin iab = startWithProducts();
		// Each pair is {response code the flow answers with, error type expected in
		// FailedPurchase}. For example, ITEM_NOT_OWNED gives FailedPurchase "8004", and any code
		// not listed falls to 9003, as 12 shows.
		int[][] codeToType = {
				{ BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, 8001 },
				{ BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, 8002 },
				{ BillingClient.BillingResponseCode.DEVELOPER_ERROR, 8003 },
				{ BillingClient.BillingResponseCode.ITEM_NOT_OWNED, 8004 },
				{ BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, 8005 },
				{ BillingClient.BillingResponseCode.USER_CANCELED, 9001 },
				{ BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 9002 },
				{ BillingClient.BillingResponseCode.ERROR, 9003 },
				{ 12, 9003 },			// any other code (network error)
		};
		// No round succeeds, so no receipt is queued to block the next execution with 9002.
		for (int[] pair : codeToType) {
			BillingClient.flowAnswerForTests = pair[0];
			iab.execution("coin_100", "");
			idle();
			assertFailed(String.valueOf(pair[1]));
		}
	}

	@Test
	public void requestsRefusedByTheirOwnBranches() {
		activity = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		IABPlugin iab = IABPlugin.getInstance();
		// Before init there is no billing client, so execution fails at once with 9003 and no
		// looper run is needed.
		iab.execution("coin_100", "");
		assertFailed("9003");			// not initialized
		assertFalse(iab.requestProductList());

		// An id list that cannot be parsed leaves no product ids, so requestProductList refuses.
		iab.init(false, "not a JSON array", publicKey);
		idle();
		assertFalse(iab.requestProductList());	// no product ids

		iab = start(IDS);
		iab.execution("coin_100", "");
		assertFailed("9004");			// launch refused: the product list was never fetched
		assertTrue(iab.requestProductList());
		// While the query runs, execution answers 9002, the same type a queued receipt gives.
		assertFalse(iab.requestProductList());	// a query is running
		iab.execution("coin_100", "");
		assertFailed("9002");
		idle();
		// Once the query has finished, purchases are allowed again.
		assertTrue(iab.canMakePurchase());
	}

	@Test
	public void receiptsAreConsumedFirstInFirstOut() throws Exception {
		BillingClient.paidForTests = true;
		signWith(keys.getPrivate());
		IABPlugin iab = startWithProducts();
		iab.execution("coin_100", "");
		idle();

		// A second purchase reaches the plug-in from the store while the first is still queued.
		List<ProductDetails> found = new ArrayList<>();
		// The test calls the plugin's own billingClient directly, so the plugin learns of this
		// purchase only through the store's update, not through execution.
		iab.billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
						.setProductId("coin_1200").setProductType(BillingClient.ProductType.INAPP).build()))
				.build(), (result, list) -> found.addAll(list));
		idle();
		iab.billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams
						.newBuilder().setProductDetails(found.get(0)).build())).build());
		idle();
		JSONArray queued = queue();
		assertEquals(2, queued.length());
		// New receipts are appended at the end, so index 1 holds the later coin_1200.
		assertEquals("coin_1200", new JSONObject(queued.getString(1)).getString("productId"));

		// Each success answer removes the receipt at the front, so two different receipts need two
		// answers.
		iab.onSucceedGrant();
		idle();
		assertEquals(1, queue().length());		// the first in went first
		assertEquals(queued.getString(1), queue().getString(0));
		iab.onSucceedGrant();
		idle();
		// After the last receipt is removed, the key itself is deleted rather than left holding an
		// empty array.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("RawReceiptData"));
	}
}
