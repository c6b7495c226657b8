// Stand-in for the Play billing library's BillingClientImpl: connection state, task runner and result paths.
package com.android.billingclient.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import com.android.billingclient.util.BillingHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The client the app sets up inline (MainActivity.onCreate) and drives through the tasks in
 * b.a.a.a. mClientState: 0 disconnected, 1 connecting, 2 connected, 3 closed.
 */
public class BillingClientImpl extends BillingClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public int mClientState;
    public final Context mApplicationContext;
    public final BillingBroadcastManager mBroadcastManager;
    public ServiceConnection mServiceConnection;

    /** Subscriptions, subscription updates and extra buy-intent params supported. */
    public boolean i, j, k;
    /** Child-directed and under-age-of-consent flags, 0 when unset. */
    public final int e, f;
    /** Hands ProxyBillingActivity's result to the PurchasesUpdatedListener. */
    public final ResultReceiver n;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    public BillingClientImpl(Context context, int childDirected, int underAgeOfConsent,
            final PurchasesUpdatedListener listener) {
        this.mApplicationContext = context.getApplicationContext();
        this.e = childDirected;
        this.f = underAgeOfConsent;
        this.listener = listener;
        this.mBroadcastManager = new BillingBroadcastManager(mApplicationContext, listener);
        this.n = new ResultReceiver(mainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                listener.onPurchasesUpdated(resultCode, BillingHelper.extractPurchases(resultData));
            }
        };
    }

    @Override
    public boolean isReady() {
        return mClientState == 2;
    }

    @Override
    public void endConnection() {
        mClientState = 3;
        if (mServiceConnection != null) {
            mApplicationContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        BillingBroadcastManager.BillingBroadcastReceiver receiver = mBroadcastManager.mReceiver;
        if (receiver.mIsRegistered) {
            mBroadcastManager.mContext.unregisterReceiver(receiver);
            receiver.mIsRegistered = false;
        }
    }

    /**
     * Runs the task on a background thread. If it isn't done after timeoutMs, it is cancelled
     * and onTimeout (when given) runs on the main thread.
     */
    public <T> Future<T> executeAsync(Callable<T> task, long timeoutMs, final Runnable onTimeout) {
        final Future<T> future = executor.submit(task);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!future.isDone()) {
                    future.cancel(true);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }
        }, timeoutMs);
        return future;
    }

    /** Reports a code to the PurchasesUpdatedListener with no purchases. */
    public void a(int responseCode) {
        listener.onPurchasesUpdated(responseCode, null);
    }

    /** The connection to the store's billing service that MainActivity binds with. */
    public class BillingServiceConnection implements ServiceConnection {
        private final BillingClientStateListener stateListener;

        public BillingServiceConnection(BillingClientStateListener stateListener) {
            this.stateListener = stateListener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BillingHelper.b("BillingClient", "Billing service connected.");
            // The stand-in store supports subscriptions, their updates and extra buy params.
            i = true;
            j = true;
            k = true;
            mClientState = 2;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BillingHelper.c("BillingClient", "Billing service disconnected.");
            mClientState = 0;
            stateListener.onBillingServiceDisconnected();
        }
    }
}
