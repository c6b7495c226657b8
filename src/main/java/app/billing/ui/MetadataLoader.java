/*
 * Reads a file's duration in milliseconds into its entry through the adapter's shared retriever,
 * then posts a MetadataNotifier to the RecyclerView so the row is rebound on the UI thread.
 */
package app.billing.ui;

import android.media.MediaMetadataRetriever;

import androidx.recyclerview.widget.RecyclerView;

import app.file.entry.FileEntry;

import java.io.File;

public class MetadataLoader implements Runnable {
    public final FileListAdapter adapter;
    public final File file;
    public final FileEntry item;
    public final RecyclerView recyclerView;
    public final int position;

    public MetadataLoader(FileListAdapter adapter, File file, FileEntry item, RecyclerView recyclerView, int position) {
        this.adapter = adapter;
        this.file = file;
        this.item = item;
        this.recyclerView = recyclerView;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            adapter.retriever.setDataSource(file.getAbsolutePath());
            String duration = adapter.retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // No duration tag gives 0, shown as 00:00:00.
            if(duration==null) {
                item.length = 0L;
            } else {
                item.length = Long.parseLong(duration);
            }
        } catch(Exception e) {
            // Any failure marks the entry deleted with the exception message as its text, which
            // onBindViewHolder shows in place of size and duration.
            item.deleted = true;
            item.name = e.getLocalizedMessage();
        }

        recyclerView.post(new MetadataNotifier(this));
    }
}
