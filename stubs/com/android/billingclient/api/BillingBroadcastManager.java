// Stand-in for the Play billing library's BillingBroadcastManager: the PURCHASES_UPDATED receiver.
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.util.BillingHelper;

/**
 * Holds the receiver the client registers for the store's PURCHASES_UPDATED broadcast.
 */
public class BillingBroadcastManager {
    public final Context mContext;
    public final BillingBroadcastReceiver mReceiver;
    private final PurchasesUpdatedListener listener;

    public BillingBroadcastManager(Context context, PurchasesUpdatedListener listener) {
        this.mContext = context;
        this.listener = listener;
        this.mReceiver = new BillingBroadcastReceiver();
    }

    /** Passes a broadcast's response code and purchases to the listener. */
    public class BillingBroadcastReceiver extends BroadcastReceiver {
        public boolean mIsRegistered;

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            listener.onPurchasesUpdated(BillingHelper.a(extras, "BillingBroadcastManager"),
                    BillingHelper.extractPurchases(extras));
        }
    }
}
