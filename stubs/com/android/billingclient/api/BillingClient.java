// Stand-in for the Play billing library's BillingClient: the two calls the app makes on it.
package com.android.billingclient.api;

/**
 * The app's view of a billing client. BillingClientImpl is the only implementation.
 */
public abstract class BillingClient {

    /** Response codes the app compares against. */
    public interface BillingResponse {
        int OK = 0;
    }

    /** True only while connected to the store's billing service. */
    public abstract boolean isReady();

    /** Closes the connection; the client can't be reused afterwards. */
    public abstract void endConnection();
}
