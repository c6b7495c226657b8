/*
 * Robolectric tests that start MainActivity through Phone.launch, make recordings as sized files
 * in the saved folder, and check the Records tab's list, dialogs and files on disk after each user
 * action. The helpers share one pattern: act on a view, then run the main looper with Phone.idle
 * so posted work (filtering, dialogs, Snackbars) lands before the asserts. Work off the main
 * thread (recording, reading durations, bulk deletes) is awaited by polling with real sleeps,
 * capped at 250 rounds of 20 ms, so a stuck case fails on its assert after about five seconds.
 * FileListAdapter is also built on its own to check sorting, filtering, adding and removing
 * without the UI.
 */
package com.belberio.app.daf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import a.b.k.v;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ui.FileListAdapter;
import app.billing.ui.RecordListFragment;
import app.file.entry.FileEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recordings: recording to a file, the Records tab (browse, sort, search, act on one,
 * delete many), then the rules of FileListAdapter, RecordListFragment and the rename and delete
 * listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * A fixed last-modified time in ms, so the date column and date sorting are the same on every
     * run; files get T unless a test offsets it.
     */
    static final long T = 1_600_000_000_000L;

    /** The saved folder: Environment.getExternalStorageDirectory()/DAF. */
    static File dir() {
        return v.getRecordDir(RuntimeEnvironment.getApplication());
    }

    /** A file of that size in the saved folder, last modified at t (ms). */
    static File file(String name, long size, long t) throws Exception {
        // setLength gives the file exactly that many bytes without writing content, which is all
        // the list reads for the size column.
        File f = new File(dir(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        // Set only after the file is closed, since changing the length updates the modification
        // time and would overwrite an earlier setting.
        f.setLastModified(t);
        return f;
    }

    /** Launches with the Record feature and storage permission and opens the Records tab. */
    static MainActivity records() {
        // Granted before the launch so the Records tab can read the folder when it first loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        v.a(RuntimeEnvironment.getApplication(), "com.belberio.app.daf.feature.Record", true);
        MainActivity a = Phone.launch().get();
        a.bottomNavigation.setSelectedItemId(R.id.navigation_dashboard);
        // Lets the tab switch and the list load that it posts run before a test looks at rows.
        Phone.idle(100);
        return a;
    }

    /**
     * Reads visibleItems, so the result is the filtered and sorted order that the list shows, not
     * every loaded file.
     */
    static List<String> names(FileListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (FileEntry e : adapter.items.visibleItems) names.add(e.file.getName());
        return names;
    }

    static View row(MainActivity a, int position) {
        RecyclerView list = a.dashboardFragment.recyclerView;
        // Scrolling and then idling makes the RecyclerView lay out and bind the row; without it,
        // rows off screen (as with 60 files) have no view holder and the lookup returns null.
        list.scrollToPosition(position);
        Phone.idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks its context menu's item (0 is the file name). */
    static void menu(MainActivity a, int position, int item) {
        // In these tests item 1 is rename, 2 is delete and 3 is share; idle(0) runs what the click
        // posts.
        row(a, position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.idle(0);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        Phone.idle(0);
    }

    /** The view showing that text in the window, once posted work (a Snackbar) has run. */
    static View shown(MainActivity a, String text) {
        // 300 ms of looper time is enough for a Snackbar's posted show to run before the window is
        // searched.
        Phone.idle(300);
        return Phone.find(a.getWindow().getDecorView(), null, text);
    }

    @Test
    public void j6RecordingIsSavedListedAndAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        v.a(app, "com.belberio.app.daf.feature.Record", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref.DafRecord", true).commit();
        // One second of 16-bit mono at 48 kHz: 96000 bytes. Only odd (high) bytes are set,
        // flipping between 0x20 and 0xe0 every 96 bytes, i.e. every 48 samples, which gives a
        // square wave of 96 samples per period, 500 Hz. The buffer goes to the file named by
        // DAF_MIC_PCM.
        byte[] pcm = new byte[Phone.SAMPLE_RATE * 2];
        for (int i = 1; i < pcm.length; i += 2) pcm[i] = (byte) (i / 96 % 2 == 0 ? 0x20 : 0xe0);
        Files.write(Paths.get(System.getenv("DAF_MIC_PCM")), pcm);
        MainActivity a = Phone.launch().get();
        DafService service = a.dafService;
        a.homeFragment.startButton.performClick();
        assertTrue(service.isRecording());
        // At least 35 rounds, and then until the service reports 600 ms elapsed, the same
        // threshold Phone.pastGuard waits past, so the second click is a stop the service takes.
        for (int i = 0; i < 250 && (i < 35 || service.getElapsedMillis() < 600); i++) {
            Thread.sleep(20);
            Phone.idle(20);
        }
        a.homeFragment.startButton.performClick();
        assertFalse(service.isRecording());
        File[] saved = dir().listFiles();
        assertEquals(1, saved.length);
        String name = saved[0].getName();
        // The saved name is eight digits, a dash, six digits and .m4a.
        assertTrue(name, name.matches("\\d{8}-\\d{6}\\.m4a"));
        assertTrue(saved[0].length() > 0);
        // The finished recording must not still be under the temp folder with the same name.
        assertFalse(new File(v.getTempDir(a), name).exists());
        assertEquals(Arrays.asList(name), names(a.fileHelper));
        assertNotNull(shown(a, "Saved " + name));
    }

    @Test
    public void j9RowsShowNameSizeDurationDateElseEmptyView() throws Exception {
        // A first launch with no files shows the empty view; the later records() call launches
        // again after the file exists.
        assertEquals(View.VISIBLE, records().dashboardFragment.emptyView.getVisibility());
        // 1572864 bytes is 1.5 × 1048576, shown as 1.5MB. The duration 3725600 ms is 3725.6 s: 1
        // h, 2 min and 5.6 s, and the row shows 01:02:06, so seconds are rounded.
        File one = file("talk.m4a", 1572864, T);
        ShadowMediaMetadataRetriever.addMetadata(one.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725600");
        MainActivity a = records();
        assertEquals(View.GONE, a.dashboardFragment.emptyView.getVisibility());
        View r = row(a, 0);
        // The duration is filled in off the main thread, so this polls until the content holds the
        // ':' of a time, fetching the row again because a rebind may put it in another view.
        for (int i = 0; i < 250 && !text(r, R.id.content).contains(":"); i++) {
            Thread.sleep(20);
            r = row(a, 0);
        }
        assertEquals("talk.m4a", text(r, R.id.id));
        assertEquals("1.5MB - 01:02:06", text(r, R.id.content));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(T), text(r, R.id.date));
    }

    @Test
    public void j10SortBySizeDescending() throws Exception {
        file("a.m4a", 1000, T);
        file("b.m4a", 3000, T);
        file("c.m4a", 2000, T);
        MainActivity a = records();
        // With no saved choice the list sorts by name ascending.
        assertEquals(Arrays.asList("a.m4a", "b.m4a", "c.m4a"), names(a.fileHelper));
        shadowOf(a).clickMenuItem(R.id.action_sort);
        AlertDialog d = dialog();
        // Item 2 picks size; pressing the negative button gives the descending order asserted
        // below and stores type 2 with asc false.
        d.getListView().performItemClick(null, 2, 2);
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("b.m4a", "c.m4a", "a.m4a"), names(a.fileHelper));
        assertEquals("b.m4a", text(row(a, 0), R.id.id));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(2, prefs.getInt("type_selection", 0));
        assertFalse(prefs.getBoolean("asc", true));
    }

    @Test
    public void j11SearchNarrowsListAfterPause() throws Exception {
        file("Take-one.m4a", 10, T);
        file("other.m4a", 10, T);
        file("retake.m4a", 10, T);
        MainActivity a = records();
        a.findViewById(R.id.action_search).performClick();
        SearchView search = (SearchView) Phone.find(a.getWindow().getDecorView(), SearchView.class, null);
        // TAKE matches both Take-one.m4a and retake.m4a, so matching ignores case.
        search.setQuery("TAKE", false);
        Phone.idle(200);
        // At 200 ms of looper time the filter hasn't applied yet; by 260 ms it has, so it waits
        // for a pause in typing.
        assertEquals(3, a.fileHelper.getItemCount());
        Phone.idle(60);
        // retake sorts before Take-one, so name sorting ignores case too; by character code 'T'
        // would come first.
        assertEquals(Arrays.asList("retake.m4a", "Take-one.m4a"), names(a.fileHelper));
        assertEquals("retake.m4a", text(row(a, 0), R.id.id));
        search.setQuery("", false);
        Phone.idle(260);
        assertEquals(3, a.fileHelper.getItemCount());
    }

    @Test
    public void j12PlayRenameDeleteShareOneRecording() throws Exception {
        File talk = file("talk.m4a", 10, T);
        file("zz.m4a", 10, T);
        MainActivity a = records();
        // A plain tap opens the file for viewing through the app's content provider instead of a
        // file path.
        row(a, 0).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals("content://com.belberio.app.daf.provider/recordings/talk.m4a", play.getData().toString());

        menu(a, 0, 1);
        AlertDialog d = dialog();
        ((EditText) Phone.find(d.getWindow().getDecorView(), EditText.class, null)).setText("speech.m4a");
        // The positive button both renames on disk and closes the dialog, and the list re-sorts
        // with the new name.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertFalse(talk.exists());
        File speech = new File(dir(), "speech.m4a");
        assertTrue(speech.exists());
        assertEquals(Arrays.asList("speech.m4a", "zz.m4a"), names(a.fileHelper));

        menu(a, 0, 2);
        assertEquals("speech.m4a", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(speech.exists());
        assertEquals(Arrays.asList("zz.m4a"), names(a.fileHelper));

        // Share wraps an ACTION_SEND with the file's content URI inside a chooser.
        menu(a, 0, 3);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.belberio.app.daf.provider/recordings/zz.m4a",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void j13DeleteManyThroughActionMode() throws Exception {
        for (String n : new String[] {"a.m4a", "b.m4a", "c.m4a"}) file(n, 10, T);
        MainActivity a = records();
        RecordListFragment f = a.dashboardFragment;
        shadowOf(a).clickMenuItem(R.id.action_delete_record);
        // Select-all checks every row, so the count shows 3.
        f.selectAllBox.performClick();
        assertEquals("3", f.countView.getText().toString());
        f.actionMode.getMenu().performIdentifierAction(R.id.action_ok, 0);
        // The confirmation lists each selected name followed by a newline.
        assertEquals("a.m4a\nb.m4a\nc.m4a\n", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, dir().list().length);
        assertEquals(0, a.fileHelper.getItemCount());
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
    }

    @Test
    public void adapterSortsEachWayKeepsOrderOnAddAndRemove() throws Exception {
        // Sizes b=2, A=3, c=2, with A one second newer. The sub folder must not appear in the
        // list.
        file("b.m4a", 2, T);
        file("A.m4a", 3, T + 1000);
        file("c.m4a", 2, T);
        new File(dir(), "sub").mkdir();
        Application app = RuntimeEnvironment.getApplication();
        // Type 1 with asc false is newest first, shown by the first order: A, then c and b, which
        // share T.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("type_selection", 1).putBoolean("asc", false).commit();
        FileListAdapter ad = new FileListAdapter(app);
        ad.directory = dir();
        ad.loadFiles();
        assertEquals(Arrays.asList("A.m4a", "c.m4a", "b.m4a"), names(ad));
        // setSort's flag runs the other way from the stored asc: false gives ascending, true
        // descending. Ties between b and c come out b, c ascending and c, b descending, so the
        // whole order flips.
        ad.setSort(FileListAdapter.dateComparator, false);
        assertEquals(Arrays.asList("b.m4a", "c.m4a", "A.m4a"), names(ad));
        ad.setSort(FileListAdapter.nameComparator, false);
        assertEquals(Arrays.asList("A.m4a", "b.m4a", "c.m4a"), names(ad));
        ad.setSort(FileListAdapter.nameComparator, true);
        assertEquals(Arrays.asList("c.m4a", "b.m4a", "A.m4a"), names(ad));
        ad.setSort(FileListAdapter.sizeComparator, true);
        assertEquals(Arrays.asList("A.m4a", "c.m4a", "b.m4a"), names(ad));
        ad.setSort(FileListAdapter.sizeComparator, false);
        assertEquals(Arrays.asList("b.m4a", "c.m4a", "A.m4a"), names(ad));

        ad.setSort(FileListAdapter.nameComparator, false);
        ad.setFilter("b");
        // Filtering is posted after a pause, so the looper runs 250 ms before checking.
        Phone.idle(250);
        assertEquals(Arrays.asList("b.m4a"), names(ad));
        // ab.m4a matches the filter and is put at its sorted place; B.M4A shows neither now nor
        // after the filter is cleared, so that add leaves the list unchanged.
        ad.addItem(new FileEntry(new File(dir(), "ab.m4a")));
        ad.addItem(new FileEntry(new File(dir(), "B.M4A")));
        assertEquals(Arrays.asList("ab.m4a", "b.m4a"), names(ad));
        // Removal finds the entry by its file through a new FileEntry; removing x.m4a, which is
        // absent, changes nothing.
        ad.removeItem(new FileEntry(new File(dir(), "b.m4a")));
        ad.removeItem(new FileEntry(new File(dir(), "x.m4a")));
        assertEquals(Arrays.asList("ab.m4a"), names(ad));
        ad.setFilter(null);
        Phone.idle(250);
        // Added entries stay once the filter is cleared.
        assertEquals(Arrays.asList("A.m4a", "ab.m4a", "c.m4a"), names(ad));
    }

    @Test
    public void rowDetailsForEmptyUnreadableAndUntimedFiles() throws Exception {
        // 1048575 bytes is one short of 1 MiB; the retriever throws for this path, and the row
        // shows the exception's message in place of size and time.
        File bad = file("bad.m4a", 1048575, T);
        file("empty.m4a", 0, T);
        file("none.m4a", 10, T);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getAbsolutePath()),
                new IllegalArgumentException("unreadable"));
        MainActivity a = records();
        // Row 2 (none.m4a) is the one that gets a time, so its ':' shows the details have been
        // read.
        for (int i = 0; i < 250 && !text(row(a, 2), R.id.content).contains(":"); i++) Thread.sleep(20);
        assertEquals("unreadable", text(row(a, 0), R.id.content));
        assertEquals("Empty file", text(row(a, 1), R.id.content));
        // 10 bytes rounds to 0.0MB, and a file with no duration shows 00:00:00.
        assertEquals("0.0MB - 00:00:00", text(row(a, 2), R.id.content));
    }

    @Test
    public void selectionModeConfirmsFiveNamesAndDeletesFiftyInBackground() throws Exception {
        for (int i = 0; i < 60; i++) file(String.format("r%02d.m4a", i), 10, T);
        MainActivity a = records();
        RecordListFragment f = a.dashboardFragment;
        shadowOf(a).clickMenuItem(R.id.action_delete_record);
        row(a, 0).performLongClick();
        // In selection mode a long press offers a one-item menu.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        for (int i = 0; i < 5; i++) row(a, i).performClick();
        assertTrue(((CheckBox) row(a, 4).findViewById(R.id.check)).isChecked());
        assertEquals("5", f.countView.getText().toString());
        f.actionMode.getMenu().performIdentifierAction(R.id.action_ok, 0);
        assertEquals("r00.m4a\nr01.m4a\nr02.m4a\nr03.m4a\nr04.m4a\n", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Tapping a checked row unchecks it: 5 drops to 4.
        row(a, 0).performClick();
        assertEquals("4", f.countView.getText().toString());
        f.selectAllBox.performClick();
        assertTrue(f.selectAllBox.isChecked());
        // Unchecking one row after select-all clears the select-all box.
        row(a, 0).performClick();
        assertFalse(f.selectAllBox.isChecked());
        // a recording saved meanwhile lands above the selection, which keeps its files
        a.fileHelper.addItem(new FileEntry(file("q.m4a", 10, T)));
        f.actionMode.getMenu().performIdentifierAction(R.id.action_ok, 0);
        // 60 files with r00 unchecked leaves 59 selected; the first five are listed and the other
        // 54 are shown as +54.
        assertEquals("r01.m4a\nr02.m4a\nr03.m4a\nr04.m4a\nr05.m4a\n+54", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deletion runs in the background, so this polls until only q.m4a and r00.m4a are left.
        for (int i = 0; i < 250 && a.fileHelper.getItemCount() > 2; i++) {
            Thread.sleep(20);
            Phone.idle(0);
        }
        List<String> left = Arrays.asList(dir().list());
        left.sort(null);
        assertEquals(Arrays.asList("q.m4a", "r00.m4a"), left);
        assertEquals(Arrays.asList("q.m4a", "r00.m4a"), names(a.fileHelper));
        assertEquals("0", f.countView.getText().toString());
    }

    @Test
    public void renameRefusesBadNamesThenLandsFromKeyboard() throws Exception {
        file("a.m4a", 10, T);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref.EditRecordTitle", true).commit();
        MainActivity a = records();
        File c = file("c.m4a", 10, T);
        // The dialog that follows is seeded with c's name.
        a.dafService.postEventWithPayload(12, new FileEntry(c));
        AlertDialog d = dialog();
        EditText edit = (EditText) Phone.find(d.getWindow().getDecorView(), EditText.class, null);
        assertEquals("c.m4a", edit.getText().toString());
        // Blank input and a name with a slash are invalid; "c.m4a " counts as unchanged, so input
        // is trimmed before comparing; a.m4a is taken. Each refusal toasts and keeps the dialog
        // open and the file in place.
        String[][] refusals = {{"  ", "Invalid file name"}, {"x/c.m4a", "Invalid file name"},
                {"c.m4a ", "The name is unchanged"}, {"a.m4a", "A file with this name already exists"}};
        for (String[] refusal : refusals) {
            edit.setText(refusal[0]);
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
            assertTrue(c.exists());
        }
        assertEquals(Arrays.asList("a.m4a", "c.m4a"), names(a.fileHelper));
        edit.setText(" b.m4a ");
        // a hardware Enter: one rename for its key down and key up, no message after it
        int toasts = ShadowToast.shownToastCount();
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(d.isShowing());
        assertTrue(new File(dir(), "b.m4a").exists());
        assertEquals(Arrays.asList("a.m4a", "b.m4a"), names(a.fileHelper));
    }

    @Test
    public void missingFileIsNotPlayedDeletedOrShared() throws Exception {
        File gone = file("gone.m4a", 10, T);
        MainActivity a = records();
        // The file is deleted after it is listed, so every action meets a row whose file no longer
        // exists.
        assertTrue(gone.delete());
        row(a, 0).performClick();
        assertEquals("The file does not exist", ShadowToast.getTextOfLatestToast());
        menu(a, 0, 2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete failed: gone.m4a", ShadowToast.getTextOfLatestToast());
        // A failed delete keeps the entry in the list.
        assertEquals(Arrays.asList("gone.m4a"), names(a.fileHelper));
        menu(a, 0, 3);
        // Share starts nothing and a Snackbar names the missing path instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(shown(a, "Not exists: " + gone.getAbsolutePath()));
    }
}
