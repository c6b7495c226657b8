// Stand-in for Google's ads SDK AbstractAdViewAdapter: the two fields AdMetadataForwarder reads.
package com.google.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;

public class AbstractAdViewAdapter {
    /** The ad whose metadata is forwarded. */
    public InterstitialAd interstitialAd;
    /** Where the metadata goes. */
    public AdMetadataReceiver metadataReceiver;

    /** Takes an ad's metadata. */
    public interface AdMetadataReceiver {
        void zzb(Bundle adMetadata);
    }
}
