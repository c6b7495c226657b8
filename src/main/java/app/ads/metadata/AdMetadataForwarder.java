/*
 * Passes ad metadata from the adapter's interstitial ad to the adapter's metadata receiver each
 * time the metadata changes. Both fields are read from the adapter on every callback, so they may
 * be set or replaced after this forwarder is built.
 */
package app.ads.metadata;

import android.os.Bundle;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.reward.AdMetadataListener;

public final class AdMetadataForwarder extends AdMetadataListener {
    public final AbstractAdViewAdapter adapter;

    public AdMetadataForwarder(AbstractAdViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onAdMetadataChanged() {
        // Nothing is forwarded unless both the adapter's ad and receiver are set.
        if(this.adapter.interstitialAd != null && this.adapter.metadataReceiver != null) {
            Bundle bundle = this.adapter.interstitialAd.getAdMetadata();
            this.adapter.metadataReceiver.zzb(bundle);
        }

    }
}
