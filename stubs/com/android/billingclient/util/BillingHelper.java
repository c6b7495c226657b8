// Stand-in for the Play billing library's BillingHelper: logging and reading the store's answers.
package com.android.billingclient.util;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class BillingHelper {

    private BillingHelper() {
    }

    /** Logs a verbose message. */
    public static void b(String tag, String msg) {
        Log.v(tag, msg);
    }

    /** Logs a warning. */
    public static void c(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** The bundle's RESPONSE_CODE, 0 when absent. */
    public static int a(Bundle bundle, String tag) {
        return bundle == null ? 0 : bundle.getInt("RESPONSE_CODE", 0);
    }

    /**
     * The purchases in a bundle (INAPP_PURCHASE_DATA_LIST with INAPP_DATA_SIGNATURE_LIST), or
     * null when it holds none or one can't be read.
     */
    public static List<Purchase> extractPurchases(Bundle bundle) {
        if (bundle == null) return null;
        ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null || signatures == null) return null;
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (int i = 0; i < data.size() && i < signatures.size(); i++) {
                purchases.add(new Purchase(data.get(i), signatures.get(i)));
            }
        } catch (JSONException e) {
            Log.w("BillingHelper", "Got an exception trying to decode the purchase: " + e);
            return null;
        }
        return purchases;
    }
}
