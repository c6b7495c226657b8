// Stand-in for the Play billing library's plain buy-intent request.
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingStore;

import java.util.concurrent.Callable;

/** Asks the store for a buy intent for skuId. */
public class f implements Callable<Bundle> {
    private final BillingClientImpl client;
    private final String skuId;

    public f(BillingClientImpl client, String skuId, String skuType) {
        this.client = client;
        this.skuId = skuId;
    }

    @Override
    public Bundle call() {
        return BillingStore.buyIntent(client.mApplicationContext, skuId);
    }
}
