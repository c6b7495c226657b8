// Stand-in for Google's ads SDK AdMetadataListener: told when an ad's metadata changes.
package com.google.android.gms.ads.reward;

public abstract class AdMetadataListener {
    public void onAdMetadataChanged() {
    }
}
