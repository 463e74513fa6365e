/*
 * Drives MainActivity's static purchase entry points against StandInStore and checks three
 * outputs: the calls ShadowCallback recorded from the app, the lines written under each log tag,
 * and the dialog message shown. Before every test the store is refilled with two subscriptions and
 * two one-time products that share one id prefix. Results are read only after idle() or idleFor()
 * has let the queued store work run. Test b never calls initSubscribeInApp and still expects two
 * loaded products, so it depends on test a running first, which the name ordering guarantees.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.StandInStore;
import com.telbelor.engine.ShadowCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.List;

// PurchaseController is a process-wide singleton: test a makes its only billing connection.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends AppTestBase {
    /**
     * Shared prefix of every store product id. The app is called with the short postfix ("game1",
     * "monthly"), receipts report that postfix as sku, and analytics events carry the full
     * prefixed id, as test c checks.
     */
    private static final String SKU = "com.elephantgames.eghubhiddenobjects.googpremium.";

    @Before
    public void fillStore() {
        StandInStore.clear();
        // Prices are in micros: 2500000 / 1,000,000 gives the priceValue "2.5" that test b
        // expects, while the formatted "$2.50" is passed through unchanged as price.
        StandInStore.addProduct(SKU + "monthly", ProductType.SUBS, 2500000, "USD", "$2.50");
        StandInStore.addProduct(SKU + "yearly", ProductType.SUBS, 19990000, "USD", "$19.99");
        // The one-time product most purchase tests buy; it reaches the receipt as the number 1.5
        // and the analytics event as the text "€1.50".
        StandInStore.addProduct(SKU + "game1", ProductType.INAPP, 1500000, "EUR", "€1.50");
        // Used only by test i, to give the debug store a sku other than game1.
        StandInStore.addProduct(SKU + "csyhiddenobjects_discount_0", ProductType.INAPP, 500000, "EUR", "€0.50");
    }

    /**
     * Returns the arguments of the single recorded call of method, and fails with the whole record
     * as its message if there are zero or several. A record looks like
     * "backCallPurchaseItem[{...}, {...}, false]", as built by Arrays.toString.
     */
    private static String[] args(String method) {
        List<String> found = ShadowCallback.callsOf(method);
        assertEquals(ShadowCallback.calls.toString(), 1, found.size());
        String call = found.get(0);
        // Cuts off "method[" and the closing "]", then splits on ", " with limit -1 so trailing
        // empty arguments survive, such as the empty event value in test f. It relies on no
        // argument containing ", " itself.
        return call.substring(method.length() + 1, call.length() - 1).split(", ", -1);
    }

    /**
     * Counts the lines logged under tag that begin with prefix, e.g. how many af_purchase events
     * AppsFlyerStandIn logged.
     */
    private static long count(String tag, String prefix) {
        return logs(tag).stream().filter(l -> l.startsWith(prefix)).count();
    }

    // The store pays for the game and the subscription; the engine's record starts empty after.
    private static void buyGameAndSubscription() {
        ShadowCallback.gameId = 5;
        StandInStore.setPays(true);
        MainActivity.buyGame("game1");
        MainActivity.buySubscribe("monthly");
        idle();
        // Both purchases complete only after idle(). Clearing the record afterwards leaves callers
        // seeing only the calls their own steps cause, as test f's exact list ["fullShowWait[]"]
        // requires.
        ShadowCallback.calls.clear();
    }

    private void offline() {
        // Removing the active network makes the app treat the device as offline, so buying or
        // restoring shows str_no_internet_connection (tests e and h).
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void a_billingNotReadyFailsUntilInitSubscribeConnects() {
        start();
        assertEquals("google", MainActivity.getStoreName());
        // Malformed product JSON must leave in-app purchase disabled rather than throw.
        MainActivity.initSubscribeInApp("not json");
        idle();
        assertFalse(MainActivity.checkEnableInAppPurchase());

        // Product entries may name their id under "id" or under "sku"; the query log checked after
        // the try block shows both were requested.
        MainActivity.initSubscribeInApp("[{\"id\":\"" + SKU + "monthly\"},{\"sku\":\"" + SKU + "yearly\"}]");
        // Everything in the try runs before idle(), while the billing connection is still pending,
        // so each entry point takes its not-ready path. Games get the failed-purchase dialog plus
        // a hidden wait, restore gets the not-allowed dialog, subscriptions get a failure report
        // with the postfix, and the subscribe data says init false.
        try {
            assertFalse(MainActivity.checkEnableInAppPurchase());
            MainActivity.buyGame("game1");
            assertEquals("str_purchase_failed", dialogMessage());
            assertEquals(List.of("fullHideWait[]"), ShadowCallback.callsOf("fullHideWait"));
            MainActivity.restorePurchase();
            assertEquals("str_inapp_notallowed", dialogMessage());
            MainActivity.buySubscribe("monthly");
            assertEquals(List.of("backCallPurchaseFailItem[monthly]"), ShadowCallback.callsOf("backCallPurchaseFailItem"));
            assertEquals("{\"init\":\"false\",\"AvailableProducts\":\"false\"}", MainActivity.getValidSubscribeDataFromSource());
        } finally {
            // Kept in finally so the queued connection work still runs if an assertion above
            // fails, because later tests rely on this connection.
            idle();
        }
        assertTrue(MainActivity.checkEnableInAppPurchase());
        // "found 2" confirms that both listed ids were found in the store.
        assertTrue(logs("BillingStandIn").contains("queryProductDetailsAsync [" + SKU + "monthly, " + SKU + "yearly] found 2"));
        assertTrue(MainActivity.getValidSubscribeDataFromSource().contains("\"AvailableProducts\":\"true\""));
    }

    @Test
    public void b_subscribeDataKeysProductsByPostfixWithPriceFromMicros() throws JSONException {
        start();
        JSONObject data = new JSONObject(MainActivity.getValidSubscribeDataFromSource());
        assertEquals("true", data.getString("init"));
        JSONObject products = data.getJSONObject("validProducts");
        // Only the two subscriptions test a asked for appear, not the one-time products that are
        // also in the store.
        assertEquals(2, products.length());
        JSONObject monthly = products.getJSONObject("monthly");
        assertEquals(SKU + "monthly", monthly.getString("productID"));
        assertEquals("monthly", monthly.getString("name"));
        assertEquals("subscription", monthly.getString("type"));
        assertEquals("2.5", monthly.getString("priceValue"));
        assertEquals("$2.50", monthly.getString("price"));
        assertEquals("USD", monthly.getString("currency"));
        assertEquals("19.99", products.getJSONObject("yearly").getString("priceValue"));
    }

    @Test
    public void c_buyGameSendsReceiptAcknowledgesAndLogsRevenue() throws JSONException {
        start();
        ShadowCallback.gameId = 5;
        ShadowCallback.userId = "u42";
        StandInStore.setPays(true);
        MainActivity.buyGame("game1");
        idle();
        // The arguments are the receipt JSON, the analytics event JSON and the isSubscribe flag as
        // text.
        String[] call = args("backCallPurchaseItem");
        JSONObject receipt = new JSONObject(call[0]);
        // A one-time Google product gets storeId 2 and NonConsumable; test g shows that
        // subscriptions get Subscription.
        assertEquals(2, receipt.getInt("storeId"));
        assertEquals("NonConsumable", receipt.getString("purchaseType"));
        assertEquals("game1", receipt.getString("sku"));
        // A boxed comparison: it passes only if price is stored as the Double 1.5, not as text.
        assertEquals(1.5, receipt.get("price"));
        assertEquals("EUR", receipt.getString("currency"));
        assertEquals("u42", receipt.getString("userId"));
        JSONObject data = receipt.getJSONObject("receiptData");
        assertEquals("GooglePlay", data.getString("Store"));
        String token = data.getString("TransactionID");
        // Payload is a JSON string whose "json" field is itself a JSON string, so the purchase
        // data is parsed twice. Its purchaseToken equals TransactionID, and its orderId becomes
        // the event's transaction_id.
        JSONObject json = new JSONObject(new JSONObject(data.getString("Payload")).getString("json"));
        assertEquals(SKU + "game1", json.getString("productId"));
        assertEquals(token, json.getString("purchaseToken"));
        String orderId = json.getString("orderId");
        JSONObject event = new JSONObject(call[1]);
        assertEquals(SKU + "game1", event.getString("iap_id"));
        assertEquals("€1.50", event.getString("price"));
        assertEquals(orderId, event.getString("transaction_id"));
        assertEquals("false", call[2]);

        // Response 0 is the billing library's OK code, so the purchase was acknowledged with the
        // same token.
        assertTrue(logs("BillingStandIn").contains("acknowledgePurchase " + token + " response 0"));
        // A single buy gives one AppsFlyer purchase event and one DevToDev payment, but two
        // Firebase purchase events.
        assertEquals(1, count("AppsFlyerStandIn", "logEvent af_purchase "));
        assertTrue(logs("DevToDevStandIn").contains("realCurrencyPayment orderId=" + orderId + " price=1.5 productId="
                + SKU + "game1 currency=EUR"));
        assertEquals(2, count("FirebaseAnalyticsStandIn", "logEvent purchase "));
    }

    @Test
    public void d_consumedGameSellsAgainSandboxSendsNoRevenueAndResetReportsOnce() {
        start();
        ShadowCallback.gameId = 5;
        StandInStore.setPays(true);
        MainActivity.buyGame("game1");
        idle();
        // Pulls the token out of the raw receipt text; the pattern expects "TransactionID":"..."
        // with no space after the colon.
        String token = args("backCallPurchaseItem")[0].replaceAll(".*\"TransactionID\":\"([^\"]+)\".*", "$1");
        // Consuming through the controller's shared instance lets the same one-time product be
        // bought again below.
        PurchaseController.getInstance().consumePurchase(token);
        idle();
        assertEquals("consumePurchase OK", lastLog("PurchaseController"));

        // In sandbox mode the second purchase still reaches the engine and Firebase (2 → 3
        // events), but AppsFlyer and DevToDev stay at one.
        ShadowCallback.sandBoxMode = true;
        MainActivity.buyGame("game1");
        idle();
        assertEquals(2, ShadowCallback.callsOf("backCallPurchaseItem").size());
        assertEquals(1, count("AppsFlyerStandIn", "logEvent af_purchase "));
        assertEquals(1, count("DevToDevStandIn", "realCurrencyPayment "));
        assertEquals(3, count("FirebaseAnalyticsStandIn", "logEvent purchase "));

        // It is called twice, yet only one purchaseResult[false] is recorded, so a repeated reset
        // does not report again.
        MainActivity.resetAndroidBuy();
        MainActivity.resetAndroidBuy();
        assertEquals(List.of("purchaseResult[false]"), ShadowCallback.callsOf("purchaseResult"));
    }

    @Test
    public void e_cancelAndFailuresHideTheWaitButHubReportsFailure() {
        start();
        ShadowCallback.gameId = 5;
        // setPays(true) is not called here. Under gameId 5 the only outcome is a hidden wait, with
        // no failure report.
        MainActivity.buyGame("game1");
        idle();
        assertTrue(ShadowCallback.calls.contains("fullHideWait[]"));
        assertTrue(ShadowCallback.callsOf("backCallPurchaseFailItem").isEmpty());

        ShadowCallback.calls.clear();
        // With gameId 0 the same purchase is reported through backCallPurchaseFailItem, and the
        // wait is not hidden.
        ShadowCallback.gameId = 0;
        MainActivity.buyGame("game1");
        idle();
        assertFalse(ShadowCallback.callsOf("backCallPurchaseFailItem").isEmpty());
        assertTrue(ShadowCallback.callsOf("fullHideWait").isEmpty());

        ShadowCallback.calls.clear();
        // A postfix with no store product only hides the wait, with no failure report even though
        // gameId is still 0.
        MainActivity.buyGame("missing");
        idle();
        assertEquals(List.of("fullHideWait[]"), ShadowCallback.calls);

        ShadowCallback.calls.clear();
        offline();
        MainActivity.buyGame("game1");
        idle();
        // Offline, the no-internet dialog appears and the only engine call is fullHideWait.
        assertEquals("str_no_internet_connection", dialogMessage());
        assertEquals(List.of("fullHideWait[]"), ShadowCallback.calls);
    }

    @Test
    public void f_alreadyOwnedWaitsThenReportsTheOwnedPurchase() throws JSONException {
        start();
        buyGameAndSubscription();
        MainActivity.buyGame("game1");
        idle();
        // Buying a game that is already owned first records just fullShowWait. The owned purchase
        // is reported only once idleFor(1000) has let the delayed work run.
        assertEquals(List.of("fullShowWait[]"), ShadowCallback.calls);
        idleFor(1000);
        String[] call = args("backCallPurchaseItem");
        JSONObject receipt = new JSONObject(call[0]);
        assertEquals("game1", receipt.getString("sku"));
        assertEquals("NonConsumable", receipt.getString("purchaseType"));
        // An owned purchase carries no price and an empty event value, which args keeps as ""
        // because of its -1 split limit.
        assertEquals("", receipt.getString("price"));
        assertEquals("", call[1]);
        assertEquals("false", call[2]);

        ShadowCallback.calls.clear();
        MainActivity.buySubscribe("monthly");
        idleFor(1000);
        call = args("backCallPurchaseItem");
        // The subscription path also shows the wait first, and it reports with isSubscribe true.
        assertEquals("fullShowWait[]", ShadowCallback.calls.get(0));
        assertEquals("Subscription", new JSONObject(call[0]).getString("purchaseType"));
        assertEquals("true", call[2]);
    }

    @Test
    public void g_buySubscribeByPostfixOrFullIdSendsSubscriptionReceipt() throws JSONException {
        start();
        StandInStore.setPays(true);
        MainActivity.buySubscribe("yearly");
        idle();
        String[] call = args("backCallPurchaseItem");
        JSONObject receipt = new JSONObject(call[0]);
        assertEquals("Subscription", receipt.getString("purchaseType"));
        assertEquals("yearly", receipt.getString("sku"));
        // getDouble with zero tolerance: 19990000 micros must give exactly 19.99.
        assertEquals(19.99, receipt.getDouble("price"), 0);
        assertEquals("USD", receipt.getString("currency"));
        assertEquals(SKU + "yearly", new JSONObject(call[1]).getString("iap_id"));
        assertEquals("true", call[2]);

        ShadowCallback.calls.clear();
        // The full prefixed id is accepted as well, and the receipt still reports only the postfix
        // as sku.
        MainActivity.buySubscribe(SKU + "monthly");
        idle();
        receipt = new JSONObject(args("backCallPurchaseItem")[0]);
        assertEquals("monthly", receipt.getString("sku"));
        assertEquals(2.5, receipt.getDouble("price"), 0);
    }

    @Test
    public void h_restoreReportsEveryPurchaseOrEmpty() throws JSONException {
        start();
        MainActivity.restorePurchase();
        idleFor(1000);
        // With no purchases the callback gets the plain text "empty", not a JSON object.
        assertEquals("empty", args("RestorePurchaseCallback")[0]);

        buyGameAndSubscription();
        MainActivity.restorePurchase();
        idleFor(1000);
        // After the two purchases the restore lists both, the game first and then the
        // subscription, each in the receipt shape that test c checks.
        JSONArray all = new JSONObject(args("RestorePurchaseCallback")[0]).getJSONArray("purchaseArray");
        assertEquals(2, all.length());
        JSONObject game = all.getJSONObject(0);
        assertEquals("game1", game.getString("sku"));
        assertEquals("NonConsumable", game.getString("purchaseType"));
        assertEquals(2, game.getInt("storeId"));
        JSONObject data = game.getJSONObject("receiptData");
        JSONObject json = new JSONObject(new JSONObject(data.getString("Payload")).getString("json"));
        assertEquals(json.getString("purchaseToken"), data.getString("TransactionID"));
        // acknowledged true shows the purchases were acknowledged before the restore.
        assertTrue(json.getBoolean("acknowledged"));
        assertEquals("monthly", all.getJSONObject(1).getString("sku"));
        assertEquals("Subscription", all.getJSONObject(1).getString("purchaseType"));

        ShadowCallback.calls.clear();
        // An offline restore shows the dialog and sends no RestorePurchaseCallback at all.
        offline();
        MainActivity.restorePurchase();
        idleFor(1000);
        assertEquals("str_no_internet_connection", dialogMessage());
        assertTrue(ShadowCallback.callsOf("RestorePurchaseCallback").isEmpty());
    }

    @Test
    public void i_testBuyGameAsksDebugStoreForTheQueriedSku() {
        start();
        MainActivity.buyGame("csyhiddenobjects_discount_0");
        idle();
        // testBuyGame hands the debug store the full sku from the preceding buyGame, here the
        // discount product.
        MainActivity.testBuyGame();
        assertEquals("buyGame sku:" + SKU + "csyhiddenobjects_discount_0", lastLog("DebugPurchase"));
        MainActivity.buyGame("game1");
        idle();
        MainActivity.testBuyGame();
        // After buying game1 the debug store gets an empty sku.
        assertEquals("buyGame sku:", lastLog("DebugPurchase"));
        assertFalse(activity.getExternalTools().isTestBought());
        // isTestBought follows DebugPurchase's flag. The finally resets it because the instance
        // from getInstance() would otherwise carry the flag into later tests.
        DebugPurchase.getInstance().setBought(true);
        try {
            assertTrue(activity.getExternalTools().isTestBought());
        } finally {
            DebugPurchase.getInstance().setBought(false);
        }
    }
}
