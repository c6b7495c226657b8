/*
 * Lists recorded files through a FileListAdapter taken from the hosting MainActivity, with search,
 * sorting and multi-select deletion. The options menu drives each feature: the search box sets the
 * adapter's filter, the sort dialog calls setSort and saves the choice in default shared
 * preferences, and the delete item opens an action mode that puts the adapter into selection mode.
 * Confirming in that mode shows a dialog, after which deleteRecords removes the files, directly
 * for small selections or through DeleteRecordsTask for larger ones. dataObserver, registered in
 * onViewCreated and removed in onDestroyView, keeps emptyView and the selection count in step with
 * the adapter.
 */
package app.billing.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.file.entry.FileEntry;

import com.belberio.app.daf.MainActivity;
import com.belberio.app.daf.R;

import java.util.List;

public class RecordListFragment extends Fragment {

    /**
     * Used for large deletions. Files are deleted on a background thread. Afterwards the adapter
     * clears the selection and reloads its files on the main thread, rather than removing entries
     * one by one. A null adapter is rejected at construction.
     */
    public static class DeleteRecordsTask extends AsyncTask<FileEntry, Void, Void> {

        public FileListAdapter adapter;

        public DeleteRecordsTask(FileListAdapter adapter) {
            if (adapter == null) throw new NullPointerException();
            this.adapter = adapter;
        }

        @Override
        public Void doInBackground(FileEntry... entries) {
            // Runs off the main thread and only deletes files; entries are not removed from the
            // adapter here.
            for (FileEntry entry : entries) {
                entry.file.delete();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The selection is cleared before the reload so that selected positions from the old
            // list are not applied to the reloaded one.
            adapter.clearSelection();
            adapter.loadFiles();

        }
    }

    /**
     * Non-null only while the delete action mode is open; onDestroyActionMode resets it, and the
     * menu handler checks it so that a second mode is not started.
     */
    public ActionMode actionMode = null;
    /**
     * This box and countView live in the action mode's custom view and are null outside it;
     * updateSelection touches them only while actionMode is non-null.
     */
    public CheckBox selectAllBox;
    public TextView countView;
    /**
     * Index of the sort type, matching the switch in both dialog buttons: 0 name, 1 date, 2 size;
     * -1 until the sort dialog is first opened.
     */
    public int sortOrder = -1;

    public RecyclerView recyclerView;
    public TextView emptyView;

    public FileListAdapter adapter;

