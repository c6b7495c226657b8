// Stand-in for the Play billing library's product details query task.
package b.a.a.a;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Looks up the requested product IDs in the store and hands (0, the ones it has) to the listener
 * on the main thread.
 */
public class i implements Callable<Void> {
    private final List<String> skuIds;
    private final q listener;

    public i(BillingClientImpl client, String skuType, List<String> skuIds, q listener) {
        this.skuIds = skuIds;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        final List<p> details = new ArrayList<>();
        for (String id : skuIds) {
            String json = BillingStore.product(id);
            if (json != null) {
                details.add(new p(json));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(0, details);
            }
        });
        return null;
    }
}
