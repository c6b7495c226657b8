// Stand-in for the Play billing library's buy-intent request for a subscription update.
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingStore;

import java.util.concurrent.Callable;

/** Asks the store for a buy intent replacing params.d with skuId. */
public class e implements Callable<Bundle> {
    private final BillingClientImpl client;
    private final String skuId;

    public e(BillingClientImpl client, m params, String skuId) {
        this.client = client;
        this.skuId = skuId;
    }

    @Override
    public Bundle call() {
        return BillingStore.buyIntent(client.mApplicationContext, skuId);
    }
}
