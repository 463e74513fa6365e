// Stand-in for the device's store app behind the Play billing library (not the real library): one
// process-wide catalog and owned purchases. It is empty and answers unpaid until a test's own call
// adds products and tells it to pay; nothing in the app calls this class.
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInStore {
    static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> owned = new LinkedHashMap<>();
    static boolean pays;

    private StandInStore() {
    }

    public static void addProduct(String productId, String productType, long priceAmountMicros,
            String priceCurrencyCode, String formattedPrice) {
        catalog.put(productId, new ProductDetails(productId, productType, priceAmountMicros,
                priceCurrencyCode, formattedPrice));
    }

    public static void setPays(boolean pays) {
        StandInStore.pays = pays;
    }

    public static void clear() {
        catalog.clear();
        owned.clear();
        pays = false;
    }
}
