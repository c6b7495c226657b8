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
        // Nothing is forwarded unless both adapter fields e and f are set.
        if(this.adapter.e != null && this.adapter.f != null) {
            Bundle bundle = this.adapter.e.getAdMetadata();
            this.adapter.f.zzb(bundle);
        }

    }
}
