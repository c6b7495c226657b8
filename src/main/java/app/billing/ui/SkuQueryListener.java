/*
 * Receives the answer to DonateFragment's product-details query and updates that fragment's views:
 * it hides the progress bar, shows text from v.d for a nonzero code or a null list, and otherwise
 * fills skuDetailsById and the adapter.
 */
package app.billing.ui;

import a.b.k.v;

import android.view.View;

import com.belberio.app.daf.R;

import b.a.a.a.p;
import b.a.a.a.q;

import java.util.List;

public class SkuQueryListener implements q {
    public final DonateFragment donateFragment;

    public SkuQueryListener(DonateFragment donateFragment) {
        this.donateFragment = donateFragment;
    }

    @Override
    public void a(int responseCode, List<p> skuDetailsList) {
        donateFragment.progressBar.setVisibility(View.GONE);
        if (responseCode != 0 || skuDetailsList == null) {
            donateFragment.emptyView.setText(v.d(responseCode));
            donateFragment.emptyView.setVisibility(View.VISIBLE);
        } else {
            for (p details : skuDetailsList) {
                donateFragment.skuDetailsById.put(details.a(), details);
            }
            // An empty but successful list still replaces the adapter's rows, leaving the list
            // empty beneath the message.
            if (skuDetailsList.isEmpty()) {
                donateFragment.emptyView
                        .setText(R.string.no_items_available_for_purchase);
                donateFragment.emptyView.setVisibility(View.VISIBLE);
            }
            donateFragment.skuAdapter.skus.clear();
            donateFragment.skuAdapter.skus.addAll(skuDetailsList);
            donateFragment.skuAdapter.notifyDataSetChanged();
        }
    }
}
