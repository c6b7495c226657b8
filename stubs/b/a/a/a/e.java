// Stand-in for the Play billing library's buy-intent request for a subscription update.
package b.a.a.a;

import com.android.billingclient.api.BillingClientImpl;

/** Asks the store for a buy intent replacing params.d with skuId; the store answers as for f. */
public class e extends f {
    public e(BillingClientImpl client, m params, String skuId) {
        super(client, skuId, null);
    }
}
