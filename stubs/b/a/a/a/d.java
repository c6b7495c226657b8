// Stand-in for the Play billing library's buy-intent request with extra params.
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingStore;

import java.util.concurrent.Callable;

/** Asks the store for a buy intent (API version apiVersion, with extras). */
public class d implements Callable<Bundle> {
    private final BillingClientImpl client;
    private final String skuId;

    public d(BillingClientImpl client, int apiVersion, String skuId, String skuType, Bundle extraParams) {
        this.client = client;
        this.skuId = skuId;
    }

    @Override
    public Bundle call() {
        return BillingStore.buyIntent(client.mApplicationContext, skuId);
    }
}
