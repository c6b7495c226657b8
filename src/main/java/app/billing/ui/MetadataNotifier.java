/*
 * Rebinds the one row at the loader's stored position so its freshly read duration or error shows.
 */
package app.billing.ui;

public class MetadataNotifier implements Runnable {
    public final MetadataLoader loader;

    public MetadataNotifier(MetadataLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.adapter.notifyItemRangeChanged(loader.position, 1, null);
    }
}
