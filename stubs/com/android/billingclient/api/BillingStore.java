// Stand-in for the store app's billing service: the products and purchases it answers with, none unless a test adds them.
package com.android.billingclient.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store holds for this app. The app never adds to it; only a test does. The tasks in
 * b.a.a.a read it from their background thread.
 */
public final class BillingStore {
    /** The store app, and the action its billing service answers bindService for. */
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private BillingStore() {
    }

    /** Adds a product from its SkuDetails JSON (productId, type, title, description, price). */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        products.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
    }

    /** Adds an owned purchase from its JSON (productId ...) and signature. */
    public static synchronized void addPurchase(String purchaseJson, String signature) throws JSONException {
        purchases.add(new Purchase(purchaseJson, signature));
    }

    /** Empties the store. */
    public static synchronized void clear() {
        products.clear();
        purchases.clear();
    }

    /** The SkuDetails JSON of a product, or null when the store has no such product. */
    public static synchronized String product(String productId) {
        return products.get(productId);
    }

    public static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    /**
     * The store's answer to a buy-intent request: RESPONSE_CODE 0 with a BUY_INTENT opening the
     * store, or 4 (item unavailable) for a product it doesn't have.
     */
    public static Bundle buyIntent(Context context, String productId) {
        Bundle bundle = new Bundle();
        if (product(productId) == null) {
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }
        Intent intent = new Intent().setPackage(PACKAGE);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