    public RecordListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter is taken from the activity rather than created here, so the same instance is
        // shared with anything else that calls getFileHelper.
        adapter = ((MainActivity)context).getFileHelper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_fragment, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQueryHint("Search text");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The list keeps the names containing the text; an empty text shows all.
                adapter.setFilter(newText);
                return true;
            }
        });
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return recyclerView.showContextMenu();
            }
        });
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);

        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.divider);
        // Without the drawable the decoration keeps its default divider.
        if(divider != null) {
            itemDecoration.setDrawable(divider);
        }
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        // Paired with the unregister in onDestroyView, so the adapter, which comes from the
        // activity, stops calling into a destroyed view.
        adapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.unregisterAdapterDataObserver(dataObserver);
        // Finishing the mode runs onDestroyActionMode, which takes the adapter out of selection
        // mode.
        if(actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The saved type is read every time the dialog opens, so a type picked earlier but
                // never confirmed with a button is discarded.
                sortOrder = prefs.getInt("type_selection", 0);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.sort_order);
                // Single-choice list of sort types, preselecting the saved one
                dialog.setSingleChoiceItems(R.array.sortType, sortOrder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the pick; nothing is sorted or saved until the ascending or
                        // descending button is pressed.
                        sortOrder = which;
                    }
                });
                dialog.setPositiveButton(R.string.asc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: picking date and pressing this button calls
                        // setSort(dateComparator, false) and saves type_selection 1 with asc true;
                        // the descending button passes true and saves asc false.
                        switch (sortOrder) {
                            case 0:
                                adapter.setSort(FileListAdapter.nameComparator, false);
                                break;
                            case 1:
                                adapter.setSort(FileListAdapter.dateComparator, false);
                                break;
                            case 2:
                                adapter.setSort(FileListAdapter.sizeComparator, false);
                                break;
                        }
                        // Saving after sorting makes the dialog preselect this type next time;
                        // only type_selection is read back in this class.
                        prefs.edit().putInt("type_selection", sortOrder).putBoolean("asc", true).apply();
                    }
                });
                dialog.setNegativeButton(R.string.dsc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (sortOrder) {
                            case 0:
                                adapter.setSort(FileListAdapter.nameComparator, true);
                                break;
                            case 1:
                                adapter.setSort(FileListAdapter.dateComparator, true);
                                break;
                            case 2:
                                adapter.setSort(FileListAdapter.sizeComparator, true);
                                break;
                        }
                        prefs.edit().putInt("type_selection", sortOrder).putBoolean("asc", false).apply();
                    }
                });
                dialog.create().show();
                return true;
            }
            case R.id.action_delete_record:
                // A second tap while the mode is open does nothing but still counts as handled.
                if(actionMode == null) {
                    actionMode = getActivity().startActionMode(new ActionMode.Callback() {

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            if(item.getItemId() == R.id.action_ok) {
                                // Confirming does not finish the action mode; it stays open after
                                // the deletion.
                                confirmDelete(getActivity(), adapter);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Nulling the view references keeps updateSelection from writing into
                            // views of a closed mode.
                            actionMode = null;
                            selectAllBox = null;
                            countView = null;

                            adapter.selectionMode = false;
                            adapter.selectedPositions.clear();
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // false: the menu is not changed after it is created.
                            return false;
                        }
                    });
                    View customView = LayoutInflater.from(getActivity()).inflate(R.layout.action_mode, null);
                    selectAllBox = customView.findViewById(R.id.checkbox);
                    selectAllBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean checked = selectAllBox.isChecked();
                            // Checking selects every index below adapter.items.size(); unchecking
                            // clears the whole selection.
                            if (checked) {
                                for (int i = 0; i < adapter.items.size(); i++) {
                                    adapter.selectedPositions.put(i, checked);
                                }
                            } else {
                                adapter.selectedPositions.clear();
                            }
                            // One full rebind shows the new checked state on every row.
                            adapter.notifyDataSetChanged();
                        }
                    });
                    actionMode.setCustomView(customView);
                    countView = customView.findViewById(R.id.count);
                    // Each time the mode opens, selection starts empty and every row is rebound in
                    // selection mode.
                    adapter.selectionMode = true;
                    adapter.selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void confirmDelete(Context context, final FileListAdapter adapter) {
        final List<FileEntry> entryList = adapter.getSelectedItems();
        // No dialog is shown when nothing is selected.
        if(entryList.isEmpty()) {
            return ;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.do_you_want_to_delete_it);
        // List at most five names, the rest only as a count
        StringBuilder sb = new StringBuilder();
        // With 7 selected, max is 5, so five names are listed followed by "+2"; with 3 selected
        // all three are listed and no count is added.
        for(int i=0, c=entryList.size(), max = c >= 5 ? 5 : c;i<max;++i) {
            sb.append(entryList.get(i).file.getName()).append("\n");
        }
        if(entryList.size() > 5) sb.append("+").append(entryList.size()-5);

        dialog.setMessage(sb.toString());
        dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteRecords reads the selection again, so it acts on what is selected when
                // Delete is pressed, not on entryList.
                deleteRecords(adapter);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.create().show();
    }

    public void deleteRecords(final FileListAdapter adapter) {
        List<FileEntry> entryList = adapter.getSelectedItems();
        if(entryList.isEmpty()) {
            return ;
        }
        // Example: 49 selected entries are removed here on the calling thread one by one; 50 or
        // more go to DeleteRecordsTask, which reloads the whole list when done.
        if(entryList.size() < 50) {
            for(FileEntry entry : entryList) {
                // Each entry leaves the adapter before its file is deleted.
                adapter.removeItem(entry);
                entry.file.delete();
            }
            // With the positions cleared, updateSelection shows a count of 0 and checks the
            // select-all box only when the list is now empty, since 0 then equals getItemCount().
            adapter.selectedPositions.clear();
            updateSelection();
        } else {
            DeleteRecordsTask task = new DeleteRecordsTask(adapter);
            task.execute(entryList.toArray(new FileEntry[entryList.size()]));
        }
    }


    public final void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        updateSelection();
    }

    public final void updateSelection() {
        if (actionMode != null && adapter.selectionMode) {
            // The box is checked only when the selected count equals getItemCount(): 3 selected of
            // 3 checks it, 2 of 3 unchecks it.
            int count = adapter.selectedPositions.size();
            selectAllBox.setChecked(count == adapter.getItemCount());
            countView.setText(count+"");
        }
    }

    /**
     * Each notification refreshes the empty state and the selection, except the two-argument
     * onItemRangeChanged override, which refreshes the selection only.
     */
    public RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeChanged(int from, int count) {
            updateSelection();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Because it is cleared here, onResume scrolls only to an item that was set while this
        // fragment was paused.
        adapter.selectedItem = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyState();
        FileEntry selectItem = adapter.selectedItem;
        if(selectItem != null) {
            // indexOf gives -1 when the item is no longer in items; the list then keeps its
            // current scroll position.
            int position = adapter.items.indexOf(selectItem);
            if(position >= 0) {
                recyclerView.scrollToPosition(position);
            }
        }
    }
}
