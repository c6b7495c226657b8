package app.billing.ui;

import a.b.k.v;

import android.content.DialogInterface;
import android.view.View;

import app.file.entry.FileEntry;

/**
 * The delete dialog's button: deletes the file and removes its row.
 */
public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final View parent;
    public final FileEntry item;
    public final FileListAdapter adapter;

    public DeleteClickListener(View parent, FileEntry item, FileListAdapter adapter) {
        this.parent = parent;
        this.item = item;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removed before the delete, while the entry still sorts as when it was added.
        adapter.removeItem(item);
        if(!item.file.delete()) {
            adapter.addItem(item);
            v.showToast(parent.getContext(), "Delete failed: " + item.file.getName());
        }
    }
}
