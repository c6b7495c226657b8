/*
 * Drives MainActivity under Robolectric through start-up, settings, the keep-screen-on flag,
 * leaving and destruction, the bottom tabs, permission answers, service events and the banner ad.
 * Tests reach into the activity's fields (fragments, bottom navigation, ads, dafService,
 * fileHelper) and steer state that outlives a test. That state is the default shared preferences,
 * the static MainActivity.adInteracted flag and AppCompatDelegate's process-wide night mode.
 * Permission requests are told apart by codes 100, 101 and 102, answered by calling
 * onRequestPermissionsResult directly with 0 for granted and -1 for refused.
 */
package com.belberio.app.daf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import a.b.k.v;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.billing.ui.SettingsFragment;
import app.file.entry.FileEntry;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix for the names passed to v.a in these tests: Record, BluetoothHeadset, Background and
     * NoAdvertisement.
     */
    static final String FEATURE = "com.belberio.app.daf.feature.";
    static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Settings the tests expect disabled before the Record call and enabled after it.
     */
    static final String[] RECORD_KEYS = {"pref.DafRecord", "pref.RecordFormat", "pref.EditRecordTitle"};

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() throws Exception {
        // A test that started DAF may end with it running, so it is stopped and its speaker output
        // file deleted before the next test.
        Phone.stopRecording();
        new File(System.getenv("DAF_SPEAKER_PCM")).delete();
        // The default night mode is static in AppCompatDelegate, so a theme set by one test would
        // otherwise hold in the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Idles first, then returns whatever fragment sits in the R.id.fragment container, which is
     * how the tests tell home, settings and dashboard apart.
     */
    static Fragment shown(MainActivity a) {
        Phone.idle(0);
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static boolean screenOn(MainActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * True while the action bar shows the Up arrow, which the tests expect on settings and not on
     * home.
     */
    static boolean up(MainActivity a) {
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    static void enabled(SettingsFragment f, boolean on, String... keys) {
        // The key is the assertion message, so a failure names the preference.
        for (String key : keys) assertEquals(key, on, f.findPreference(key).isEnabled());
    }

    static String toast() {
        // Only the latest toast is visible, so each check has to follow the action that raised it.
        return ShadowToast.getTextOfLatestToast();
    }

    /** the process start applies the saved theme; the failed interstitial removes the splash; DAF tab, bars, banner. */
    @Test
    public void startShowsDafTabWithSavedTheme() {
        // "light", not "dark": a night change would recreate activities left alive by earlier tests
        prefs.edit().putString("themePref", "light").commit();
        // Re-running the application's onCreate applies the saved light theme, giving
        // MODE_NIGHT_NO before any activity starts.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        MainActivity a = Phone.launch().get();
        assertNull(a.splashView);
        ViewGroup content = a.findViewById(android.R.id.content);
        // The last child of the content view must be gone once start-up ends.
        assertEquals(View.GONE, content.getChildAt(content.getChildCount() - 1).getVisibility());
        assertSame(a.homeFragment, shown(a));
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(R.id.navigation_home, a.bottomNavigation.getSelectedItemId());
        assertEquals(View.VISIBLE, a.bottomNavigation.getVisibility());
        // the bar is filled with the window's colour under its labels, not left black
        TypedValue window = new TypedValue();
        // Resolving with references followed puts the window background's colour value in data,
        // which must match the navigation bar's fill.
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, window, true);
        assertEquals(window.data, ((MaterialShapeDrawable) a.bottomNavigation.getBackground()).getFillColor().getDefaultColor());
        assertSame(a.bannerAd, ((ViewGroup) a.findViewById(R.id.adView)).getChildAt(0));
        assertEquals(View.VISIBLE, a.bannerAd.getVisibility());
        // The activity must be the first listener registered on the service.
        assertSame(a, a.dafService.listeners.get(0));
    }

    /** menu Settings; record options follow Record, SCO follows Bluetooth; a theme pick applies; back and Up return. */
    @Test
    public void settingsFollowFeaturesAndApplyTheme() {
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        // The click must be handled and leave the settings fragment shown with an Up arrow.
        assertTrue(shadowOf(a).clickMenuItem(R.id.settings));
        SettingsFragment f = (SettingsFragment) shown(a);
        assertTrue(up(a));
        enabled(f, true, "themePref", "pref.KeepScreenOn", "pref.UsingVoiceRecognition");
        enabled(f, false, RECORD_KEYS);
        // Bluetooth SCO stays disabled without the BluetoothHeadset name.
        enabled(f, false, "pref.UseBluetoothSco");
        // Back leaves settings for home and drops the Up arrow.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertSame(a.homeFragment, shown(a));
        assertFalse(up(a));

        // After v.a with Record the reopened settings enable the record options, while SCO still
        // waits on BluetoothHeadset.
        v.a(a, FEATURE + "Record", true);
        shadowOf(a).clickMenuItem(R.id.settings);
        f = (SettingsFragment) shown(a);
        enabled(f, true, RECORD_KEYS);
        enabled(f, false, "pref.UseBluetoothSco");
        v.a(a, FEATURE + "BluetoothHeadset", true);
        // The fragment already shown picks up the BluetoothHeadset change across this pause and
        // resume.
        c.pause().resume();
        enabled(f, true, "pref.UseBluetoothSco");

        f.findPreference("themePref").performClick();
        Phone.idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Phone.idle(0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("light", prefs.getString("themePref", null));

        // android.R.id.home is the Up arrow; it returns to home as back did.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertSame(a.homeFragment, shown(a));
        assertFalse(up(a));
    }

    /** the screen is kept on only while DAF runs with pref.KeepScreenOn. */
    @Test
    public void keepScreenOnWhileDafRuns() throws Exception {
        // Granting the mic first lets the start button begin DAF at once instead of asking for
        // permission.
        shadowOf(app).grantPermissions(MIC);
        prefs.edit().putBoolean("pref.KeepScreenOn", true).commit();
        MainActivity a = Phone.launch().get();
        DafService s = a.dafService;
        assertFalse(screenOn(a));
        a.homeFragment.startButton.performClick();
        assertTrue(s.isRecording());
        assertTrue(screenOn(a));
        // Changing the preference flips the flag at once while DAF runs, with no restart of the
        // activity.
        prefs.edit().putBoolean("pref.KeepScreenOn", false).commit();
        assertFalse(screenOn(a));
        prefs.edit().putBoolean("pref.KeepScreenOn", true).commit();
        assertTrue(screenOn(a));
        Phone.pastGuard(s);
        // A second click, after Phone.pastGuard(s), stops DAF and the flag clears with it.
        a.homeFragment.startButton.performClick();
        assertFalse(s.isRecording());
        assertFalse(screenOn(a));
    }

    /** Background keeps DAF and an ad's leave keeps the activity; else onStop stops DAF and finishes; destroy cleans both folders. */
    @Test
    public void leavingStopsDafAndCleansUp() throws Exception {
        shadowOf(app).grantPermissions(MIC);
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        DafService s = a.dafService;
        a.homeFragment.startButton.performClick();
        Phone.pastGuard(s);
        // With Background set and adInteracted true, stopping the activity keeps DAF recording and
        // does not finish it; the activity drops its dafService reference while stopped.
        v.a(a, FEATURE + "Background", true);
        MainActivity.adInteracted = true;
        c.pause().stop();
        assertTrue(s.isRecording());
        assertFalse(a.isFinishing());
        assertNull(a.dafService);

        c.restart().resume();
        Phone.idle(0);
        // Restarting must hand back the same service instance.
        assertSame(s, a.dafService);
        v.a(a, FEATURE + "Background", false);
        // an interstitial loads, and the user leaves before its delayed show
        boolean[] adShown = {false};
        // The activity's own listener is taken from the real interstitial before it is swapped for
        // one whose show only sets a flag, so the load still runs the activity's code while any
        // show can be seen.
        AdListener loaded = ReflectionHelpers.getField(a.interstitialAd, "adListener");
        a.interstitialAd = new InterstitialAd(a) {
            @Override
            public void show() {
                adShown[0] = true;
            }
        };
        a.startTime = System.currentTimeMillis();
        loaded.onAdLoaded();
        // With Background cleared, this stop ends DAF, toasts the purchase hint and finishes the
        // activity.
        c.pause().stop();
        assertFalse(s.isRecording());
        assertEquals(a.getString(R.string.daf_is_stopped_purchase_background_feature), toast());
        assertTrue(a.isFinishing());

        // A file in the remove folder under the app's external files directory must be deleted by
        // destroy.
        File remove = new File(a.getExternalFilesDir(null), "remove");
        assertTrue(remove.mkdirs());
        File removed = new File(remove, "a.m4a");
        assertTrue(removed.createNewFile());
        c.destroy();
        assertFalse(removed.exists());
        // Idling 3000 gives the delayed show its chance; it must not run once the user has left.
        Phone.idle(3000);
        assertFalse(adShown[0]);

        // The service's own destroy empties its temp folder.
        File temp = new File(v.getTempDir(s), "b.m4a");
        assertTrue(temp.createNewFile());
        Phone.service.destroy();
        assertFalse(temp.exists());
    }

    /** selectListener: Records needs Record, then storage (request 102, whose grant opens it); Donate needs billing ready. */
    @Test
    public void tabsCheckFeatureStorageAndBilling() throws Exception {
        // without storage the folder can't be made: a plain file stands where it goes
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DAF");
        // A plain file named DAF in external storage makes the record folder impossible to create,
        // so getRecordDir returns null until the test replaces it with a real folder holding one
        // recording.
        assertTrue(dir.createNewFile());
        MainActivity a = Phone.launch().get();
        a.findViewById(R.id.navigation_dashboard).performClick();
        // Without Record the tab only toasts, asks for no permission and leaves home selected.
        assertEquals(a.getString(R.string.purchases_a_record_feature), toast());
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(R.id.navigation_home, a.bottomNavigation.getSelectedItemId());

        v.a(a, FEATURE + "Record", true);
        a.findViewById(R.id.navigation_dashboard).performClick();
        // With Record the tab asks for storage with code 102 and stays on home until the answer
        // comes.
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(R.id.navigation_home, a.bottomNavigation.getSelectedItemId());
        assertNull(v.getRecordDir(a));
        assertTrue(dir.delete() && dir.mkdir() && new File(dir, "old.m4a").createNewFile());
        shadowOf(app).grantPermissions(STORAGE);
        // Granting 102 opens the dashboard, which lists the one file placed in the folder.
        a.onRequestPermissionsResult(102, STORAGE, new int[] {0});
        assertSame(a.dashboardFragment, shown(a));
        assertEquals(1, a.fileHelper.items.visibleItems.size());
        assertEquals(R.id.navigation_dashboard, a.bottomNavigation.getSelectedItemId());

        a.findViewById(R.id.navigation_notifications).performClick();
        // Donate is refused while billing is not ready, and the dashboard stays selected.
        assertEquals(a.getString(R.string.billing_is_not_ready), toast());
        assertSame(a.dashboardFragment, shown(a));
        assertEquals(R.id.navigation_dashboard, a.bottomNavigation.getSelectedItemId());
    }

    /** onRequestPermissionsResult: refusals of 100 and 101 say why; 100 granted while recording to a file asks 101, whose grant starts DAF. */
    @Test
    public void permissionAnswersStartDaf() throws Exception {
        // Here v.a is given the application, not the activity; with pref.DafRecord the recording
        // goes to a file, so both mic and storage are needed.
        v.a(app, FEATURE + "Record", true);
        prefs.edit().putBoolean("pref.DafRecord", true).commit();
        MainActivity a = Phone.launch().get();
        DafService s = a.dafService;
        a.homeFragment.startButton.performClick();
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED: the refusal toasts why and DAF does not start.
        a.onRequestPermissionsResult(100, MIC, new int[] {-1});
        assertEquals(a.getString(R.string.need_record_audio_permission), toast());

        shadowOf(app).grantPermissions(MIC);
        a.onRequestPermissionsResult(100, MIC, new int[] {0});
        // With the mic granted, recording to a file still needs storage, so 101 is asked and DAF
        // waits.
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(s.isRecording());
        // An empty result array counts as a refusal.
        a.onRequestPermissionsResult(101, STORAGE, new int[0]);
        assertEquals(a.getString(R.string.need_write_external_storage_permission), toast());
        assertFalse(s.isRecording());

        shadowOf(app).grantPermissions(STORAGE);
        // The storage grant under 101 is what finally starts DAF.
        a.onRequestPermissionsResult(101, STORAGE, new int[] {0});
        assertTrue(s.isRecording());
    }

    /** onEvent: 13 toasts the service's message; 12 lists the saved file with a Snackbar, or the rename dialog with pref.EditRecordTitle. */
    @Test
    public void serviceEventsReachTheScreen() throws Exception {
        MainActivity a = Phone.launch().get();
        DafService s = a.dafService;
        // showMessage reaches the activity as a toast of the same text.
        s.showMessage("Mic busy");
        assertEquals("Mic busy", toast());

        FileEntry e = save(s, "20240101-120000.m4a");
        assertTrue(a.fileHelper.items.visibleItems.contains(e));
        // Without pref.EditRecordTitle the save is announced by text naming the file, and no
        // dialog opens.
        assertNotNull(Phone.find(a.findViewById(android.R.id.content), null, "Saved 20240101-120000.m4a"));
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putBoolean("pref.EditRecordTitle", true).commit();
        // With pref.EditRecordTitle the same event opens a dialog that shows the file name.
        e = save(s, "20240101-130000.m4a");
        assertTrue(a.fileHelper.items.visibleItems.contains(e));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(Phone.find(d.getWindow().getDecorView(), null, "20240101-130000.m4a"));
    }

    /** A file in the saved folder, announced by the service as a finished recording. */
    FileEntry save(DafService s, String name) throws Exception {
        FileEntry e = new FileEntry(new File(v.getRecordDir(app), name));
        // createNewFile returning true means the name was not already taken, so each call must use
        // a fresh name.
        assertTrue(e.file.createNewFile());
        // Posting SAVE_AUDIO_FILE with the entry is how the service reports a finished recording;
        // the idle lets the activity handle it before the caller checks.
        s.postEventWithPayload(DafService.EventListener.SAVE_AUDIO_FILE, e);
        Phone.idle(0);
        return e;
    }

    /** refreshAdVisibility: with NoAdvertisement the banner is hidden and not loaded (and onStop keeps the activity); without, shown and loaded. */
    @Test
    public void bannerFollowsNoAdvertisement() {
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        final int[] loads = {0};
        // The listener counts load attempts through onAdFailedToLoad; the counts below rely on one
        // such call per banner request.
        a.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loads[0]++;
            }
        });
        // With NoAdvertisement set, stopping keeps the activity, and on resume the banner is
        // hidden with no load tried.
        v.a(a, FEATURE + "NoAdvertisement", true);
        c.pause().stop();
        assertFalse(a.isFinishing());
        c.restart().resume();
        Phone.idle(0);
        assertEquals(View.GONE, a.bannerAd.getVisibility());
        assertEquals(0, loads[0]);

        v.a(a, FEATURE + "NoAdvertisement", false);
        // With NoAdvertisement cleared, adInteracted is set so this stop too keeps the activity
        // alive; on resume the banner shows and loads once.
        MainActivity.adInteracted = true;
        c.pause().stop();
        c.restart().resume();
        Phone.idle(0);
        assertEquals(View.VISIBLE, a.bannerAd.getVisibility());
        assertEquals(1, loads[0]);
    }
}
