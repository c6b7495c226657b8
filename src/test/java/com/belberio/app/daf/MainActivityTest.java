package com.belberio.app.daf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import a.b.k.v;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.billing.ui.SettingsFragment;
import app.file.entry.FileEntry;

import com.google.android.gms.ads.AdListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String FEATURE = "com.belberio.app.daf.feature.";
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        new File(System.getenv("DAF_SPEAKER_PCM")).delete();
        DafService s = Phone.service.get();
        if (s.isRecording()) {
            pastGuard(s);
            s.stopRecording();
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static void pastGuard(DafService s) throws InterruptedException {
        for (int t = 0; t < 250 && s.getElapsedMillis() <= 600; t++) {
            Thread.sleep(20);
        }
    }

    static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static boolean keepScreenOn(MainActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static boolean upShown(MainActivity a) {
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** J1: the saved theme is applied at start; the splash goes when the interstitial fails; DAF tab, bars, banner. */
    @Test
    public void startShowsDafTabWithSavedTheme() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("themePref", "light").commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        MainActivity a = Phone.launch().get();
        assertNull(a.splashView);
        ViewGroup content = a.findViewById(android.R.id.content);
        assertEquals(View.GONE, content.getChildAt(content.getChildCount() - 1).getVisibility());
        assertSame(a.homeFragment, shown(a));
        assertTrue(a.homeFragment.isVisible());
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(R.id.navigation_home, a.bottomNavigation.getSelectedItemId());
        assertEquals(View.VISIBLE, a.bottomNavigation.getVisibility());
        assertSame(a.bannerAd, ((ViewGroup) a.findViewById(R.id.adView)).getChildAt(0));
        assertEquals(View.VISIBLE, a.bannerAd.getVisibility());
        assertSame(a, a.dafService.listeners.get(0));
    }

    /** J16: menu Settings shows the preferences, record and SCO options follow their features, a theme choice applies; back and Up return. */
    @Test
    public void settingsFollowFeaturesAndApplyTheme() {
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.settings));
        Phone.idle(0);
        SettingsFragment f = (SettingsFragment) shown(a);
        assertTrue(upShown(a));
        for (String key : new String[] {"themePref", "pref.KeepScreenOn", "pref.UsingVoiceRecognition"}) {
            assertTrue(key, f.findPreference(key).isEnabled());
        }
        for (String key : new String[] {"pref.DafRecord", "pref.RecordFormat", "pref.EditRecordTitle", "pref.UseBluetoothSco"}) {
            assertFalse(key, f.findPreference(key).isEnabled());
        }
        a.onBackPressed();
        Phone.idle(0);
        assertSame(a.homeFragment, shown(a));
        assertFalse(upShown(a));

        v.a(a, FEATURE + "Record", true);
        shadowOf(a).clickMenuItem(R.id.settings);
        Phone.idle(0);
        f = (SettingsFragment) shown(a);
        for (String key : new String[] {"pref.DafRecord", "pref.RecordFormat", "pref.EditRecordTitle"}) {
            assertTrue(key, f.findPreference(key).isEnabled());
        }
        assertFalse(f.findPreference("pref.UseBluetoothSco").isEnabled());
        v.a(a, FEATURE + "BluetoothHeadset", true);
        c.pause().resume();
        assertTrue(f.findPreference("pref.UseBluetoothSco").isEnabled());

        f.findPreference("themePref").performClick();
        Phone.idle(0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 1, 1);
        Phone.idle(0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("light", PreferenceManager.getDefaultSharedPreferences(a).getString("themePref", null));

        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        Phone.idle(0);
        assertSame(a.homeFragment, shown(a));
        assertFalse(upShown(a));
    }

    /** J17: the screen is kept on only while DAF runs with pref.KeepScreenOn. */
    @Test
    public void keepScreenOnWhileDafRuns() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        p.edit().putBoolean("pref.KeepScreenOn", true).commit();
        MainActivity a = Phone.launch().get();
        DafService s = a.dafService;
        assertFalse(keepScreenOn(a));
        a.homeFragment.startButton.performClick();
        assertTrue(s.isRecording());
        assertTrue(keepScreenOn(a));
        p.edit().putBoolean("pref.KeepScreenOn", false).commit();
        assertFalse(keepScreenOn(a));
        p.edit().putBoolean("pref.KeepScreenOn", true).commit();
        assertTrue(keepScreenOn(a));
        pastGuard(s);
        a.homeFragment.startButton.performClick();
        assertFalse(s.isRecording());
        assertFalse(keepScreenOn(a));
    }

    /** J18: DAF goes on with Background and the activity stays after an ad took the user away; else DAF stops and it finishes; both folders are cleaned. */
    @Test
    public void leavingStopsDafAndCleansUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        DafService s = a.dafService;
        a.homeFragment.startButton.performClick();
        pastGuard(s);
        v.a(a, FEATURE + "Background", true);
        MainActivity.adInteracted = true;
        c.pause().stop();
        assertTrue(s.isRecording());
        assertFalse(a.isFinishing());
        assertNull(a.dafService);

        c.restart().resume();
        Phone.idle(0);
        assertSame(s, a.dafService);
        v.a(a, FEATURE + "Background", false);
        c.pause().stop();
        assertFalse(s.isRecording());
        assertEquals(a.getString(R.string.daf_is_stopped_purchase_background_feature), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        File remove = new File(a.getExternalFilesDir(null), "remove");
        assertTrue(new File(remove, "old").mkdirs());
        File removed = new File(remove, "a.m4a");
        assertTrue(removed.createNewFile());
        c.destroy();
        assertFalse(removed.exists());
        assertTrue(new File(remove, "old").isDirectory());

        File temp = new File(v.d(s), "b.m4a");
        assertTrue(temp.createNewFile());
        Phone.service.destroy();
        assertFalse(temp.exists());
    }

    /** selectListener: Records needs the Record feature, then storage (request 102, whose grant opens it); Donate needs billing. */
    @Test
    public void tabsCheckFeatureStorageAndBilling() {
        MainActivity a = Phone.launch().get();
        a.findViewById(R.id.navigation_dashboard).performClick();
        assertEquals(a.getString(R.string.purchases_a_record_feature), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(R.id.navigation_home, a.bottomNavigation.getSelectedItemId());

        v.a(a, FEATURE + "Record", true);
        a.findViewById(R.id.navigation_dashboard).performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(102, r.requestCode);
        assertArrayEquals(STORAGE, r.requestedPermissions);
        assertEquals(R.id.navigation_home, a.bottomNavigation.getSelectedItemId());
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(102, STORAGE, new int[] {0});
        Phone.idle(0);
        assertEquals(R.id.navigation_dashboard, a.bottomNavigation.getSelectedItemId());
        assertSame(a.dashboardFragment, shown(a));

        a.findViewById(R.id.navigation_notifications).performClick();
        Phone.idle(0);
        assertEquals(a.getString(R.string.billing_is_not_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.navigation_dashboard, a.bottomNavigation.getSelectedItemId());
        assertSame(a.dashboardFragment, shown(a));
    }

    /** onRequestPermissionsResult: 100 and 101 refused say why; 100 granted with recording to a file asks 101, whose grant starts DAF. */
    @Test
    public void permissionAnswersStartDaf() throws Exception {
        v.a(app, FEATURE + "Record", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref.DafRecord", true).commit();
        MainActivity a = Phone.launch().get();
        DafService s = a.dafService;
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        a.homeFragment.startButton.performClick();
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(100, mic, new int[] {-1});
        assertEquals(a.getString(R.string.need_record_audio_permission), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(mic);
        a.onRequestPermissionsResult(100, mic, new int[] {0});
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(s.isRecording());
        a.onRequestPermissionsResult(101, STORAGE, new int[0]);
        assertEquals(a.getString(R.string.need_write_external_storage_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isRecording());

        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(101, STORAGE, new int[] {0});
        assertTrue(s.isRecording());
    }

    /** onEvent: 13 shows the service's message; 12 lists the saved file with a Snackbar, or opens the rename dialog with pref.EditRecordTitle. */
    @Test
    public void serviceEventsReachTheScreen() throws Exception {
        MainActivity a = Phone.launch().get();
        DafService s = a.dafService;
        s.showMessage("Mic busy");
        assertEquals("Mic busy", ShadowToast.getTextOfLatestToast());

        File f = new File(v.b(a), "20240101-120000.m4a");
        assertTrue(f.createNewFile());
        FileEntry e = new FileEntry(f);
        s.postEventWithPayload(DafService.EventListener.SAVE_AUDIO_FILE, e);
        Phone.idle(0);
        assertTrue(a.fileHelper.items.visibleItems.contains(e));
        assertNotNull(find(a.findViewById(android.R.id.content), "Saved " + f.getName()));
        assertNull(ShadowDialog.getLatestDialog());

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref.EditRecordTitle", true).commit();
        File g = new File(v.b(a), "20240101-130000.m4a");
        assertTrue(g.createNewFile());
        s.postEventWithPayload(DafService.EventListener.SAVE_AUDIO_FILE, new FileEntry(g));
        Phone.idle(0);
        assertTrue(a.fileHelper.items.visibleItems.contains(new FileEntry(g)));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(find(d.getWindow().getDecorView(), g.getName()));
    }

    /** refreshAdVisibility: with NoAdvertisement the banner is hidden and never loaded (and stop keeps the activity); without, shown and loaded. */
    @Test
    public void bannerFollowsNoAdvertisement() {
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        final int[] loads = {0};
        a.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loads[0]++;
            }
        });
        v.a(a, FEATURE + "NoAdvertisement", true);
        c.pause().stop();
        assertFalse(a.isFinishing());
        c.restart().resume();
        Phone.idle(0);
        assertEquals(View.GONE, a.bannerAd.getVisibility());
        assertEquals(0, loads[0]);

        v.a(a, FEATURE + "NoAdvertisement", false);
        MainActivity.adInteracted = true;
        c.pause().stop();
        c.restart().resume();
        Phone.idle(0);
        assertEquals(View.VISIBLE, a.bannerAd.getVisibility());
        assertEquals(1, loads[0]);
    }
}
