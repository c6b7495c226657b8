package app.billing.ui;

import a.b.k.v;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.file.entry.FileEntry;

import com.belberio.app.daf.R;

import java.io.File;

/**
 * The rename dialog's button. A usable name renames the file, puts the renamed file in the list in
 * place of the old one and closes the dialog; otherwise a message says why and the dialog stays.
 */
public class RenameClickListener implements View.OnClickListener {
    public final EditText editText;
    public final FileEntry item;
    public final View parent;
    public final FileListAdapter adapter;
    public final AlertDialog dialog;

    public RenameClickListener(EditText editText, FileEntry item, View parent, FileListAdapter adapter, AlertDialog dialog) {
        this.editText = editText;
        this.item = item;
        this.parent = parent;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Context context = parent.getContext();
        String name = editText.getText().toString().trim();
        File file = item.file;
        File newFile = new File(file.getParentFile(), name);
        if(name.isEmpty() || name.contains("/")) {
            v.showToast(context, "Invalid file name");
            return;
        }
        if(name.equals(file.getName())) {
            v.showToast(context, "The name is unchanged");
            return;
        }
        if(newFile.exists()) {
            v.showToast(context, R.string.already_exists_file_name);
            return;
        }
        // Removed before the rename, while the entry still sorts as when it was added.
        adapter.removeItem(item);
        if(!file.renameTo(newFile)) {
            adapter.addItem(item);
            v.showToast(context, "Rename failed");
            return;
        }
        FileEntry entry = new FileEntry(newFile);
        adapter.addItem(entry);
        dialog.dismiss();
    }
}
