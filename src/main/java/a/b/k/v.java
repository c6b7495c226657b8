package a.b.k;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.billing.ui.FileListAdapter;
import app.file.entry.FileEntry;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

/**
 * The app's own helpers: settings, feature flags, folders and messages.
 */
public class v {
    /** Applies the theme setting: "light", "dark", anything else follows the system. */
    public static void applyTheme(String theme) {
        if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** The delay in ms, pref.DafDelayTime (200 when unset). */
    public static int getDelay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref.DafDelayTime", 200);
    }

    /** Saves the delay in ms. */
    public static void setDelay(Context context, int delay) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref.DafDelayTime", delay).apply();
    }

    /** The boost level 0 to 9, pref.Boost (0 when unset). */
    public static int getBoost(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref.Boost", 0);
    }

    /** Saves the boost level. */
    public static void setBoost(Context context, int boost) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref.Boost", boost).apply();
    }

    /** Reads a feature flag; a flag never stored is off. */
    public static boolean b(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /** Stores a feature flag (only from verified purchases). */
    public static void a(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Premium. */
    public static boolean l(Context context) {
        return b(context, "com.belberio.app.daf.feature.Premium");
    }

    /** No ads: NoAdvertisement or Premium. */
    public static boolean i(Context context) {
        return b(context, "com.belberio.app.daf.feature.NoAdvertisement") || l(context);
    }

    /** The Record feature or Premium. */
    public static boolean j(Context context) {
        return b(context, "com.belberio.app.daf.feature.Record") || l(context);
    }

    /** The Bluetooth headset feature or Premium. */
    public static boolean h(Context context) {
        return b(context, "com.belberio.app.daf.feature.BluetoothHeadset") || l(context);
    }

    /** DAF may go on in the background: Background or Premium. */
    public static boolean g(Context context) {
        return b(context, "com.belberio.app.daf.feature.Background") || l(context);
    }

    /** Recording to a file: the Record feature and pref.DafRecord. */
    public static boolean m(Context context) {
        return j(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref.DafRecord", false);
    }

    /** pref.EditRecordTitle: a saved recording opens the rename dialog. */
    public static boolean isEditRecordTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref.EditRecordTitle", false);
    }

    /** True when storage may be written; else asks for it (request code 101) and answers false. */
    public static boolean checkStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        return false;
    }

    /** The saved-recordings folder, created when missing; null when it can't be made. */
    public static File getRecordDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DAF");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /** The folder a recording is written in until it stops. */
    public static File getTempDir(Context context) {
        return context.getExternalFilesDir("temp");
    }

    /** The app's private external folder. */
    public static File getPrivateDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /** Shows a short message. */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows a short message from a string resource. */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** The readable name of a billing response code. */
    public static String d(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case -1: return "Service disconnected";
            case -2: return "Feature not supported";
            case -3: return "Service timeout";
        }
        return "Unknown: " + code;
    }

    /** Marks a saved recording as the adapter's selected item and says so in a Snackbar. */
    public static void showSaved(View view, FileEntry entry, FileListAdapter adapter) {
        adapter.selectedItem = entry;
        adapter.notifyDataSetChanged();
        Snackbar.make(view, "Saved " + entry.file.getName(), Snackbar.LENGTH_SHORT).show();
    }

    /** Marks a saved recording as selected and opens the rename dialog on it, as the list's Rename does. */
    public static void renameSaved(View view, FileEntry entry, FileListAdapter adapter) {
        adapter.selectedItem = entry;
        adapter.notifyDataSetChanged();
        adapter.showRenameDialog(view, entry);
    }

    /** Focuses the field and shows (true) or hides (false) the soft keyboard for it. */
    public static void showKeyboard(EditText editText, boolean show) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
