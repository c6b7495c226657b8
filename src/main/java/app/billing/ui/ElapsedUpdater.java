/*
 * Scheduled by DafFragment.onStart; each run does nothing without a bound service or a view, and
 * otherwise posts the elapsed and latency refresh.
 */
package app.billing.ui;

import com.belberio.app.daf.DafService;

/** Periodically refreshes the elapsed time and latency text on the UI thread. */
public class ElapsedUpdater implements Runnable {
    public final DafFragment fragment;

    public ElapsedUpdater(DafFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The posted task uses this same service even if setService changes the field meanwhile.
        DafService service = fragment.service;
        if (service == null) {
            return;
        }
        if (fragment.getView() == null) {
            return;
        }
        fragment.elapseText.post(new Runnable() {
            @Override
            public void run() {
                fragment.elapseText.setText(service.getElapsedText());
                fragment.updateLatency(service);
            }
        });
    }
}
