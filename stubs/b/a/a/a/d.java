// Stand-in for the Play billing library's buy-intent request with extra params.
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;

/** Asks the store for a buy intent (API version apiVersion, with extras); the store answers as for f. */
public class d extends f {
    public d(BillingClientImpl client, int apiVersion, String skuId, String skuType, Bundle extraParams) {
        super(client, skuId, skuType);
    }
}
