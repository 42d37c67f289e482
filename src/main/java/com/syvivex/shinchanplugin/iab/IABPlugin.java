/*
 * Bridges Google Play Billing for one-time in-app products to a Unity game object through
 * UnitySendMessage. init builds the BillingClient and connects. Once setup reports OK,
 * requestProductList fetches product details and sends Unity a JSON price list, and execution
 * launches the purchase flow for a cached product. purchasesUpdatedListener receives each result:
 * it checks state and RSA signature, appends the raw purchase JSON to a receipt queue stored as a
 * JSON array in the default SharedPreferences, and reports success to Unity. Unity then calls
 * onSucceedGrant or onFailedGrant, which consumes the queue head and drops it once consumption
 * returns OK. New purchases are refused while that queue is non-empty or a query is in flight, and
 * resumeGrant re-reports an owned purchase, for example after a restart.
 */
package com.syvivex.shinchanplugin.iab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABPlugin {

	private static final String BIND_OBJECT			= "PurchaseController__";	// UnitySendMessage Receiver.
	private static final String METHOD_ON_SUCCEED	= "SucceedPurchase";		// 購入成功時に呼ばれる.
	private static final String METHOD_ON_FAILED	= "FailedPurchase";			// 購入失敗時に呼ばれる.
	private static final String SEND_PRODUCT_LIST	= "ReceiveProductList";		// 課金アイテムリストを通知する.
	private static final String RECEIPT_KEY			= "RawReceiptData";

	/**
	 * Resource names, not messages: getErrorCode resolves each one to a string resource of the app
	 * package, and that text is what Unity's failure method receives.
	 */
	private static final String ERROR_TYPE_8001		= "error_type_8001";
	private static final String ERROR_TYPE_8002		= "error_type_8002";
	private static final String ERROR_TYPE_8003		= "error_type_8003";
	private static final String ERROR_TYPE_8004		= "error_type_8004";
	private static final String ERROR_TYPE_8005		= "error_type_8005";
	private static final String ERROR_TYPE_9001		= "error_type_9001";
	private static final String ERROR_TYPE_9002		= "error_type_9002";
	private static final String ERROR_TYPE_9003		= "error_type_9003";
	private static final String ERROR_TYPE_9004		= "error_type_9004";

	/**
	 * Only compared in handleActivityResult; no launch in this class passes it.
	 */
	private static final int RC_REQUEST = 10001;

	/**
	 * Singleton slot, replaced by createInstance and cleared by destroyInstance.
	 */
	private static IABPlugin instance = null;
	private static final String TAG = "IABPlugin";

	/**
	 * Compile-time false, so every trace* helper returns at once and only logDebug and logError
	 * can write to the log.
	 */
	private static final boolean isDebug = false;
	/**
	 * Gates logDebug only; logError writes regardless of this flag.
	 */
	private boolean enableLog = false;

	private static final String Tab = "--- ";
	/**
	 * Trace prefix that grows by one Tab for each traceBeginMethod and shrinks for each
	 * traceEndMethod; it is shared by all instances because it is static.
	 */
	private static String indent = Tab;

	/**
	 * Set true only when billing setup finishes with OK; requestProductList, resumeGrant and
	 * execution all refuse to run before that.
	 */
	private boolean initialized = false;
	/**
	 * Busy flag shared by both queries: set by requestProductList and resumeGrant, cleared in
	 * their response listeners, and checked by canMakePurchase so no purchase starts mid-query.
	 */
	private boolean isResuming = false;

	private Activity activity = null;
	/**
	 * Parsed from the JSON array given to init; it stays null when parsing fails, and then
	 * requestProductList returns false.
	 */
	private ArrayList<String> productIds = null;
	/**
	 * Base64 X.509 RSA public key that verifySignature checks purchase signatures against.
	 */
	private String publicKey = null;


	/**
	 * インタフェース.
	 */
	private interface OnSkuDetailsResponseListener
	{
		/**
		 * Each query calls the response method first and then the debug method, with the library's
		 * code and message.
		 */
		void skuDetailsResponse(int responseCode);
		void debugMessage(String message);
	}

	/**
	 * インタフェース.
	 */
	private interface OnPurchasesAsyncResponseListener
	{
		void purchasesAsyncResponse(int responseCode);
		void debugMessage(String message);
	}

	/**
	 * インタフェース.
	 */
	public interface OnConsumeAsyncListener
	{
		void consumeAsyncResponse(int responseCode);
		void debugMessage(String message);
	}

	/**
	 * Private, so instances come only from createInstance.
	 */
	private IABPlugin(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Ends the billing connection and drops the activity; the stored receipt queue is left in
	 * SharedPreferences.
	 */
	private void onDestroy() {
		traceBeginMethod("onDestroy()");
		if (billingClient != null) {
			billingClient.endConnection();
			billingClient = null;
		}
		activity = null;
		traceEndMethod("onDestroy()");
	}

	public static IABPlugin getInstance() {
		return instance;
	}

	/**
	 * Keeps the existing instance for the same activity; with a different activity, it first
	 * destroys the old one so its billing connection ends before the replacement is built.
	 */
	public static void createInstance(Activity activity) {
		traceBeginMethod("createInstance()");
		if (instance == null || instance.activity != activity) {
			destroyInstance();
			instance = new IABPlugin(activity);
		}
		traceEndMethod("createInstance()");
	}

	public static void destroyInstance() {
		traceBeginMethod("destroyInstance()");
		if (instance != null) {
			instance.onDestroy();
			instance = null;
		}
		traceEndMethod("destroyInstance()");
	}

	/**
	 * Returns false when no instance exists, leaving the result to the caller.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (instance == null) {
			return false;
		}

		// Purchase results come through purchasesUpdatedListener, so only billing's own request
		// code is consumed here; every other result goes on to the caller's handling.
		return instance.billingClient != null && requestCode == RC_REQUEST;

	}


	public BillingClient billingClient = null;
	/**
	 * Filled by a successful product query; launchBillingFlow can only offer products found here,
	 * so requestProductList must finish before execution.
	 */
	private List<ProductDetails> productDetails = new ArrayList<>();
	/**
	 * Reset at the start of each purchases query and then filled from its result.
	 */
	private List<Purchase> purchasesList = new ArrayList<>();
	/**
	 * Registered on the BillingClient in init; it receives every purchase-flow outcome that
	 * execution starts.
	 */
	private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
		traceBeginMethod("purchasesUpdatedListener onPurchasesUpdated()");
		traceLog("Purchase finished: " + billingResult + ", purchase: " + purchases);

		int responseCode = billingResult.getResponseCode();

		// Any non-OK code, user cancel included, goes to Unity as the mapped error text from
		// getErrorCodeFromIabResponse.
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			logError("Error purchasing: " + billingResult);
			sendMessageFailed(getErrorCodeFromIabResponse(responseCode));
			traceEndMethod("purchasesUpdatedListener onPurchasesUpdated()");
			return;
		}

		if ( purchases != null && purchases.size() != 0 ) {
			traceLog("Purchase successful.");
			// 先頭の購入のみ処理する.
			for( Purchase purchase : purchases) {
				// A purchase passes only if it is PURCHASED and its signature verifies, so a
				// pending purchase also lands here and reports 9003.
				if ( purchase == null || !verifyDeveloperPayload( purchase ) ) {
					logError("Error purchasing: Purchase could not be verified.");
					sendMessageFailed( getErrorCode( ERROR_TYPE_9003 ));
					break;
				}
				String receipt = purchase.getOriginalJson();
				// Queued before Unity is told, so the receipt stays stored even if the success
				// message is never handled; the queue then blocks new purchases until a grant
				// callback consumes it.
				enqueueReceipt( receipt );
				try {
					String jsonStr = toJSONObject( purchase ).toString();
					sendMessageSucceed( jsonStr );		// Unity へ処理成功を伝える.
				}
				catch(Exception ex) {
					//例外処理
					ex.printStackTrace();   //エラーメッセージの出力
					sendMessageFailed( getErrorCode( ERROR_TYPE_9003 ));
				}
				break;
			}
		}
		else {
			logError("Error purchasing: Purchase is null.");
			sendMessageFailed( getErrorCode( ERROR_TYPE_9003 ));
		}
		traceEndMethod("purchasesUpdatedListener onPurchasesUpdated()");
	};


	/**
	 * 各商品IDに対応したproductDetailsを取得する
	 * （追加）アプリ起動時などは、クライアント接続後に呼び出すと良い
	 */
	private void queryProductDetailsAsync(List<String> productIdList, final OnSkuDetailsResponseListener skuDetailsResponse) {
		traceBeginMethod("queryProductDetailsAsync()");
		// Without a client the listener still gets BILLING_UNAVAILABLE, and nothing is sent to
		// Unity.
		if(billingClient == null){
			skuDetailsResponse.skuDetailsResponse( BillingClient.BillingResponseCode.BILLING_UNAVAILABLE );
			skuDetailsResponse.debugMessage("billingClient is NULL");
			traceEndMethod("queryProductDetailsAsync()");
			return;
		}

		QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

		// Every id is queried as an INAPP product; subscriptions are not requested.
		for (String productId : productIdList) {
			productList.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId( productId )
							.setProductType(BillingClient.ProductType.INAPP)
							.build()
			);
		}
		params.setProductList(productList);

		ProductDetailsResponseListener queryProductDetailsAsyncListener = (billingResult, productDetails) -> {
			// Cleared for any response code, so a failed query still lets the next request or
			// purchase through.
			isResuming = false;

			int responseCode = billingResult.getResponseCode();
			String debugMessage = billingResult.getDebugMessage();

			if( responseCode == BillingClient.BillingResponseCode.OK ) {
				traceLog("Query ProductDetails was successful. " + "#queryProductDetailsAsync" );
				// Replaces the cache wholesale; launchBillingFlow reads this list.
				this.productDetails = productDetails;

				// Unity側に課金アイテムリストを通知.
				String jsonStr = null;
				try {
					JSONObject jsonObject = new JSONObject();
					for (ProductDetails productDetail : productDetails) {
						// Products without a one-time offer are skipped. Example: ids p1 and p2
						// where only p1 has an offer produce {"p1":{"name":…,"price":…}}, keyed by
						// product id.
						if ( productDetail.getOneTimePurchaseOfferDetails() == null ) {
							logError("queryProductDetailsAsync()" + " OneTimePurchaseOfferDetails IS Null.");
						} else {
							JSONObject json = new JSONObject();
							json.put( "name", productDetail.getTitle() );
							String price = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
							json.put( "price", price );
							jsonObject.put( productDetail.getProductId(), json );
						}
					}
					jsonStr = jsonObject.toString();
				}
				catch(Exception ex) {
					//例外処理
					ex.printStackTrace();   //エラーメッセージの出力
				}
				// If building the JSON threw, jsonStr is still null, and sendProductList turns
				// that into an empty string.
				sendProductList( jsonStr );
			} else {
				logError("Failed to Query ProductDetails: " + debugMessage + " " + "#queryProductDetailsAsync" );
			}
			skuDetailsResponse.skuDetailsResponse( responseCode );
			skuDetailsResponse.debugMessage( debugMessage );
		};

		billingClient.queryProductDetailsAsync( params.build(), queryProductDetailsAsyncListener );

		traceEndMethod("queryProductDetailsAsync()");
	}

	private List<Purchase> getArrayListPurchase()
	{
		return this.purchasesList;
	}

	/**
	 * 購入された商品を取得する
	 */
	private void queryPurchasesAsync(final String productType, final OnPurchasesAsyncResponseListener purchasesAsyncResponse) {
		traceBeginMethod("queryPurchasesAsync()");

		if(billingClient == null){
			purchasesAsyncResponse.purchasesAsyncResponse( BillingClient.BillingResponseCode.BILLING_UNAVAILABLE );
			purchasesAsyncResponse.debugMessage("billingClient is NULL");
			traceEndMethod("queryPurchasesAsync()");
			return;
		}

		// A fresh list per query, so results from an earlier call are not carried over.
		purchasesList = new ArrayList<>();

		PurchasesResponseListener queryPurchasesAsyncListener = (billingResult, list) -> {
			isResuming = false;

			int responseCode = billingResult.getResponseCode();
			String debugMessage = billingResult.getDebugMessage();

			if( responseCode == BillingClient.BillingResponseCode.OK ) {
				traceLog("Query Purchases was successful. " + "#queryPurchasesAsync" );
				purchasesList.addAll(list);



				// Reports at most one purchase per query. Example: for [pending P1, verified P2,
				// verified P3], only P2 is queued and sent to Unity.
				for (Purchase purchase : list) {
					if( purchase == null )	continue;

					if( !verifyDeveloperPayload(purchase) )
					{
						continue;
					}

					String receipt = purchase.getOriginalJson();
					try {
						// A purchase already queued by the update listener is appended again;
						// removeReceipt later deletes every copy at once.
						enqueueReceipt( receipt );
						String jsonStr = toJSONObject( purchase ).toString();
						sendMessageSucceed( jsonStr );		// Unity 処理成功を伝える.
						break;
					}
					catch(Exception ex) {
						//例外処理
						ex.printStackTrace();   //エラーメッセージの出力
						sendMessageFailed( getErrorCode( ERROR_TYPE_9003 ));
						break;
					}
				}
			}
			else {
				logError("Failed to Query Purchases: " + debugMessage + " " + "#queryPurchasesAsync" );
			}

			purchasesAsyncResponse.purchasesAsyncResponse( responseCode );
			purchasesAsyncResponse.debugMessage( debugMessage );
		};

		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
						.setProductType(productType)
						.build(),
				queryPurchasesAsyncListener
		);

		traceEndMethod("queryPurchasesAsync()");
	}

	/**
	 * コンシューマブルとして消費しIABから商品を消す
	 */
	private void consumeAsync(final Purchase purchase, final OnConsumeAsyncListener onConsumeAsyncListener) {
		traceBeginMethod("consumeAsync()");
		/**
		 * リクエストに対するレスポンスを受信するリスナー
		 */
		ConsumeResponseListener consumeAsyncListener = (billingResult, purchaseToken) -> {
			traceLog("consumeAsync finished. Purchase: " + purchase + ", result: " + billingResult);

			// The receipt leaves the queue only on OK; any other code keeps it at the head, so
			// canMakePurchase keeps returning false until a later consume succeeds.
			int responseCode = billingResult.getResponseCode();

			if ( responseCode == BillingClient.BillingResponseCode.OK ) {
				traceLog("consumeAsync was successful. " + "#consumeAsync");
				String receipt = purchase.getOriginalJson();
				removeReceipt( receipt );
			}
			else {
				logError("Failed to consumeAsync: " + billingResult.getDebugMessage() + " " + "#consumeAsync");
			}
			traceLog("End consumption flow. " + "#consumeAsync");

			onConsumeAsyncListener.consumeAsyncResponse(responseCode);
			onConsumeAsyncListener.debugMessage( billingResult.getDebugMessage() );
		};

		/**
		 * コンシューマブルとして消費し、消費結果を consumeAsyncListener で受け取る
		 */
		billingClient.consumeAsync(
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build(),
				consumeAsyncListener
		);

		traceEndMethod("consumeAsync()");
	}

	/**
	 * アイテム購入フロー開始
	 */
	private int launchBillingFlow(String productId, String extraData) {
		// Returns the library's response code; execution treats anything other than 0 (OK) as a
		// launch failure.
		traceBeginMethod("launchBillingFlow()");

		traceLog("launchBillingFlow() billingFlowParams. " + "productId: " + productId);

		BillingFlowParams billingFlowParams;

		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
		// Matches the requested id against the cached details by exact string equality.
		for (ProductDetails productDetail : productDetails) {
			if( productDetail.getProductId().equals( productId ) ) {
				productDetailsParamsList.add(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productDetail)
								.build()
				);
			}
		}

		traceLog("launchBillingFlow() productDetailsParamsList. " + "length: " + productDetailsParamsList.size());
		billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList)
				.build();

		// Success here only means the purchase UI opened; the outcome arrives later in
		// purchasesUpdatedListener.
		BillingResult billingResult = billingClient.launchBillingFlow( activity, billingFlowParams );
		int responseCode = billingResult.getResponseCode();

		traceLog("launchBillingFlow() responseCode. " + responseCode );

		traceEndMethod("launchBillingFlow()");
		return responseCode;
	}

	/**
	 * アプリ起動時などに呼び出すと良い初期化処理
	 */
	public void init(boolean enableLog, String productIdArrayJsonStr, String publicKey) {
		// Logging and key are stored before the activity check, so they apply even when no client
		// is built.
		traceBeginMethod("init()");
		// ログ出力の可否を設定.
		this.enableLog = enableLog;
		this.publicKey = publicKey;

		if ( activity == null )	return;

		// 課金商品リストをセットする.
		try {
			// A malformed id list leaves productIds unchanged, null on the first call, and setup
			// continues anyway.
			productIds = toArrayList( productIdArrayJsonStr );
		}
		catch(Exception ex) {
			ex.printStackTrace();   //エラーメッセージの出力
		}

		traceLog("Setup start.");
		// Reset so that calls run only after this new connection reports OK.
		initialized = false;
		isResuming = false;

		BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				// Only an OK setup sets initialized; the disconnect callback below only logs.
				if ( responseCode != BillingClient.BillingResponseCode.OK ) {
					logError("billingClient startConnection: " + "onBillingSetupFinished: [ NG ]");
				} else {
					logDebug("billingClient startConnection: " + "onBillingSetupFinished: [ OK ]");
					initialized = true;
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				logDebug("billingClient startConnection: onBillingServiceDisconnected");
			}
		};

		// Building a new client does not end any earlier one; onDestroy is the only place
		// endConnection is called.
		billingClient = BillingClient.newBuilder( activity )
				.enablePendingPurchases()
				.setListener( purchasesUpdatedListener )
				.build();

		billingClient.startConnection(billingClientStateListener);
		traceEndMethod("init()");
	}

	/**
	 * 商品一覧を取得
	 *
	 * 非同期処理:void  skuDetailsResponse(int responseCode);
	 */
	public boolean requestProductList() {
		// Returns true when the query has been scheduled; the product list reaches Unity later
		// through ReceiveProductList.
		traceBeginMethod("requestProductList()");
		if ( this.productIds == null ||
				!initialized ||
				isResuming )
		{
			traceEndMethod("requestProductList()");
			return false;
		}

		// Set before scheduling, so a second call before the response arrives returns false.
		isResuming = true;

		// The query is started from the activity's UI thread.
		activity.runOnUiThread(
				() -> {
					OnSkuDetailsResponseListener skuDetailsResponse = new OnSkuDetailsResponseListener()
					{
						public void skuDetailsResponse(int responseCode) {
							if( responseCode == BillingClient.BillingResponseCode.OK )
							{
								traceLog("requestProductList()" + " skuDetailsResponse. [ OK ]" + " #queryProductDetailsAsync" );
							}
							else
							{
								logError("requestProductList()" + " skuDetailsResponse. [ NG ]" + " #queryProductDetailsAsync" );
							}
						}
						public void debugMessage(String message) {
							traceLog("requestProductList()" + " debugMessage. " + message + " #queryProductDetailsAsync" );
						}
					};
					this.queryProductDetailsAsync( this.productIds, skuDetailsResponse );
				}
		);
		traceEndMethod("requestProductList()");
		return true;
	}


	/**
	 * 購入済みの商品を問い合わせ、未処理のレシートをキューに積んで Unity へ通知する
	 *
	 * 非同期処理:void  purchasesAsyncResponse(int responseCode);
	 */
	public void resumeGrant() {
		// Useful after a restart: an owned but unconsumed purchase is queued and sent to Unity
		// again through SucceedPurchase.
		traceBeginMethod("resumeGrant()");
		if ( activity == null ||
				!initialized ||
				isResuming )
		{
			traceEndMethod("resumeGrant()");
			return;
		}

		traceLog("resume start.");
		isResuming = true;

		activity.runOnUiThread(
				() -> {
					OnPurchasesAsyncResponseListener purchasesAsyncResponse = new OnPurchasesAsyncResponseListener()
					{
						@Override
						public void purchasesAsyncResponse(int responseCode){
							if( responseCode == BillingClient.BillingResponseCode.OK )
							{
								traceLog("resumeGrant()" + " skuDetailsResponse. [ OK ]" + " #queryPurchasesAsync" );
							}
							else
							{
								logError("resumeGrant()" + " skuDetailsResponse. [ NG ]" + " #queryPurchasesAsync" );
							}
						}
						public void debugMessage(String message) {
							traceLog( "resumeGrant()" + " debugMessage. " + message + " #queryPurchasesAsync" );
						}
					};
					// Only INAPP purchases are queried.
					this.queryPurchasesAsync(BillingClient.ProductType.INAPP, purchasesAsyncResponse );
				}
		);
		traceEndMethod("resumeGrant()");
	}

	/**
	 * 未消費のレシートが残っていなければ購入可能と判定する。
	 */
	public boolean canMakePurchase() {
		// Requires the receipt queue to be empty and no query to be pending; initialized is not
		// checked here.
		traceBeginMethod("canMakePurchase()");
		if ( activity == null ||
				isResuming ) {
			traceEndMethod("canMakePurchase()");
			return false;
		}

		/**
		 * まだコンシュームされていないトランザクションJSONが存在するか、レシートキューの先頭を参照して調べる
		 * キューにまだJSONが残っている場合はfalseを返す
		 */
		String receipt = peekReceipt();
		traceEndMethod("canMakePurchase()");
		// A null head means the queue is empty or unreadable, and that counts as free to purchase.
		return ( receipt == null );
	}

	/**
	 * 購入処理
	 */
	public void execution(String productId, String extraData) {
		traceBeginMethod("execution()");
		// Checked first, so a pending receipt or a running query reports 9002 even before setup
		// has finished.
		if ( !canMakePurchase() ) {
			sendMessageFailed(getErrorCode(ERROR_TYPE_9002));
			traceEndMethod("execution()");
			return;
		}
		
		if ( !initialized ) {
			sendMessageFailed(getErrorCode(ERROR_TYPE_9003));
			traceEndMethod("execution()");
			return;
		}

		int resultLaunchFlow = launchBillingFlow( productId, extraData );

		// Only a failure to open the flow is reported here; user cancel and other outcomes come
		// through purchasesUpdatedListener.
		if ( resultLaunchFlow != 0 ) {
			sendMessageFailed(getErrorCode(ERROR_TYPE_9004));
			traceEndMethod("execution()");
			return;
		}
		traceEndMethod("execution()");
	}

	/**
	 * Unityの購入処理が決済含めて正常に完了した場合にコールして貰う
	 */
	public void onSucceedGrant() {
		// Consumes only the head of the queue, so receipts are settled one per call in the order
		// they were queued.
		traceBeginMethod("onSucceedGrant()");
		// コンシュームする.
		String receipt = peekReceipt();
		if ( receipt != null ) {
			consumeProduct( receipt );
		}
		traceEndMethod("onSucceedGrant()");
	}

	public void onFailedGrant() {
		// Consumes exactly like onSucceedGrant, so a failed grant still removes the item from Play
		// and from the queue.
		traceBeginMethod("onFailedGrant()");
		// コンシュームする.
		String receipt = peekReceipt();
		if ( receipt != null ) {
			consumeProduct( receipt );
		}
		traceEndMethod("onFailedGrant()");
	}


	/**
	 * The receipt is raw purchase JSON from the queue; its purchase token drives the consume call.
	 */
	private void consumeProduct( final String receipt ) {
		traceBeginMethod("consumeProduct()");

		activity.runOnUiThread( () -> {
			try {
			// レシートの生データから Purchase を復元する（署名は空）.
			Purchase purchase = new Purchase( receipt, "" );
			// removeReceipt runs inside consumeAsync's own listener, so this callback only logs.
			consumeAsync( purchase, new OnConsumeAsyncListener(){
				@Override
				public void consumeAsyncResponse(int responseCode){
					if( responseCode == BillingClient.BillingResponseCode.OK )
					{
						traceLog("OnConsumeAsyncListener consumeAsyncResponse Response. [ OK ]");
					}
					else
					{
						traceLog("OnConsumeAsyncListener consumeAsyncResponse Response. [ NG ]");
					}
				}
				public void debugMessage(String message) {
					traceLog("OnConsumeAsyncListener debugMessage. " + message);
				}
			});
			}
			catch (Exception ex) {
				// Reached when the stored text cannot be rebuilt into a Purchase; the receipt
				// stays queued.
				logError("Failed to parse purchase data.");
				ex.printStackTrace();
			}
		});
		traceEndMethod("consumeProduct()");
	}

	// -----------------------------------------------------------------------------------------------------

	private String peekReceipt()
	{
		traceBeginMethod("peekReceipt()");
		String receipt = null;
		// The queue is one JSON array string of raw receipts; a missing key means it is empty.
		String json = readText( RECEIPT_KEY );
		if ( json != null ) {
			try {
				JSONArray jsonArray = toJSONArray( json );
				// Parse errors are swallowed and the result stays null, which canMakePurchase
				// reads as an empty queue.
				if ( jsonArray.length() != 0 ) {
					receipt = jsonArray.getString( 0 );	// キューの先頭を取得.
				}
			} catch ( JSONException ex ) {
				ex.printStackTrace();
			}
		}
		traceEndMethod("peekReceipt()");
		return receipt;
	}

	private void removeReceipt( String receipt )
	{
		traceBeginMethod("removeReceipt()");
		String json = readText( RECEIPT_KEY );
		if ( json == null ) {
			return;
		}
		try {
			// The loop removes every equal copy. Example: [A,B,A] minus A leaves [B], which is
			// written back; [A] minus A leaves nothing, so the key is deleted and the next
			// readText returns null.
			ArrayList<String> arr = toArrayList( json );
			while ( arr.remove( receipt ) );	// レシートを検索して削除.
			if ( arr.size() != 0 ) {
				json = toJSONArray( arr ).toString();
				writeText( RECEIPT_KEY, json );
			}
			else {
				// レシートを格納する箱に一枚も入ってないので完全に削除.
				deleteText( RECEIPT_KEY );
			}
		}
		catch ( JSONException ex ) {
			ex.printStackTrace();
		}
		traceEndMethod("removeReceipt()");
	}


	private void enqueueReceipt( String receipt )
	{
		traceBeginMethod("enqueueReceipt()");
		ArrayList<String> arr;
		String json = readText( RECEIPT_KEY );
		try {
			// Starts a new queue when the key is absent; stored JSON that fails to parse makes the
			// catch skip the write, so the receipt is not added.
			if ( json != null ) {
				arr = toArrayList( json );	// 復元.
			}
			else {
				arr = new ArrayList<String>();
			}
			// Appended at the tail while peekReceipt reads the head, which keeps the queue
			// first-in first-out.
			arr.add( receipt );	// レシートをキューに追加.
			json = toJSONArray( arr ).toString();
			writeText( RECEIPT_KEY, json );
		}
		catch ( JSONException ex ) {
			ex.printStackTrace();
		}
		traceEndMethod("enqueueReceipt()");
	}

	private void sendMessageSucceed( String message )
	{
		String traceFuncName = "sendMessageSucceed(" + message + ")";
		traceBeginMethod(traceFuncName);
		UnityPlayer.UnitySendMessage( BIND_OBJECT, METHOD_ON_SUCCEED, message );
		traceEndMethod(traceFuncName);
	}

	private void sendMessageFailed( String message )
	{
		String traceFuncName = "sendMessageFailed(" + message + ")";
		traceBeginMethod(traceFuncName);
		UnityPlayer.UnitySendMessage( BIND_OBJECT, METHOD_ON_FAILED, message );
		traceEndMethod(traceFuncName);
	}

	/**
	 * Unity's method receives an empty string when no list was built.
	 */
	private void sendProductList( String message )
	{
		if ( message == null )	message = "";
		String traceFuncName = "sendProductList(" + message + ")";
		traceBeginMethod(traceFuncName);
		UnityPlayer.UnitySendMessage( BIND_OBJECT, SEND_PRODUCT_LIST, message );
		traceEndMethod(traceFuncName);
	}

	boolean verifyDeveloperPayload(Purchase p) {
		traceBeginMethod("verifyDeveloperPayload()");
		// Both checks must pass: a pending purchase fails without any signature check.
		boolean result = p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
				&& verifySignature( p.getOriginalJson(), p.getSignature() );
		traceEndMethod("verifyDeveloperPayload()");
		return result;
	}

	private boolean verifySignature( String signedData, String signature ) {
		// A missing or empty key, data or signature fails verification before any crypto runs.
		if ( publicKey == null || publicKey.isEmpty() || signedData == null ||
				signature == null || signature.isEmpty() ) {
			return false;
		}
		try {
			// The key and the signature are both Base64; the signed data is the purchase's
			// original JSON as UTF-8 bytes.
			byte[] keyBytes = Base64.decode( publicKey, Base64.DEFAULT );
			PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( keyBytes ) );
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			verifier.initVerify( key );
			verifier.update( signedData.getBytes( StandardCharsets.UTF_8 ) );
			// Any decode, key or algorithm exception is logged and reported as false rather than
			// thrown.
			return verifier.verify( Base64.decode( signature, Base64.DEFAULT ) );
		}
		catch ( Exception ex ) {
			logError("Signature verification failed.");
			return false;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	private static JSONObject toJSONObject( Purchase purchase )
			throws JSONException
	{
		// This is the JSON that SucceedPurchase receives: the raw purchase JSON under purchaseInfo
		// and its signature under signature.
		JSONObject result = new JSONObject();
		result.put( "purchaseInfo", purchase.getOriginalJson() );
		result.put( "signature", purchase.getSignature() );
		return result;
	}

	private static JSONArray toJSONArray( String json )
			throws JSONException
	{
		return new JSONArray( json );
	}

	private static JSONArray toJSONArray( ArrayList<String> arr )
			throws JSONException
	{
		return new JSONArray( arr );
	}

	private static ArrayList<String> toArrayList( String json )
			throws JSONException
	{
		return toArrayList( toJSONArray( json ));
	}

	private static ArrayList<String> toArrayList( JSONArray jsonArray )
			throws JSONException
	{
		ArrayList<String> result = new ArrayList<String>();
		for ( int i = 0; i < jsonArray.length(); i++ ) {
			// getString converts non-string elements to text, so a stored array always comes back
			// as strings.
			result.add( jsonArray.getString(i) );
		}
		return result;
	}

	private String readText( String key ) {
		// All receipt storage goes through the default SharedPreferences of the activity, so it
		// needs a non-null activity.
		SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(activity);
		String value = prefer.getString( key, null );
		return value;
	}

	private void writeText( String key, String value ){
		SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefer.edit();
		// apply() updates the in-memory preferences at once and writes to disk later, so the next
		// readText already sees the change.
		editor.putString( key, value ).apply();
	}

	private void deleteText( String key ) {
		SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefer.edit();
		editor.remove( key ).apply();
	}

	private String getErrorCode( String errorType ) {
		String traceFuncName = "getErrorCode(" + errorType + ")";
		traceBeginMethod(traceFuncName);
		Resources res = activity.getResources();
		// Resolves the resource by name in the app package; when no such string exists,
		// getIdentifier yields 0 and getString throws.
		int id = res.getIdentifier( errorType, "string", activity.getPackageName() );
		traceEndMethod(traceFuncName);
		return res.getString(id);
	}

	private String getErrorCodeFromIabResponse( int responseCode ) {
		logDebug( "getErrorCodeFromIabResponse(" + responseCode + ")" );
		// Example: USER_CANCELED gives the text of error_type_9001. ERROR and any code not listed
		// give 9003, and ITEM_ALREADY_OWNED shares 9002 with the pending-receipt refusal in
		// execution.
		switch ( responseCode ) {
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return getErrorCode( ERROR_TYPE_8001 );
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return getErrorCode( ERROR_TYPE_8002 );
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				return getErrorCode( ERROR_TYPE_8003 );
			case BillingClient.BillingResponseCode.ERROR:
				return getErrorCode( ERROR_TYPE_9003 );
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				return getErrorCode( ERROR_TYPE_9002 );
			case BillingClient.BillingResponseCode.USER_CANCELED:
				return getErrorCode( ERROR_TYPE_9001 );
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return getErrorCode( ERROR_TYPE_8005 );
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				return getErrorCode( ERROR_TYPE_8004 );
			default:
				return getErrorCode( ERROR_TYPE_9003 );
		}
	}

	private void logDebug(String message) {
		if(enableLog){
			Log.d(TAG, message);
		}
	}

	/**
	 * Always logs, with a fixed prefix, whatever enableLog is.
	 */
	private void logError( String message ) {
		Log.e( TAG, "In-app billing error: " + message );
	}

	private static void traceBeginMethod( String message )
	{
		if ( !isDebug )	return;
		Log.d( "IABPlugin", indent + "★ " + message + " - Begin");
		// Begin and end calls must pair: each end strips one Tab, so an end without a begin would
		// cut the indent below its first Tab.
		indent += Tab;
	}
	private static void traceEndMethod( String message )
	{
		if ( !isDebug )	return;
		// Shrinks before logging so an end line lines up with its begin line; for example, the
		// second nested begin logs at two Tabs, and its end logs at two Tabs again.
		indent = indent.substring( 0, indent.length() - Tab.length());
		Log.d( "IABPlugin", indent + "☆ " + message + " - End");
	}

	private static void traceLog( String message )
	{
		if ( !isDebug )	return;
		Log.i( "IABPlugin", indent + "● " + message );
	}

}
