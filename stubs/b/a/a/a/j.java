// Stand-in for the Play billing library's product query timeout: hands -3 to the listener.
package b.a.a.a;

import com.android.billingclient.api.BillingClientImpl;

public class j implements Runnable {
    private final q listener;

    public j(BillingClientImpl client, q listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // -3: service timeout
        listener.a(-3, null);
    }
}
