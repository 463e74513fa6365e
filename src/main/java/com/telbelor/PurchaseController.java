/*
 * Runs Play Billing for the game as one shared instance: it sells subscriptions and one-time game
 * unlocks, restores owned purchases, and reports each result back through Callback and the
 * analytics SDKs. setupServiceSubscribe must run first. It stores the activity, maps short postfix
 * names to full subscription ids, builds the BillingClient and, once connected, loads subscription
 * product details into a static list. A game unlock takes its own path: buyGame queries one
 * product id made from skuBegin plus the short name, refills productGameDetails and
 * _nonconsumable_skus, and then launches the flow. Flow results arrive in
 * purchasesUpdatedListener, which passes each purchase through readPurchase and sendSDKtransaction
 * to build a receipt, call back, acknowledge and log revenue; restores and already-owned items go
 * through queryPurchases instead.
 */
package com.telbelor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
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
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.devtodev.analytics.external.analytics.DTDAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every piece of state that the purchase paths share lives either in static fields or in this
 * single instance. A second activity therefore reuses the lists and maps that were filled earlier.
 */
public class PurchaseController {
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance in
	 * the process.
	 */
	private static PurchaseController instance = null;
	private static final String TAG = "PurchaseController";
	/**
	 * Prefix put in front of a short game name to form the full in-app product id in
	 * querySkuGameDetailsAndBuy. getPostfixProduct later cuts ids back to their last dot-separated
	 * segment.
	 */
	private static String skuBegin = "com.elephantgames.eghubhiddenobjects.googpremium.";
	/**
	 * Full subscription product ids. Because the list is static and never cleared, once it is
	 * non-empty setupServiceSubscribe returns early, so setup happens once per process.
	 */
	private static List<String> _skusSubscribe = new ArrayList<String>(); // all skusSubscribe
	/**
	 * Maps a short postfix to a full game product id. It is null until the first successful game
	 * detail query and is replaced by each later one, so it only ever holds the most recently
	 * queried game.
	 */
	public static HashMap<String,String> _nonconsumable_skus = null; // all skus
	/**
	 * Maps a short postfix to a full subscription id, filled in setupServiceSubscribe; its values
	 * are what checkBuySubscribe compares against.
	 */
	public static HashMap<String,String> _subscribe_skus = null; // all skus
	private MainActivity _activity;
	private static SharedPreferences _shared_preferences;
	private static SharedPreferences.Editor _preferences_editor;
	private BillingClient mBillingClient;
	/**
	 * Subscription details are filled only by the first OK details response. Later responses are
	 * ignored while this list is non-empty, so prices are never refreshed in-process.
	 */
	private static List<ProductDetails> productListDetails = new ArrayList<ProductDetails>();
	/**
	 * Details for the game product queried most recently; querySkuGameDetailsAndBuy swaps in an
	 * empty list before each query.
	 */
	private static List<ProductDetails> productGameDetails = new ArrayList<ProductDetails>();
	/**
	 * getPostfixProduct... getStoreName returns the constant "google", so this returns true.
	 */
	public static boolean isStoreGoogle(){return getStoreName().equalsIgnoreCase("google");}
	private static boolean _user_triggered_purchase = false;
	private static boolean _buy_game_sku_restored = false;
	/**
	 * Becomes true in onBillingSetupFinished before the response code is looked at, and false on
	 * disconnect. buySubscribe and buyGame refuse to start while it is false and report a failure
	 * instead.
	 */
	public boolean _billing_initialize_succeeded = false;
	public boolean IsInitializeBilling(){return _billing_initialize_succeeded;}
	/**
	 * mInAppResult, mSubsResult, isApp and isSubs together track one queryPurchases run. They are
	 * reset at its start, set by its two listeners, and read by its delayed check.
	 */
	private BillingResult mInAppResult;
	private BillingResult mSubsResult;
	private boolean isApp;
	private boolean isSubs;	
	/**
	 * Synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized PurchaseController getInstance() {
		if (instance == null) {
			instance = new PurchaseController();
		}
		return instance;
	}
	private PurchaseController() {
		Log.d(TAG, "PurchaseController create instance");
	}
	/////////////////////// Subscribe begin
	public final void setupServiceSubscribe(MainActivity activity, List<String> skus) {
		// Guard that makes setup one-shot: a second call, even with different skus, changes
		// nothing and reuses the existing client.
		if(_skusSubscribe != null && _skusSubscribe.size() > 0)
		{
			Log.d(TAG, " - onCreate: setupServiceSubscribe _skusSubscribe != null");
			return;
		}
		
		// _activity is assigned only here, so every later call that uses it (runOnUiThread,
		// analytics, device id) depends on this setup having run.
		_activity = activity;
		Log.d(TAG, " - onCreate: setupServiceSubscribe");	
		// Keys are postfixes, e.g. an id "a.b.monthly" is stored under "monthly"; two ids sharing
		// a last segment would collide and the later one wins.
		_subscribe_skus = new HashMap<String, String>();
		_skusSubscribe.addAll(skus);
		for(int i =0;i < _skusSubscribe.size(); i++)
		{
			String sSkuId = _skusSubscribe.get(i);
			String sSkuPostfix = getPostfixProduct(sSkuId);
			_subscribe_skus.put(sSkuPostfix, sSkuId);
			Log.d(TAG, "_subscribe_skus[" + sSkuPostfix + "]:" + _subscribe_skus.get(sSkuPostfix));
		}
		
		// The same purchasesUpdatedListener receives the result of every billing flow this client
		// launches, both subscriptions and game unlocks.
		mBillingClient = BillingClient.newBuilder(activity)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();

		// The connection is asynchronous, so product details exist only after
		// onBillingSetupFinished has returned OK and the details query has answered.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				_billing_initialize_succeeded = false;
				Log.d(TAG, "onServiceDisconnected Subscribe _billing_initialize_succeeded:" + _billing_initialize_succeeded);
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				_billing_initialize_succeeded = true;

				Log.d(TAG, "onServiceConnected Subscribe _billing_initialize_succeeded:" + _billing_initialize_succeeded);
				int responseCode = billingResult.getResponseCode();
				// Only an OK setup triggers the subscription details query; other codes leave
				// productListDetails empty, and buySubscribe then fails through its catch block.
				if (responseCode == BillingResponseCode.OK) {
					querySkuDetailsSubscribe();
				}
			}
		});
	}
	/**
	 * Requests details for every id in _skusSubscribe as SUBS products in one asynchronous call.
	 */
	private void querySkuDetailsSubscribe() {
		Log.i(TAG, "querySkuDetailsSubscribe");

		List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
		for (String sku : _skusSubscribe) {
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(sku)
					.setProductType(BillingClient.ProductType.SUBS)
					.build());
		}
		ImmutableList<QueryProductDetailsParams.Product> immutableProducts = ImmutableList.copyOf(products);

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(immutableProducts)
						.build();

		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
				new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
						Log.i(TAG, "onProductDetailsResponse");
						int responseCode = billingResult.getResponseCode();
						// Process the result.
						if (responseCode == BillingResponseCode.OK) {
							// First-response-wins guard; a repeated query after reconnecting does
							// not append duplicates.
							if(productListDetails != null && productListDetails.size() > 0)
							{
								Log.d(TAG, "querySkuDetailsSubscribe productDetailsList != null");
								return;
							}

							productListDetails.addAll(productDetailsList);
							for (ProductDetails productDetails : productDetailsList) {
								// Reads the first pricing phase of the first offer, only for
								// logging; a product with no offers would throw here inside the
								// callback.
								String price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

								Log.i(TAG, "mProductDetailsMap productDetails.getProductId() = " + productDetails.getProductId() + "; getPrice = " + price + " state:");						
							}
						}
					}
				});
	}
	/**
	 * Compares against full ids (the map values), not postfixes, so callers must pass the id
	 * exactly as Play reports it. The result decides between the Subscription and NonConsumable
	 * receipt types.
	 */
	private boolean checkBuySubscribe(String sProductId){
		Log.i(TAG, "checkBuySubscribe" + sProductId);
	    for (Map.Entry<String, String> entry : _subscribe_skus.entrySet()) {
	    	Log.i(TAG, "checkBuySubscribe map" + entry.getValue());
	    	if(sProductId.compareTo(entry.getValue()) == 0)
	    	{
	    		return true;
	    	}
	    }
		return false;
	}
	/**
	 * Accepts either a postfix key or a full id, e.g. "monthly" or "a.b.monthly", and returns the
	 * full id, or "" when neither matches.
	 */
	private String getSubscribeSkuFromName(String sItemName){
		String sPurchaseId = "";
	    for (Map.Entry<String, String> entry : _subscribe_skus.entrySet()) {
	    	if(sItemName.compareTo(entry.getKey()) == 0 || sItemName.compareTo(entry.getValue()) == 0)
	    	{
	    		sPurchaseId = entry.getValue();
	    		break;
	    	}
	    }
		
		return sPurchaseId;
	}
	/**
	 * Returns the position of the matching product in productListDetails. It returns 0 both when
	 * the list is empty and when nothing matches, so callers then fall back to the first product.
	 */
	public int getBuySubscribeProductDetailsIndex(String sCatalogGameId) {
		if (productListDetails == null || productListDetails.size() == 0)
			return 0;

		String sPurchaseId = getSubscribeSkuFromName(sCatalogGameId);

		for (int i = 0; i < productListDetails.size(); i++) {
			if (sPurchaseId.compareTo(productListDetails.get(i).getProductId()) == 0) {
				return i;
			}
		}
		
		return 0;
	}
	public void buySubscribe(final String sItemName){  
		Log.i(TAG, "buySubscribe sItemName:" + sItemName);
		if (_billing_initialize_succeeded) {
			// Records the name used for this flow so that an ITEM_ALREADY_OWNED result can
			// re-query exactly this item through alreadyBought.
			buySku = sItemName;
			_user_triggered_purchase = true;
			// launchBillingFlow is called from the UI thread with the stored activity.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						String offerToken = null;
						// If productListDetails is empty, get(0) throws here; the catch below
						// turns that into a failure callback.
						ProductDetails currentProductDetails = productListDetails.get(getBuySubscribeProductDetailsIndex(sItemName));
						List<ProductDetails.SubscriptionOfferDetails> subOfferDetails = currentProductDetails.getSubscriptionOfferDetails();
						// Only the first subscription offer's token is used; other offers or base
						// plans of the product cannot be chosen here.
						if (subOfferDetails != null)
							offerToken = subOfferDetails.get(0).getOfferToken();
						List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
						// Without an offer token no product is added, so the flow params carry an
						// empty list.
						if (offerToken != null)
							productDetailsParamsList.add(
									BillingFlowParams.ProductDetailsParams.newBuilder()
											.setProductDetails(currentProductDetails)
											.setOfferToken(offerToken)
											.build()
							);

						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();// flow

						mBillingClient.launchBillingFlow(_activity, billingFlowParams);
					}
					catch (Exception e)
					{
						String messageError = "buySubscribe failed!";
						if (e.getMessage() != null) {
							messageError = e.getMessage();
						}
						Log.e(TAG, "buySubscribe:" + messageError);	
						// Failures here use the subscription route (isSubscribe true), which hides
						// loading and notifies Callback.
						backCallPurchaseFailItem(sItemName, true);
					}
				}
			});			
		} else {
			backCallPurchaseFailItem(sItemName, true);
			Log.i(TAG, "NOT buy _billing_initialize_succeeded:FALSE");
		}
	}
	/**
	 * Builds the price record used both for the product list sent to the game and for revenue
	 * reporting. priceValue is micros divided by a million, e.g. 4990000 micros gives "4.99".
	 */
	private JSONObject productDetailsToJson(ProductDetails productDetailsRecv)
			throws JSONException {
		JSONObject itemprices = new JSONObject();

		double price_micros;
		double price_value;


		itemprices.put("productID", productDetailsRecv.getProductId());
		itemprices.put("title", productDetailsRecv.getTitle());
		itemprices.put("name", productDetailsRecv.getName());
		itemprices.put("description", productDetailsRecv.getDescription());

		// In-app products carry a single one-time offer, so its price fields are used directly.
		if (productDetailsRecv.getProductType().equals(BillingClient.ProductType.INAPP)) {
			ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetailsRecv.getOneTimePurchaseOfferDetails();
			price_micros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
			price_value = price_micros / 1000000.0F;
			itemprices.put("type", "product");
			itemprices.put("price", oneTimePurchaseOfferDetails.getFormattedPrice());
			itemprices.put("priceValue", Double.toString(price_value));
			itemprices.put("currency", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
		} else if (productDetailsRecv.getProductType().equals(BillingClient.ProductType.SUBS)) {
			itemprices.put("type", "subscription");
			List<ProductDetails.SubscriptionOfferDetails> subDetails = productDetailsRecv.getSubscriptionOfferDetails();
			for (ProductDetails.SubscriptionOfferDetails detail : subDetails) {
				itemprices.put("token", detail.getOfferToken());

				if (detail.getPricingPhases() != null) {
					List<ProductDetails.PricingPhase> pricingPhases = detail.getPricingPhases().getPricingPhaseList();
					for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
						price_micros = pricingPhase.getPriceAmountMicros();
						price_value = price_micros / 1000000.0F;
						itemprices.put("price", pricingPhase.getFormattedPrice());
						itemprices.put("priceValue", Double.toString(price_value));
						itemprices.put("currency", pricingPhase.getPriceCurrencyCode());
					}
				}
			}
		}

		return itemprices;
	}

	/**
	 * Returns a JSON string for the game with "init" and "AvailableProducts" as "true"/"false"
	 * strings and, when details are loaded, "validProducts" keyed by postfix, e.g.
	 * {"init":"true","AvailableProducts":"true","validProducts":{"monthly":{...}}}.
	 */
	public String getValidSubscribeDataFromSource(){   			
		try
		{
			JSONObject jsPayload = new JSONObject();

			String  sInit = _billing_initialize_succeeded ? "true":"false";
			jsPayload.put("init",sInit);			
			jsPayload.put("AvailableProducts","false");		
			if(productListDetails != null && productListDetails.size() > 0)
			{
				jsPayload.put("AvailableProducts","true");
				JSONObject jsValidProducts  = new JSONObject();
				Iterator<ProductDetails> productDetailsIter = productListDetails.iterator();
				while (productDetailsIter.hasNext()) {
					ProductDetails productDetails_recv = productDetailsIter.next();

					JSONObject itemprices = productDetailsToJson(productDetails_recv);

					String sProductNamePostfix = getPostfixProduct(itemprices.getString("productID"));

					// Replaces the store's display name with the postfix, so the game sees the
					// same short key inside and outside each entry.
					itemprices.put("name", sProductNamePostfix);

					jsValidProducts.put(sProductNamePostfix, itemprices);					
				}

				jsPayload.put("validProducts", jsValidProducts);
			}

			return jsPayload.toString();
		} catch (JSONException e) {
			String messageError = "JSONException getValidSubscribeDataFromSource failed!";
			if (e.getMessage() != null) {
				messageError = e.getMessage();
			}
			Log.e(TAG, " - getValidSubscribeDataFromSource:" + messageError);

		} catch(Exception e)
		{
			String messageError = "Exception getValidSubscribeDataFromSource failed!";
			if (e.getMessage() != null) {
				messageError = e.getMessage();
			}
			Log.e(TAG, " - getValidSubscribeDataFromSource:" + messageError);

			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			Log.e(TAG, stacktrace);
		}
		
		// Reached only after one of the catch blocks above; it reports init true with no products,
		// whatever the real state is.
		return "{\"init\":\"true\",\"AvailableProducts\":\"false\"}";
	}
	/**
	 * Returns the text after the last dot, e.g. "x.y.game12" gives "game12"; an id without a dot
	 * is returned whole, and "" stays "".
	 */
	private String getPostfixProduct(String sProductId){
		String sProductIdPostfix = sProductId;
		int index = sProductId.indexOf(".");
		while(index != -1)
		{
			sProductIdPostfix = sProductIdPostfix.substring(index + 1);
						
			index = sProductIdPostfix.indexOf(".");
		}
		
		return sProductIdPostfix;
	}
	/////////////////////// Subscribe end

	public final void destroyUsingService()
	{ 
		Log.d(TAG, "Call: destroyUsingService");
		
		if(mBillingClient != null)
		{
			 mBillingClient.endConnection();
		}
		
    }
	/**
	 * pauseUsingService, resumeUsingService, stopUsingService and startUsingService only log;
	 * billing state is untouched by these lifecycle hooks.
	 */
	public final void pauseUsingService()
	{ 
		Log.d(TAG, "Call: pauseUsingService");
    }	
	public final void resumeUsingService()
	{ 
		Log.d(TAG, "Call: resumeUsingService");
    }	
	public final void stopUsingService()
	{
		Log.d(TAG, "Call: stopUsingService");
	}
	public final void startUsingService()
	{
		Log.d(TAG, "Call: startUsingService");
	}
	/**
	 * Same lookup as getSubscribeSkuFromName but over game unlocks; it needs _nonconsumable_skus
	 * to have been filled by a detail query first.
	 */
	public String getBuyGameSku(String sProductId){
		String sPurchaseId = "";
		for (Map.Entry<String, String> entry : _nonconsumable_skus.entrySet()) {
			if(sProductId.compareTo(entry.getKey()) == 0 || sProductId.compareTo(entry.getValue()) == 0)
			{
				sPurchaseId = entry.getValue();
				break;
			}
		}

		return sPurchaseId;
	}
	/**
	 * Gate for delivering a game unlock: only full ids from the latest game detail query count,
	 * and an empty or null map means no unlock is delivered.
	 */
	private boolean checkGameUnlockId(String sProductId){
		Log.d(TAG, "checkGameUnlockId : " + sProductId);
		if(_nonconsumable_skus == null || _nonconsumable_skus.size() == 0)
		{
			Log.d(TAG, "checkGameUnlockId false");
			return false;
		}

		for (Map.Entry<String, String> entry : _nonconsumable_skus.entrySet()) {
			if(sProductId.compareTo(entry.getValue()) == 0)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Asks Play for the details of one game unlock, then starts its purchase from the response
	 * callback.
	 */
	private void querySkuGameDetailsAndBuy(final String sProductId) {
		Log.i(TAG, "querySkuGameDetailsAndBuy");

        // The full id is skuBegin followed by the short name, so sProductId must be the bare
        // postfix, not a full id.
        ImmutableList productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuBegin + sProductId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();
		
		// Swapping in a fresh empty list lets the response's own emptiness guard below pass, so
		// each purchase attempt stores new details.
		if(productGameDetails != null && productGameDetails.size() > 0)
		{
			Log.i(TAG, "querySkuGameDetailsAndBuy SIZE : " + productGameDetails.size());
			productGameDetails = new ArrayList<ProductDetails>();
		}

		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
				Log.i(TAG, "onProductDetailsResponse");
				int responseCode = billingResult.getResponseCode();
				// Process the result.
				if (responseCode == BillingResponseCode.OK) {
					// The map is rebuilt before the guard, so even a response that returns early
					// leaves the map empty.
					_nonconsumable_skus = new HashMap<String,String>();
					if(productGameDetails != null && productGameDetails.size() > 0)
					{
						Log.d(TAG, "querySkuGameDetailsAndBuy productGameDetails != null");
						return;
					}

					// Stores the details before buy is called, because buy reads them from
					// productGameDetails.
					productGameDetails.addAll(productDetailsList);
					for (ProductDetails productDetails : productDetailsList) {

						String sProductIDPostfix = getPostfixProduct(productDetails.getProductId());

						_nonconsumable_skus.put(sProductIDPostfix, productDetails.getProductId());

						Log.i(TAG, "_nonconsumable_skus[" + sProductIDPostfix +"]:" + _nonconsumable_skus.get(sProductIDPostfix));
						Log.i(TAG, "mProductDetailsMap productDetails.getProductId() = " + productDetails.getProductId() + "; getPrice = " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + " state:");
					}
					// The purchase flow starts only after an OK details response; other codes end
					// silently with no failure callback.
					buy(sProductId);
				}
			}
		});

	}
	/**
	 * Index into productGameDetails for a short name or full id, using the same fallback to 0 as
	 * the subscription lookup.
	 */
	public int getBuyGameProductDetailsIndex(String sCatalogGameId) {
		if (productGameDetails == null || productGameDetails.size() == 0)
			return 0;

		String sPurchaseId = getBuyGameSku(sCatalogGameId);

		for (int i = 0; i < productGameDetails.size(); i++) {
			if (sPurchaseId.compareTo(productGameDetails.get(i).getProductId()) == 0) {
				return i;
			}
		}
		return 0;
	}
	public void buyGame(final String sProductId){
		Log.i(TAG, "buyGame " + sProductId);
		if (_billing_initialize_succeeded) {
			querySkuGameDetailsAndBuy(sProductId);
		} else {
			// The game route of backCallPurchaseFailItem only hides the wait screen and clears
			// buySku.
			backCallPurchaseFailItem(sProductId, false);
			Log.i(TAG, "NOT buyGame _billing_initialize_succeeded:FALSE");
		}
	}
	/**
	 * Launches the in-app flow for the product chosen from productGameDetails on the UI thread;
	 * any exception is reported as a game failure.
	 */
	private void buy(final String sProductId){
		_user_triggered_purchase = true;
    	buySku = sProductId;
    	_activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
		    	try
		    	{
					ImmutableList productList = ImmutableList.of(
							BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productGameDetails.get(getBuyGameProductDetailsIndex(sProductId))).build());

					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();// flow

					mBillingClient.launchBillingFlow(_activity, billingFlowParams);

					Log.i(TAG, "buy:runOnUiThread");
		    	}
		    	catch (Exception e)
		    	{
		    		String messageError = "buy failed!";
					if (e.getMessage() != null) {
						messageError = e.getMessage();
					}
					Log.e(TAG, "buy:" + messageError);	
		    		backCallPurchaseFailItem(sProductId, false);
		    	}
	        }
    	});
	}

	// ===========================	restore purchase begin =====================
	public void restore() {
		Log.d(TAG, "Restore");
		queryPurchases(null);
	}
	/**
	 * Re-queries owned purchases but keeps only the one whose postfix equals sProductId,
	 * delivering it as a normal purchase result.
	 */
	private void alreadyBought(String sProductId) {
		Log.d(TAG, "alreadyBought");
		queryPurchases(sProductId);
	}
	/**
	 * Reports whether the device's Play Store supports subscriptions, logging the formatted reason
	 * when it does not.
	 */
	public boolean areSubscriptionsSupported() {
		BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if (billingResult.getResponseCode() != BillingResponseCode.OK) {
			Log.w(TAG, "areSubscriptionsSupported() -> Failed: " + format(billingResult));
			return false;
		}
		
		return true;
	}
	/**
	 * Starts an INAPP query and, if subscriptions are supported, a SUBS query, then checks one
	 * second later whether both have answered.
	 */
	private void queryPurchases(final String sProductId) {
		final long queryTime = System.currentTimeMillis();

		// Shared by both listeners and the delayed check; both queries add their purchases to this
		// one list.
		final List<Purchase> allPurchases = new ArrayList<Purchase>();
		
		// Reset first so results left over from an earlier run are not mistaken for this run's
		// answers.
		mInAppResult = null;
		mSubsResult = null;		
		isApp = false;		
		isSubs = false;
		
		
		final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener(){
				@Override
				public void onQueryPurchasesResponse(
						BillingResult billingResult,
						List<Purchase> list) {

					mInAppResult = billingResult;				
					isApp = true;	
					
					Log.i(TAG, "queryPurchases(INAPP) -> Elapsed time: " +
							(System.currentTimeMillis() - queryTime) + "ms");					
					switch (billingResult.getResponseCode())
					{
						case BillingResponseCode.OK:
							allPurchases.addAll(list);
							break;
						case BillingResponseCode.ITEM_NOT_OWNED:
						default:					
							break;
					}
				}		
		};
		
		mBillingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				purchasesResponseListener);			
		
		// isSubs is set only by the SUBS listener, so when subscriptions are unsupported the
		// delayed check below never passes and no result is delivered.
		if(areSubscriptionsSupported())
		{
			final PurchasesResponseListener purchasesResponseListenerSubs = new PurchasesResponseListener(){
				@Override
				public void onQueryPurchasesResponse(
						BillingResult billingResult,
						List<Purchase> list) {

					mSubsResult = billingResult;				
					isSubs = true;				

					Log.i(TAG, "queryPurchases(SUBS) -> Elapsed time: " +
							(System.currentTimeMillis() - queryTime) + "ms");					
					switch (billingResult.getResponseCode())
					{
						case BillingResponseCode.OK:
							allPurchases.addAll(list);
							break;
						case BillingResponseCode.ITEM_NOT_OWNED:
						default:						
							break;
					}
				}		
			};				
			
			mBillingClient.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
					purchasesResponseListenerSubs);
		}
		else
			Log.i(TAG, "queryPurchases() -> Subscriptions are not supported, skipped." );	
		
		// The Handler is created on the UI thread so it posts to the main looper; the check runs
		// once, with no retry if either answer arrives later than one second.
		_activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            Handler handler = new Handler();
	            handler.postDelayed(new Runnable() {
	                public void run() {

						if(isApp && isSubs)
						{
							// Uses the INAPP result if it is OK, otherwise the SUBS result. For
							// example, INAPP OK with SUBS failing still proceeds with whatever
							// purchases were collected.
							onQueryPurchasesFinished( (mInAppResult.getResponseCode() == BillingResponseCode.OK) ? mInAppResult : mSubsResult, allPurchases, sProductId);
						}
	                }
	            }, 1000);
	        }
        });		
		
	}
	/**
	 * Turns the gathered purchases into either one purchase callback (sProductId given) or one
	 * restore callback with every receipt (sProductId null).
	 */
	private void onQueryPurchasesFinished(final BillingResult billingResult, 
			final List<Purchase> purchasesList, final String sProductId) {
		Log.d(TAG, "onQueryPurchasesFinished open");
		try
		{
			int responseCode = billingResult.getResponseCode();			
			// A failed query returns without any callback, so the game's wait state is not cleared
			// here.
			if (responseCode != BillingResponseCode.OK) {
				Log.i(TAG, "onQueryPurchasesFinished() Failed to query purchases: " + billingResult.getResponseCode());				
				return;
			} else if (purchasesList == null || purchasesList.isEmpty()) {
				Log.d(TAG, "Restore purchasesList.isEmpty or null _billing_initialize_succeeded:" + _billing_initialize_succeeded);
				Callback.RestorePurchaseCallback("empty");
			} else {			
				JSONObject purchaseArray = new JSONObject();		
				// Putting an empty array first makes accumulate append to it, and has() below then
				// finds the key; with no matches the callback receives {"purchaseArray":[]} rather
				// than "empty".
				try {purchaseArray.put("purchaseArray", new JSONArray());
				} catch(Exception e) {
					String messageError = "restore purchaseArray failed!";
					if (e.getMessage() != null) {
						messageError = e.getMessage();
					}
					Log.e(TAG, messageError);
				}

					
				for (int i = 0; i < purchasesList.size(); i++) {
					// Only the first product id of each purchase is considered.
					String sPurchaseId = purchasesList.get(i).getProducts().get(0);
					String sPurchaseIdPostfix = getPostfixProduct(sPurchaseId);
							
					// A null sProductId accepts every purchase; otherwise purchases are matched by
					// postfix against the short name.
					if(sProductId == null || sPurchaseIdPostfix.compareTo(sProductId) == 0)							
					{
						boolean isSubscribe = checkBuySubscribe(sPurchaseId);
						Log.d(TAG, " product purchase yet! :" + sPurchaseId);
						try
						{
							JSONObject jsReceiptData = new JSONObject();
							// "json" and "skuDetails" both hold the purchase's original JSON, next
							// to its signature, for checking on the receiving side.
							jsReceiptData.put("json", purchasesList.get(i).getOriginalJson());
							jsReceiptData.put("signature", purchasesList.get(i).getSignature());
							jsReceiptData.put("skuDetails", purchasesList.get(i).getOriginalJson());
							
							JSONObject jsPayload = new JSONObject();
							jsPayload.put("Payload", jsReceiptData.toString());
							jsPayload.put("Store", "GooglePlay");
							jsPayload.put("TransactionID", purchasesList.get(i).getPurchaseToken());
					    	
					    	JSONObject jsPurchase = new JSONObject();					    	
							String sPurchaseType = "NonConsumable";
							if(isSubscribe)
							{
								sPurchaseType = "Subscription";
								jsPurchase.put("purchaseType", sPurchaseType);
							}
							else
							{
								jsPurchase.put("purchaseType", "NonConsumable");
							}
							
					    	// storeId uses the same constant as sendSDKtransaction, so both
					    	// receipt sources share one shape.
					    	jsPurchase.put("storeId", 2);
					    	jsPurchase.put("receiptData", jsPayload);
					    	
					    	AppsFlyerLib appsFlyerLib =  AppsFlyerLib.getInstance();
					    	jsPurchase.put("appsflyerId", appsFlyerLib.getAppsFlyerUID(_activity)); 
					    	
							// Restored receipts carry empty price and currency, while fresh
							// purchases from sendSDKtransaction fill both.
							jsPurchase.put("price", "");
							jsPurchase.put("currency", "");

							jsPurchase.put("os", "android11");
							jsPurchase.put("sku", sPurchaseIdPostfix);
						   	jsPurchase.put("userId", Callback.getUserId());
						  	jsPurchase.put("deviceId", _activity.getAndroidID());
						  	
						  	// On the single-product path a subscription is delivered directly, and
						  	// a game unlock only if its full id appears in the latest game detail
						  	// query; otherwise no callback is made.
						  	if(sProductId != null && sPurchaseIdPostfix.compareTo(sProductId) == 0)
						  	{
								Log.i(TAG, "alreadyPurchase reciept : " + jsPurchase);

							  	if(isSubscribe)
							  	{
								   backCallPurchaseItem(jsPurchase.toString(), "", true);
							  	}
								else
								{
									if(checkGameUnlockId(sPurchaseId)){
										backCallPurchaseItem(jsPurchase.toString(), "", false);
									}
								}
						  	} 
						  	else if(sProductId == null)
						  		purchaseArray.accumulate("purchaseArray", jsPurchase);
						} catch(Exception e) 
						{
							String messageError = "restore failed!";
							if (e.getMessage() != null) {
								messageError = e.getMessage();
							}
							Log.e(TAG, messageError);
						}

						// On the single-product path the loop stops at the first match.
						if(sProductId != null)
							break; // only one purchase should be
					}
				}
				//purchaseArray
				if(sProductId == null)
				{
					if(purchaseArray.has("purchaseArray"))
					{
						Log.i(TAG, "restore reciept : " + purchaseArray.toString());
		            	Callback.RestorePurchaseCallback(purchaseArray.toString());							   	        							   	 
					}						
					else
						Callback.RestorePurchaseCallback("empty");			
				}
			}
		
			Log.i(TAG, "onQueryPurchasesFinished() Success");	
		} catch(Exception e)
		{
			Log.e(TAG, "onQueryPurchasesFinished() -> Failed: " + e.getMessage());
		}
	}




	/**
	 * Purchase token of the last delivered purchase; resetAndroidBuy uses it as a "purchase
	 * pending report" flag.
	 */
	private String tokenForReset = "";
	/**
	 * Short name of the flow in progress, set by buy and buySubscribe and cleared by the failure
	 * paths.
	 */
	private String buySku = "";
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			int responseCode = billingResult.getResponseCode();
			// Failure routing here is chosen from the current game id, not from the product: a
			// game id of 0 or below is treated as a subscription.
			boolean isSubscribe = Callback.GetGameId() <= 0;	
			try
			{				
				String sPurchaseId = "";
				// sPurchaseId ends as the first product of the last purchase, or "" when purchases
				// is null, in which case the postfix sent on cancel is "".
				if(purchases != null)
				{
					for (Purchase item : purchases) {
						sPurchaseId = item.getProducts().get(0);
						Log.i(TAG, "sPurchaseId "+ sPurchaseId);
					}		
				}
				
				boolean keepWait = true;
				switch (responseCode)
				{
					case BillingResponseCode.OK:
						Log.i(TAG, "responseCode OK");

						keepWait = false;						
						break;
					case BillingResponseCode.USER_CANCELED:
						Log.i(TAG, "responseCode USER_CANCELED");
						backCallPurchaseFailItem(getPostfixProduct(sPurchaseId), isSubscribe);
						keepWait = false;
						break;
					case BillingResponseCode.ITEM_ALREADY_OWNED:
						Log.i(TAG, "responseCode ITEM_ALREADY_OWNED");

						// keep the wait screen while the owned purchase is queried again
						alreadyBought(buySku);
							
						break;
					case BillingResponseCode.BILLING_UNAVAILABLE:

						Log.i(TAG, "responseCode BILLING_UNAVAILABLE");
						keepWait = false;
						break;
					case BillingResponseCode.DEVELOPER_ERROR:
						Log.i(TAG, "responseCode DEVELOPER_ERROR");
						keepWait = false;
						break;
					case BillingResponseCode.ERROR:
						Log.i(TAG, "responseCode ERROR");
						keepWait = false;
						break;						
						
					case BillingResponseCode.FEATURE_NOT_SUPPORTED:
						Log.i(TAG, "responseCode FEATURE_NOT_SUPPORTED");
						keepWait = false;
						break;
					case BillingResponseCode.ITEM_NOT_OWNED:
						Log.i(TAG, "responseCode ITEM_NOT_OWNED");
						keepWait = false;						
						break;											
					case BillingResponseCode.ITEM_UNAVAILABLE:
						Log.i(TAG, "responseCode ITEM_UNAVAILABLE");
						keepWait = false;
						break;					
																			
					case BillingResponseCode.SERVICE_DISCONNECTED:
						Log.i(TAG, "responseCode SERVICE_DISCONNECTED");
						keepWait = false;
						break;
					case BillingResponseCode.SERVICE_TIMEOUT:
						Log.i(TAG, "responseCode SERVICE_TIMEOUT");
						keepWait = false;
						break;
					case BillingResponseCode.SERVICE_UNAVAILABLE:
						Log.i(TAG, "responseCode SERVICE_UNAVAILABLE");	
						keepWait = false;
						break;
					default:
						keepWait = false;
						break;
				}

				// keepWait stays true only for ITEM_ALREADY_OWNED. The wait screen is kept, and the
				// result comes later from the alreadyBought query instead of a failure callback.
				if(keepWait)
				{
					Callback.fullShowWait();
					return;
				}

				// Only OK with a purchase list goes on to delivery; every other code or null list
				// becomes a failure callback.
				if(purchases != null && responseCode == BillingResponseCode.OK)
				{
					for (Purchase purchase : purchases) {
						Log.i(TAG, "onPurchasesUpdated mPurchases.getProducts() = " + purchase.getProducts().get(0)
								+ "; getPurchaseState = " + purchase.getPurchaseState()
						);

						readPurchase(purchase);
					}
				}
				else
				{
					Log.i(TAG, "onPurchasesUpdated else BillingResponseCode.OK");
					if(purchases != null)
					{
		
						backCallPurchaseFailItem(getPostfixProduct(sPurchaseId), isSubscribe);
					}
					else
					{
						backCallPurchaseFailItem("empty", isSubscribe);
					}
				}
			}catch(Exception e)
			{
				String messageError = "onPurchasesUpdated failed!";
				if (e.getMessage() != null) {
					messageError = e.getMessage();
				}
				Log.e(TAG, "onPurchasesUpdated:" + messageError);
				
				// Any exception in processing becomes a failure for "empty", using the route
				// chosen from the game id.
				backCallPurchaseFailItem("empty", isSubscribe);
			}
			
		}
	};
	/**
	 * Delivers one purchase if Play reports it as PURCHASED, and reports a failure for any other
	 * state.
	 */
	private void readPurchase(Purchase purchase) {
		String sPurchaseId = purchase.getProducts().get(0);
		// Unlike the listener, this chooses the subscription route from the product id itself.
		boolean isSubscribe = checkBuySubscribe(sPurchaseId);
		
		try
		{						
			int purchaseState = purchase.getPurchaseState();
			
			Log.i(TAG, "readPurchase sPurchaseId:" + sPurchaseId
					+ " purchaseState:" + purchaseState
					);
			
			// Logging only; the decision is made by the check below.
			switch (purchase.getPurchaseState())
			{
				case Purchase.PurchaseState.PENDING:
					Log.i(TAG, "PurchaseState PENDING");
					break;
				case Purchase.PurchaseState.PURCHASED:
					Log.i(TAG, "PurchaseState PURCHASED");
					break;
				case Purchase.PurchaseState.UNSPECIFIED_STATE:
					Log.i(TAG, "PurchaseState UNSPECIFIED_STATE");
					break;			
			}
			
			// PENDING and unspecified purchases are reported to the game as failures; they are not
			// tracked further here.
			if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
			{
				Log.i(TAG, "readPurchase Purchase.PurchaseState.PURCHASED");

				sendSDKtransaction(purchase, isSubscribe);
			}
			else
			{
				Log.i(TAG, "readPurchase else Purchase.PurchaseState.PURCHASED");
				backCallPurchaseFailItem(getPostfixProduct(sPurchaseId), isSubscribe);	
			}
		}catch(Exception e)
		{
			String messageError = "readPurchase failed!";
			if (e.getMessage() != null) {
				messageError = e.getMessage();
			}			
			Log.e(TAG, "readPurchase:" + messageError);
			
			backCallPurchaseFailItem(getPostfixProduct(sPurchaseId), isSubscribe);			
		}
	}
	/**
	 * Builds the receipt, delivers it to the game, acknowledges the purchase and logs revenue,
	 * taking price data from the stored product details.
	 */
	private void sendSDKtransaction(Purchase purchase, boolean isSubscribe) {

		try
		{
			Log.i(TAG, "sendSDKtransaction");

			String sPurchaseId = purchase.getProducts().get(0);

			ProductDetails productDetails;
			// A missing id falls back to index 0, so the price comes from the first stored
			// product. An empty list throws, and the catch below only logs, so no callback or
			// acknowledgement follows.
			if(!isSubscribe)
			{
				productDetails = productGameDetails.get(getBuyGameProductDetailsIndex(sPurchaseId));
			}
			else
			{
				productDetails = productListDetails.get(getBuySubscribeProductDetailsIndex(sPurchaseId));
			}
			
			JSONObject itemprices = productDetailsToJson(productDetails);
			
			String orderid = purchase.getOrderId();
			String price_value = itemprices.getString("priceValue");
			String price_currency = itemprices.getString("currency");

			// An unparsable price leaves 0.0 for every revenue field below.
			double price_valueDouble = 0.0;
			try{
				price_valueDouble = Double.parseDouble(price_value);
			} catch (NumberFormatException e) {
				Log.d(TAG, "get double price_value ERROR:" + e.getLocalizedMessage());						
			}

			
	    	Bundle purchaseParams = new Bundle();
			purchaseParams.putString(FirebaseAnalytics.Param.CURRENCY, price_currency);			
			purchaseParams.putDouble(FirebaseAnalytics.Param.VALUE, price_valueDouble);
			purchaseParams.putString(FirebaseAnalytics.Param.AFFILIATION, "GooglePlayMarket");
			purchaseParams.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderid);
			purchaseParams.putString(FirebaseAnalytics.Param.ITEM_ID, sPurchaseId);						
			_activity.getAnalytics().logEvent(FirebaseAnalytics.Event.PURCHASE, purchaseParams);	
	    	
			// AppsFlyer
			Map<String, Object> eventValues = new HashMap<String, Object>();
			eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "intem");
			eventValues.put(AFInAppEventParameterName.CONTENT_ID, sPurchaseId);
			eventValues.put(AFInAppEventParameterName.CONTENT, getPostfixProduct(sPurchaseId));
			eventValues.put(AFInAppEventParameterName.PRICE, ""+price_valueDouble);
			eventValues.put(AFInAppEventParameterName.QUANTITY, "1");
			eventValues.put(AFInAppEventParameterName.CURRENCY, price_currency);
			eventValues.put(AFInAppEventParameterName.ORDER_ID, orderid);
			eventValues.put(AFInAppEventParameterName.REVENUE, ""+price_valueDouble);
		    
			// Short event payload passed to the game as the second argument of
			// backCallPurchaseItem.
			JSONObject jsPayload = new JSONObject();
			jsPayload.put("iap_id", sPurchaseId);
			jsPayload.put("price", itemprices.getString("price"));
			jsPayload.put("transaction_id", orderid);

			JSONObject jsReceiptData = new JSONObject();
			jsReceiptData.put("json", purchase.getOriginalJson());
			jsReceiptData.put("signature", purchase.getSignature());
			jsReceiptData.put("skuDetails", purchase.getOriginalJson());
			
			JSONObject jsPayloadForExtra = new JSONObject();
			jsPayloadForExtra.put("Payload", jsReceiptData.toString());
			jsPayloadForExtra.put("Store", "GooglePlay");
			jsPayloadForExtra.put("TransactionID", purchase.getPurchaseToken());

			// Call Back
	    	JSONObject jsPurchase = new JSONObject();
	    	// Same receipt shape as the restore path, but with a numeric price and the real
	    	// currency.
	    	jsPurchase.put("storeId", 2);
			String pType = isSubscribe ? "Subscription" : "NonConsumable";
			jsPurchase.put("purchaseType", pType);
			jsPurchase.put("receiptData", jsPayloadForExtra);
	    	
	    	AppsFlyerLib appsFlyerLib =  AppsFlyerLib.getInstance();
	    	jsPurchase.put("appsflyerId", appsFlyerLib.getAppsFlyerUID(_activity));
	    	jsPurchase.put("price", price_valueDouble);
	    	jsPurchase.put("currency", price_currency);			
			jsPurchase.put("os", "android11");

			jsPurchase.put("sku", getPostfixProduct(sPurchaseId));
		   	jsPurchase.put("userId", Callback.getUserId());											
		   	jsPurchase.put("deviceId", _activity.getAndroidID());

		   	Log.i(TAG, "sendSDKtransaction reciept : " + jsPurchase);		   	

		   	if(isSubscribe)
		   	{
			   	backCallPurchaseItem(jsPurchase.toString(), jsPayload.toString(), true);
		   	}
			else
			{
				// Game unlocks are delivered only for ids present in the latest game detail query.
				if(checkGameUnlockId(sPurchaseId)) {
					backCallPurchaseItem(jsPurchase.toString(), jsPayload.toString(), false);
				}
			}
			
			// Recorded after the delivery step, even when no callback was made.
			tokenForReset = purchase.getPurchaseToken();
			
		    // Play refunds purchases that are never acknowledged, so this step must run for every
		    // purchase; its response is only logged.
		    if (!purchase.isAcknowledged()) {
		        AcknowledgePurchaseParams acknowledgePurchaseParams =
		                AcknowledgePurchaseParams.newBuilder()
		                        .setPurchaseToken(purchase.getPurchaseToken())
		                        .build();
				AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						Log.i(TAG, "readPurchase onConsumeResponse onAcknowledgePurchaseResponse");
					}
				};
		        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
		    }

	        // Revenue events go to AppsFlyer, Firebase and devtodev only outside sandbox mode.
	        if (!Callback.IsSandBoxMode()) {
				AppsFlyerLib.getInstance().logEvent(_activity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValues);
				_activity.getAnalytics().logEvent(FirebaseAnalytics.Event.PURCHASE, purchaseParams);	
				DTDAnalytics.INSTANCE.realCurrencyPayment(orderid, price_valueDouble, sPurchaseId, price_currency);	
	        }
			
		}catch(Exception e)			
		{
			String messageError = "sendSDKtransaction failed!";
				if (e.getMessage() != null) {
					messageError = e.getMessage();
				}			
			Log.e(TAG, "PurchaseController - sendSDKtransaction:" + messageError);	
		
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			Log.e(TAG, stacktrace);		
		}
	}	
	private void payFailed(){
		Log.i(TAG, "payFailed");
		Callback.purchaseResult(false);
		payCanceled();
	}
	/**
	 * Hides the full wait screen and forgets the current flow's name; no failure is reported to
	 * the game.
	 */
	private void payCanceled(){
		Log.i(TAG, "payCanceled");

		Callback.fullHideWait();
		buySku = "";
	}
	
	/**
	 * Hides the loading indicator before handing the receipt, event payload and purchase kind to
	 * Callback.
	 */
	private void backCallPurchaseItem(String sdataPurchase, String sEventValue, boolean isSubscribe)
	{
		MainActivity.hideLoading();
		Log.i(TAG, "backCallPurchaseItem");
	
		
		Callback.backCallPurchaseItem(sdataPurchase,sEventValue, isSubscribe);

	}
	/**
	 * Subscriptions get an explicit failure callback with the given text; game unlocks only end
	 * the wait via payCanceled.
	 */
	private void backCallPurchaseFailItem(String sdataPurchase, boolean isSubscribe)
	{
		Log.i(TAG, "backCallPurchaseFailItem");
		if(isSubscribe)
		{
			MainActivity.hideLoading();
			Callback.backCallPurchaseFailItem(sdataPurchase);			
			buySku = "";		
		}
		else
		{
			payCanceled();
		}	
	}
	
	/**
	 * Shows the generic purchase-failed dialog with localized strings on the UI thread; errors are
	 * only logged.
	 */
	public void purchaseFailedDialog()
	{
		_activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            try
	            {
	            	AlertDialogBuilder.operationFailedDialog(_activity, Callback.getStringById("str_inapp_purchase"), 
	    						Callback.getStringById("str_purchase_failed"), Callback.getStringById("common_cancel"));
	            } catch(Exception e)
	            {
	            	String messageError = "purchaseFailedDialog failed!";
					if (e.getMessage() != null) {
						messageError = e.getMessage();
					}	            		
	            	Log.e(TAG, "purchaseFailedDialog:" + messageError );
	            }
	        }
		});			    
	}
	
	/**
	 * If a purchase was recorded since the last reset, it reports false to Callback and clears the
	 * token; with no recorded token it does nothing.
	 */
	public void resetAndroidBuy() {
		if(tokenForReset.compareTo("") != 0)
		{
			Callback.purchaseResult(false);
			tokenForReset = "";
		}
	}
	/**
	 * Consumes the given token so the product can be bought again; the outcome is only logged.
	 */
	public void consumePurchase(String token)
	{
		Log.i(TAG, "consumePurchase purchaseToken:" + token);
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode == BillingResponseCode.OK) {

					Log.i(TAG, "consumePurchase OK");
				}
				else {
					Log.i(TAG, "consumePurchase Failed");
				}
			}
		};

		mBillingClient.consumeAsync(consumeParams, listener);
	}
	private JSONArray toJSON(final List<Purchase> purchaseList) throws JSONException {
		final JSONArray a = new JSONArray();
		for (final Purchase purchase : purchaseList) {
			a.put(toJSON(purchase));
		}
		return a;
	}

	private JSONObject toJSON(final Purchase p) throws JSONException {
		return new JSONObject(p.getOriginalJson())
				.put("productIds", new JSONArray(p.getProducts()))
				.put("orderId", p.getOrderId())
				.put("getPurchaseState", p.getPurchaseState())
				.put("developerPayload", p.getDeveloperPayload())
				.put("acknowledged", p.isAcknowledged())
				.put("autoRenewing", p.isAutoRenewing())
				.put("accountId", p.getAccountIdentifiers().getObfuscatedAccountId())
				.put("profileId", p.getAccountIdentifiers().getObfuscatedProfileId())
				.put("signature", p.getSignature())		
				.put("receipt", p.getOriginalJson()	);						
	}

	/**
	 * Produces text such as "SERVICE_TIMEOUT: message" for log lines, using codeToMessage when no
	 * debug message is chosen.
	 */
	private String format(final BillingResult r) {
		final int code = r.getResponseCode();
		final String msg = (r.getDebugMessage() != "") ? r.getDebugMessage() : codeToMessage(code);
		return codeToString(code) + ": " + msg;
	}
	/**
	 * Known codes map to their constant names; others become "CODE_" plus the number, e.g. 99
	 * gives "CODE_99".
	 */
	private String codeToString(final int code) {
		switch (code) {
			case BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
			case BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
			case BillingResponseCode.OK: return "OK";
			case BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
			case BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
			case BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
			case BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
			case BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
			case BillingResponseCode.ERROR: return "ERROR";
			case BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
			case BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
			case BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
			
			default:
				return "CODE_" + code;
		}
	}
	/**
	 * Fixed English explanation per code, with "Unknown error code" for anything unlisted.
	 */
	private String codeToMessage(final int code) {
		switch (code) {
			case BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Requested feature is not supported by Play Store on the current device";
			case BillingResponseCode.SERVICE_DISCONNECTED: return "Play Store service is not connected now - potentially transient state";
			case BillingResponseCode.OK: return "Success";
			case BillingResponseCode.USER_CANCELED: return "User pressed back or canceled a dialog";
			case BillingResponseCode.SERVICE_UNAVAILABLE: return "Network connection is down";
			case BillingResponseCode.BILLING_UNAVAILABLE: return "Billing API version is not supported for the type requested";
			case BillingResponseCode.ITEM_UNAVAILABLE: return "Requested product is not available for purchase";
			case BillingResponseCode.DEVELOPER_ERROR: return "Invalid arguments provided to the API";
			case BillingResponseCode.ERROR: return "Fatal error during the API action";
			case BillingResponseCode.ITEM_ALREADY_OWNED: return "Failure to purchase since item is already owned";
			case BillingResponseCode.ITEM_NOT_OWNED: return "Failure to consume since item is not owned";
			case BillingResponseCode.SERVICE_TIMEOUT: return "The request has reached the maximum timeout before Google Play responds";
			
			default:
				return "Unknown error code";
		}
	}
	/**
	 * Constant store name; isStoreGoogle depends on it.
	 */
	public static String getStoreName(){
		return "google";
	}

}
