// Stand-in for Google's ads SDK InterstitialAd: a full-screen ad that never loads (every load ends in NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * There is no ad network: a load ends, on the main thread, in onAdFailedToLoad(ERROR_CODE_NO_FILL),
 * so there is never an ad to show.
 */
public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Bundle adMetadata = new Bundle();
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Shows the loaded ad; none ever loads, so nothing is shown. */
    public void show() {
    }

    /** The ad's metadata; empty, as no ad loads. */
    public Bundle getAdMetadata() {
        return adMetadata;
    }
}
