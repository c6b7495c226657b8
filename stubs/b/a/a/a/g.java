// Stand-in for the Play billing library's purchases query task: the store's purchases of a type.
package b.a.a.a;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import java.util.concurrent.Callable;

/** Queries the store's purchases (run through BillingClientImpl.executeAsync); it holds in-app ones only. */
public class g implements Callable<Purchase.PurchasesResult> {
    public g(BillingClientImpl client, String skuType) {
    }

    @Override
    public Purchase.PurchasesResult call() {
        return new Purchase.PurchasesResult(0, BillingStore.purchases());
    }
}
