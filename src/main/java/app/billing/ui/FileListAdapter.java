/*
 * Shows the regular files of one directory as RecyclerView rows with name, size, date and a
 * duration read in the background, and lets the user open, share, rename or delete a file or tick
 * rows in selection mode. A SortedList keeps every loaded file in allItems, in comparator order,
 * and the filter-passing ones in visibleItems; refresh re-sorts and rebuilds visibleItems, while
 * addItem and removeItem patch both lists by binary search. Selection is kept by visible position,
 * so each change to visibleItems captures the selected entries first and remaps them after.
 */
package app.billing.ui;

import a.b.k.v;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.file.entry.FileEntry;

import com.belberio.app.daf.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Orders by file name ignoring case, so "Song.mp3" and "song.mp3" compare as 0 and the binary
     * searches in addItem, removeItem and indexOf treat them as one position.
     */
    public static final Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            return o1.file.getName().compareToIgnoreCase(o2.file.getName());
        }
    };

    /**
     * Oldest first; equal modification times fall back to the name order, so ties keep a fixed
     * order across refreshes.
     */
    public static final Comparator<FileEntry> dateComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            int c = Long.compare(o1.file.lastModified(), o2.file.lastModified());
            if(c==0) return nameComparator.compare(o1, o2);
            return c;
        }
    };

    /**
     * Smallest first, with the same name tie-break; setSort reverses the whole chain, tie-break
     * included, for descending order.
     */
    public static final Comparator<FileEntry> sizeComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            int c = Long.compare(o1.file.length(), o2.file.length());
            if(c==0) return nameComparator.compare(o1, o2);
            return c;
        }
    };
    /**
     * Runs refresh on a looper; the Handler constructor with no Looper argument binds to the
     * thread that creates the adapter, so that thread needs a looper. Only message 0 does
     * anything.
     */
    public static class UpdateHandler extends Handler {
        public FileListAdapter adapter;
        public UpdateHandler(FileListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.refresh();
                    break;
            }
        }
    }
    /**
     * Created during field initialisation, before the constructor body calls setSort, so refresh
     * can already clear its pending messages.
     */
    public UpdateHandler updateHandler = new UpdateHandler(this);

    /**
     * Picks the view type of every row at once and gates the toggle in SelectableViewHolder.
     */
    public boolean selectionMode;
    /**
     * Compared by reference in onBindViewHolder: only the row holding this exact object shows its
     * focus view.
     */
    public FileEntry selectedItem;

    public Context context;

    public SortedList<FileEntry> items = new SortedList<FileEntry>();
    public File directory;
    /**
     * Keys are indexes into visibleItems; toggling stores only true values, and reselect remaps
     * the keys after every change to visibleItems.
     */
    public SparseBooleanArray selectedPositions = new SparseBooleanArray();
    /**
     * One retriever shared by every MetadataLoader task.
     */
    public MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    /**
     * Set on attach; while it is null, scrollToPosition does nothing and onBindViewHolder starts
     * no duration loads.
     */
    public RecyclerView recyclerView;
    /**
     * Rows bound during a scroll skip the duration load, so rebinding every row once scrolling
     * stops is what starts their loads.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public int getItemViewType(int position) {
        if(selectionMode) return 1;
        return 0;
    }

    /**
     * Positions index visibleItems, never allItems.
     */
    public final FileEntry getItem(int position) {
        return items.visibleItems.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false));
            case 1:
                return new SelectableViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item_select, parent, false));
            default:
                throw new IllegalStateException("no view holder");
        }
    }

    /**
     * Replaces allItems with the directory's current files, then sorts and filters them through
     * refresh.
     */
    public void loadFiles() {
        if(directory!=null) {
            List<FileEntry> files = new ArrayList<>();
            // Only regular files are kept; subdirectories are skipped.
            File children[] = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            // listFiles returns null when the directory cannot be listed, which leaves the list
            // empty.
            if(null != children) {
                for(File f : children) {
                    files.add(new FileEntry(f));
                }
            }
            items.allItems.clear();
            items.allItems.addAll(files);
        }
        // With no directory set, this only re-sorts and re-filters the entries already held.
        refresh();
    }
    // re-sorts all items and rebuilds the filtered list
    public void refresh() {
        // Cancels any delayed refresh from setFilter, since this call already applies the current
        // filter.
        updateHandler.removeMessages(0);
        SortedList<FileEntry> list = items;
        Comparator<FileEntry> comparator = list.comparator;
        // Without a comparator there is no order, so this throws; the constructor sets one through
        // setSort.
        if(comparator==null) {
            throw new IllegalStateException();
        }
        // Taken before visibleItems changes, because getSelectedItems reads entries by their
        // current positions.
        List<FileEntry> selected = getSelectedItems();
        // Sorting allItems in place keeps it ready for the binary searches in addItem and
        // removeItem.
        Collections.sort(list.allItems, comparator);
        list.visibleItems.clear();
        for(FileEntry item : list.allItems) {
            SortedList.Filter<FileEntry> filter = list.filter;
            if(filter != null && !filter.accept(item)) {
                continue;
            }
            list.visibleItems.add(item);
        }
        reselect(selected);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FileEntry entry = getItem(position);
        File file = entry.file;
        CharSequence details = "";
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(file.lastModified());
        final RecyclerView recyclerView = this.recyclerView;
        // A null length means the duration has not been read yet.
        if(entry.length==null) {
            // A zero-byte file is marked deleted and labelled empty_file, so no load is queued for
            // it while it stays empty.
            if(file.length()==0) {
                entry.deleted = true;
                entry.name = context.getString(R.string.empty_file);
            } else if(recyclerView!=null && recyclerView.getScrollState()== RecyclerView.SCROLL_STATE_IDLE) {
                // the duration is read in the background only while the list is not scrolling
                AsyncTask.execute(new MetadataLoader(this, file, entry, recyclerView, position));
            }
        }
        // Deleted rows show the name text instead of size and duration: the empty-file label or a
        // MetadataLoader error message.
        if(entry.deleted) {
            details = entry.name;
        } else {
            StringBuilder sb = new StringBuilder();
            // Bytes to MiB truncated to three decimals: 1,000,000 bytes gives 1,000,000,000 /
            // 1,048,576 = 953, so 0.953MB.
            float mb = file.length() * 1000L / (1024 * 1024) / 1000.0f;
            sb.append(mb).append("MB");
            if(entry.length!=null) {
                // Milliseconds rounded to the nearest second, then split as HH:MM:SS: 3,725,600 ms
                // gives 3726 s, printed 01:02:06; hours of 100 or more print unpadded.
                long duration = (entry.length + 500) / 1000;
                long h = (duration / 3600);
                long m = (duration / 60) % 60;
                long s = (duration % 60);
                sb.append(" - ");
                if(h < 10) sb.append("0");
                sb.append(h).append(":");
                if(m < 10) sb.append("0");
                sb.append(m).append(":");
                if(s < 10) sb.append("0");
                sb.append(s);
            }
            details = sb;
        }
        if(holder instanceof FileViewHolder) {
            ((FileViewHolder) holder).nameView.setText(file.getName());
            ((FileViewHolder) holder).focusView.setVisibility(entry == selectedItem ? View.VISIBLE : View.GONE);
            ((FileViewHolder) holder).detailsView.setText(details);
            ((FileViewHolder) holder).dateView.setText(date);
        }
        // SelectableViewHolder extends FileViewHolder, so a selectable row also gets the texts set
        // above.
        if(holder instanceof SelectableViewHolder) {
            // A position absent from the array reads as unselected.
            boolean selected = selectedPositions.get(position, false);
            ((SelectableViewHolder) holder).checkBox.setChecked(selected);
            if(selected) {
                ((SelectableViewHolder) holder).itemView.setBackgroundResource(R.color.record_sel_color);
            } else {
                ((SelectableViewHolder) holder).itemView.setBackgroundResource(R.color.record_bg_color);
            }
        }
    }
    @Override
    public int getItemCount() {
        return items.visibleItems.size();
    }
    /**
     * Listeners are set once per holder and resolve the entry at event time through
     * getAdapterPosition, so a recycled holder acts on the row it currently shows.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        final FileListAdapter getAdapter() {
            return FileListAdapter.this;
        }

        public TextView nameView, detailsView, dateView;
        public AppCompatImageView focusView;

        public FileViewHolder(final View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.id);
            detailsView = itemView.findViewById(R.id.content);
            dateView = itemView.findViewById(R.id.date);
            focusView = itemView.findViewById(R.id.focus);

            // The menu always opens with the disabled file name as its title; the actions follow
            // only outside selection mode.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    FileListAdapter adapter = getAdapter();
                    int position = getAdapterPosition();
                    final FileEntry item = adapter.getItem(position);
                    if(item==null) return;
                    menu.add(item.file.getName()).setEnabled(false);
                    if(!adapter.selectionMode) {
                        menu.add(R.string.rename).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                getAdapter().showRenameDialog(recyclerView, item);
                                return true;
                            }
                        });
                        menu.add(R.string.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                FileListAdapter adapter = getAdapter();

                                // The confirmation dialog takes its context from the RecyclerView;
                                // DeleteClickListener receives the row's entry and this adapter.
                                View parent = recyclerView;
                                AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                                builder.setTitle(R.string.do_you_want_to_delete_it);
                                builder.setMessage(item.file.getName());
                                builder.setPositiveButton(R.string.delete, new DeleteClickListener(parent, item, adapter));
                                builder.setNegativeButton(android.R.string.cancel, new CancelDeleteListener());
                                builder.setIcon(R.mipmap.ic_launcher);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                return true;
                            }
                        });
                        menu.add(R.string.share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // The share action needs the adapter's context to be an Activity,
                                // or this cast throws.
                                Activity activity = (Activity) context;
                                File file = item.file;
                                if(file.exists()) {
                                    // The authority is the package name plus ".provider" and must
                                    // match a FileProvider declared for the app, or getUriForFile
                                    // throws.
                                    Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+".provider", file);
                                    Intent chooser = ShareCompat.IntentBuilder.from(activity)
                                            .setType("audio/*")
                                            .setSubject("sharing " + file.getName())
                                            .setStream(uri)
                                            .setChooserTitle(R.string.share_audio)
                                            .createChooserIntent();
                                    // Lets the chosen app read the content URI.
                                    activity.startActivity(chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                } else {
                                    Snackbar.make(activity.findViewById(android.R.id.content), "Not exists: " + file.getAbsolutePath(), Snackbar.LENGTH_SHORT).show();
                                }
                                return true;
                            }
                        });
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileListAdapter adapter = getAdapter();
                    int position = getAdapterPosition();
                    FileEntry item = adapter.getItem(position);
                    if(item==null) return;
                    Context context = itemView.getContext();
                    if(context==null) return;
                    File file = item.file;
                    // A file gone since the list was built ends here after v.showToast with
                    // the_file_does_not_exist.
                    if(!file.exists()) {
                        v.showToast(context, context.getString(R.string.the_file_does_not_exist));
                        return;
                    }
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "audio/*");
                    // Without this flag the receiving app cannot read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
            });
        }
    }
    /**
     * Its click listener replaces the one FileViewHolder installed, so a click in this layout
     * toggles selection instead of opening the file; the context menu is inherited.
     */
    public class SelectableViewHolder extends FileViewHolder {
        public CheckBox checkBox;

        public SelectableViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Flips the stored state; a position never stored counts as unselected.
                    boolean selected = !selectedPositions.get(position, false);
                    if(selectionMode) {
                        // Unselected positions are deleted rather than stored as false, keeping
                        // only selected keys.
                        if(selected) {
                            selectedPositions.put(position, selected);
                        } else {
                            selectedPositions.delete(position);
                        }
                        // Rebinds just this row so its checkbox and background follow the new
                        // state.
                        notifyItemRangeChanged(position, 1, null);
                    }
                }
            });
        }
    }
    /** Opens the rename dialog on one file; parent's context shows it and its messages. */
    public void showRenameDialog(View parent, FileEntry item) {
        String oldName = item.file.getName();

        EditText editText = new EditText(parent.getContext());
        // The field starts with the current name, extension included.
        editText.setText(oldName);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.insert_new_file_name);
        builder.setView(editText);
        // A null listener here, with the real one attached to the button after show, keeps a tap
        // on Rename from closing the dialog by itself; the dialog is handed to
        // RenameClickListener.
        builder.setPositiveButton(R.string.rename, null);
        builder.setNegativeButton(android.R.string.cancel, new CancelRenameListener());
        final AlertDialog dlg = builder.create();
        // Keeps the soft keyboard open while the dialog shows.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dlg.show();
        v.showKeyboard(editText, true);
        // getButton returns null until the dialog is shown, so this must follow dlg.show().
        Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new RenameClickListener(editText, item, parent, this, dlg));
        editText.setOnEditorActionListener(new EditorActionClickListener(button));
    }
    /**
     * Inserts one entry at its sorted place without a full refresh; an entry that compares equal
     * to a visible one is not added at all.
     */
    public void addItem(FileEntry entry) {
        SortedList<FileEntry> list = items;
        Comparator<FileEntry> comparator = list.comparator;
        if(comparator==null) {
            throw new IllegalStateException();
        }
        // A miss returns -(insertion point) - 1: with visible [a, c] and entry b the result is -2,
        // so b goes in at index 1.
        int select = Collections.binarySearch(list.visibleItems, entry, comparator);
        // An entry that the active filter refuses goes into allItems only.
        boolean shown = list.filter == null || list.filter.accept(entry);
        List<FileEntry> selected = getSelectedItems();
        if(select < 0) {
            if(shown) list.visibleItems.add(-(select + 1), entry);
            // allItems is searched separately because a hidden entry has a different index there,
            // or may already be present.
            int all = Collections.binarySearch(list.allItems, entry, list.comparator);
            if(all < 0) {
                list.allItems.add(-(all + 1), entry);
            }
        }
        reselect(selected);
        // Only a row actually inserted into visibleItems is announced.
        if(select < 0 && shown) {
            notifyItemRangeInserted(-(select + 1), 1);
        }
    }
    /**
     * Removes the visible entry matching by comparator; one hidden by the filter is not found, and
     * nothing is removed from either list.
     */
    public void removeItem(FileEntry entry) {
        int indexOf = items.indexOf(entry);
        if(indexOf == -1) return;
        SortedList<FileEntry> list = items;
        List<FileEntry> selected = getSelectedItems();
        FileEntry removed = list.visibleItems.remove(indexOf);
        reselect(selected);
        // The removed entry, not the argument, is searched in allItems; both compare equal, and a
        // miss leaves allItems unchanged.
        int all = Collections.binarySearch(list.allItems, removed, list.comparator);
        if(all >= 0) {
            list.allItems.remove(all);
        }
        notifyItemRangeRemoved(indexOf, 1);
    }
    /**
     * Sends no notification; rows keep showing their old checks until rebound.
     */
    public void clearSelection() {
        selectedPositions.clear();
    }
    /**
     * Selects the entries again at their positions in the changed visible list; those no longer
     * shown drop out.
     */
    private void reselect(List<FileEntry> selected) {
        selectedPositions.clear();
        for(FileEntry entry : selected) {
            int position = items.visibleItems.indexOf(entry);
            if(position >= 0) selectedPositions.put(position, true);
        }
    }
    /**
     * SparseBooleanArray keys come back in ascending order, so the result follows the visible list
     * order.
     */
    public List<FileEntry> getSelectedItems() {
        List<FileEntry> result = new ArrayList<>();
        for(int i=0;i<selectedPositions.size();i++) {
            int key = selectedPositions.keyAt(i);
            boolean value = selectedPositions.get(key);
            if(value) {
                result.add(getItem(key));
            }
        }
        return result;
    }
    /**
     * Positions outside 0..getItemCount()-1 are ignored, and the layout manager must be a
     * LinearLayoutManager.
     */
    public void scrollToPosition(int position, boolean animate) {
        RecyclerView rv = recyclerView;
        if(rv==null) return;
        if(position < 0) return;
        if(position >= getItemCount()) return;
        // Animates only within 50 rows of the first visible row. Longer jumps are instant.
        if(animate && Math.abs(position-((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition())<50) {
            // With the first visible row at 10, position 55 scrolls smoothly (distance 45), while
            // 70 jumps.
            rv.smoothScrollToPosition(position);
        } else {
            rv.scrollToPosition(position);
        }
    }

    /**
     * Returns -1 for an entry that is not visible.
     */
    public int indexOf(FileEntry entry) {
        return items.indexOf(entry);
    }

    /**
     * Reads the sort from preferences: "type_selection" 0 is name, 1 is date and any other value
     * size; "asc" defaults to true, which means desc false for setSort.
     */
    public FileListAdapter(Context context) {
        this.context = context;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int sortType = sp.getInt("type_selection", 0);
        boolean asc = sp.getBoolean("asc", true);
        switch (sortType) {
            case 0:
                setSort(nameComparator, !asc);
                break;
            case 1:
                setSort(dateComparator, !asc);
                break;
            default:
                setSort(sizeComparator, !asc);
                break;
        }
    }
    /**
     * Descending wraps the comparator in Collections.reverseOrder; the list is re-sorted at once
     * through refresh.
     */
    public void setSort(Comparator<FileEntry> comparator, boolean desc) {
        if(desc) {
            comparator = Collections.reverseOrder(comparator);
        }
        items.comparator = comparator;
        refresh();
    }
    /**
     * An empty or null constraint removes the filter so every item becomes visible.
     */
    public void setFilter(String constraint) {
        if(TextUtils.isEmpty(constraint)) {
            items.filter = null;
        } else {
            // The filter is a case-insensitive substring match on the file name, lowercased in the
            // default locale.
            final String lower = constraint.toLowerCase();
            items.filter = new SortedList.Filter<FileEntry>() {
                @Override
                public boolean accept(FileEntry entry) {
                    return entry.file.getName().toLowerCase().contains(lower);
                }
            };
        }
        // the list is rebuilt after a short delay
        Message message = updateHandler.obtainMessage(0);
        // Filter calls within 250 ms coalesce: typing a then b queues two messages, the first
        // refresh uses the newest filter and removes the still pending one.
        updateHandler.sendMessageDelayed(message, 250);
    }
}
