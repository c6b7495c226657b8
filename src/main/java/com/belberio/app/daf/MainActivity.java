/*
 * Hosts a single-activity UI in which a bottom navigation swaps a home, a recordings list and a
 * purchase fragment in one container, while settings screens are pushed onto the back stack. The
 * activity binds to DafService in onStart, registers itself for service events in
 * onServiceConnected, and removes the listener and unbinds in onStop. A billing client is created
 * before super.onCreate and connected inline. A successful setup runs queryPurchases2, which keeps
 * only signature-verified purchases, writes feature flags through v.a and refreshes the banner. A
 * splash overlay covers the screen until the interstitial ad is shown, closed or fails, or until
 * v.i(this) is found true once the service connects.
 */
package com.belberio.app.daf;

import a.b.k.v;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingBroadcastManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.util.BillingHelper;
import app.billing.ui.DafFragment;
import app.billing.ui.DonateFragment;
import app.billing.ui.RecordListFragment;
import app.billing.ui.FileListAdapter;
import app.billing.ui.SettingsFragment;
import app.file.entry.FileEntry;
import app.signature.SignatureVerifier;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implements five callback interfaces so the activity itself serves as service connection, service
 * event listener, purchase listener, back stack listener and preference navigation handler.
 */
public class MainActivity extends AppCompatActivity
        implements ServiceConnection, DafService.EventListener, PurchasesUpdatedListener, FragmentManager.OnBackStackChangedListener, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so one executor with a single worker thread is shared by every instance of the
     * activity; tasks submitted to it run one at a time in submission order.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static so the static ad listener classes can set it without an activity reference. It is
     * reset in onCreate and onStart, set by ad clicks or by an ad leaving the app, and read in
     * onStop to decide whether to finish.
     */
    public static boolean adInteracted;
    /**
     * Wall-clock time taken in onCreate; the interstitial listener measures against it to keep the
     * ad from showing earlier than 2000 ms after start.
     */
    public long startTime;
    /**
     * The three tab fragments are created once per activity instance, and fragmentFor returns
     * these same instances each time a tab is selected.
     */
    public DafFragment homeFragment = new DafFragment();
    public RecordListFragment dashboardFragment = new RecordListFragment();
    public DonateFragment notificationsFragment = new DonateFragment();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever the
     * activity is not bound.
     */
    public DafService dafService;
    /**
     * Held in a field because the same instance must be registered in initFragment and
     * unregistered in onDestroy.
     */
    public KeepScreenOnListener prefListener = new KeepScreenOnListener();
    public FileListAdapter fileHelper;
    public FragmentManager fragmentManager;
    public BottomNavigationView bottomNavigation;
    public AdView bannerAd;
    public InterstitialAd interstitialAd;
    public View splashView;
    public BillingClient billingClient;
    public Handler handler;
    /**
     * Final, so queryPurchases2 clears and refills it rather than reassigning it; keys are SKUs
     * and values are the verified purchases.
     */
    public final Map<String, Purchase> purchases = new HashMap<>();
    public SharedPreferences preferences;

    /**
     * Keeps the window's keep-screen-on flag in line with three conditions: the service is bound,
     * it is recording and "pref.KeepScreenOn" is true. Any other combination clears the flag, so
     * calling it after each start, stop or preference change is enough. A null window leaves the
     * flag as it was.
     */
    @SuppressWarnings("ConstantConditions")
    public final void applyKeepScreenOn() {
        final Window window = getWindow();
        if (window == null)
            return;
        DafService service = getDafService();
        if (service != null && service.isRecording() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref.KeepScreenOn", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Handles a tap on the tab that is already selected: home runs selection again only when
     * homeFragment is not visible, such as when a settings screen covers it, and the recordings
     * tab calls fileHelper.scrollToPosition(0, true).
     */
    public BottomNavigationView.OnNavigationItemReselectedListener reselectListener = new BottomNavigationView.OnNavigationItemReselectedListener() {
        @Override
        public void onNavigationItemReselected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    if (!homeFragment.isVisible())
                        selectListener.onNavigationItemSelected(item);
                    break;
                case R.id.navigation_dashboard:
                    fileHelper.scrollToPosition(0, true);
                    break;
                case R.id.navigation_notifications: {
                    // Skips the scroll when the list view is not created yet or getItemCount()
                    // returns 0.
                    if (notificationsFragment.recyclerView == null || notificationsFragment.skuAdapter.getItemCount() == 0)
                        break;
                    notificationsFragment.recyclerView.smoothScrollToPosition(0);
                    break;
                }
            }
        }
    };

    /**
     * Returning false keeps the previous tab highlighted. The recordings tab needs v.j(this) to be
     * true and write storage permission, and the purchase tab needs a ready billing client; the
     * home tab has no check.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener selectListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.navigation_dashboard) {
                // When v.j(this) is false a toast is shown and the selection is refused before any
                // permission is requested.
                if (!v.j(MainActivity.this)) {
                    v.showToast(MainActivity.this, R.string.purchases_a_record_feature);
                    return false;
                }
                // Request code 102 is handled in onRequestPermissionsResult, which reselects this
                // tab once access is granted.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
                    return false;
                }
            } else if (id == R.id.navigation_notifications) {
                // Without a ready billing client the purchase tab is refused with a toast instead
                // of showing its fragment.
                if (!billingClient.isReady()) {
                    v.showToast(MainActivity.this, R.string.billing_is_not_ready);
                    return false;
                }
            }

            // Clears every back-stack entry, such as pushed settings screens, before the tab's
            // fragment replaces the container, so back never returns into a screen pushed from
            // another tab; the pop also triggers onBackStackChanged, which turns the up button
            // off.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment, fragmentFor(id));
            ft.commit();
            return true;
        }
    };

    @Override
    public void onBackStackChanged() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        // Both action bar calls follow whether any entry
        // exists, which only happens after addToBackStack in settings or preference navigation.
        int count = fragmentManager.getBackStackEntryCount();

        actionBar.setDisplayHomeAsUpEnabled(count != 0);
        actionBar.setHomeButtonEnabled(count != 0);
    }

    /**
     * Static nested class that holds the activity explicitly. An OK setup loads and verifies
     * purchases, which also refreshes the banner; any other code only refreshes banner visibility.
     */
    private static class BillingSetupFinishedListenerImpl implements BillingClientStateListener {
        private MainActivity activity;
        BillingSetupFinishedListenerImpl(MainActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onBillingSetupFinished(int responseCode) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                activity.queryPurchases2();
            } else {
                activity.refreshAdVisibility();
            }
        }

        /**
         * A dropped connection is ignored here; nothing in this listener reconnects.
         */
        @Override
        public void onBillingServiceDisconnected() {
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which restores a DonateFragment that takes this client in onAttach.
        billingClient = new BillingClientImpl(this, 0, 0, this);
        super.onCreate(savedInstanceState);

        // Created on the main thread in onCreate, so every runnable posted to it by the ad
        // listener runs on the UI thread.
        handler = new Handler();
        setContentView(R.layout.activity_main);
        // startTime is taken after setContentView and is the reference point for the 2000 ms
        // minimum before the interstitial shows.
        startTime = System.currentTimeMillis();

        // initAdView and initInterstitialAd create the ad objects that the loadAd calls below use,
        // and initSplashView runs after setContentView so its overlay is added on top of the
        // inflated content.
        initNavigation();
        initFragment();
        initActionBar();
        initSplashView();
        initAdView();
        initInterstitialAd();

        // Starts the billing connection inline on the client's own fields. The listener receives 0
        // when a connection is already valid, 5 when one is in progress or the client is closed,
        // and 3 when no matching service is found or binding fails.
        BillingClientStateListener setupListener = new BillingSetupFinishedListenerImpl(this);
        BillingClientImpl client = (BillingClientImpl) billingClient;
        if (client.isReady()) {
            BillingHelper.b("BillingClient", "Service connection is valid. No need to re-initialize.");
            // Code 0 is BillingResponse.OK, so an existing connection goes straight to
            // queryPurchases2.
            setupListener.onBillingSetupFinished(0);
        } else {
            // Going by the log texts, state 1 means a connection attempt is in progress and state
            // 3 means the client was closed; any other value starts a new attempt.
            int state = client.mClientState;
            if (state == 1) {
                BillingHelper.c("BillingClient", "Client is already in the process of connecting to billing service.");
                setupListener.onBillingSetupFinished(5);
            } else if (state != 3) {
                // Set to 1 before binding so a repeated setup call takes the in-progress branch
                // above.
                client.mClientState = 1;
                BillingBroadcastManager broadcastManager = client.mBroadcastManager;
                BillingBroadcastManager.BillingBroadcastReceiver receiver = broadcastManager.mReceiver;
                Context context = broadcastManager.mContext;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // mIsRegistered guards the receiver so repeated setups do not register it with the
                // context twice.
                if (!receiver.mIsRegistered) {
                    context.registerReceiver(broadcastManager.mReceiver, filter);
                    receiver.mIsRegistered = true;
                }
                BillingHelper.b("BillingClient", "Starting in-app billing setup.");
                client.mServiceConnection = client.new BillingServiceConnection(setupListener);
                // The implicit intent is limited to the "com.android.vending" package. The first
                // resolved service is then checked again for that package and a non-null class
                // name before an explicit bind.
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                List<ResolveInfo> services = client.mApplicationContext.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    ResolveInfo info = services.get(0);
                    ServiceInfo serviceInfo = info.serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String className = info.serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && className != null) {
                            ComponentName component = new ComponentName(packageName, className);
                            Intent explicitIntent = new Intent(intent);
                            explicitIntent.setComponent(component);
                            // The extra tells the billing service which library version is
                            // binding.
                            explicitIntent.putExtra("libraryVersion", "1.2.2");
                            // On a failed bind the state returns to 0 and the listener gets 3. On
                            // success nothing is reported here; setupListener was handed to the
                            // BillingServiceConnection created above.
                            if (!client.mApplicationContext.bindService(explicitIntent, client.mServiceConnection, Context.BIND_AUTO_CREATE)) {
                                client.mClientState = 0;
                                setupListener.onBillingSetupFinished(3);
                            }
                        } else {
                            // Each failure branch resets the state to 0 so a later setup may try
                            // again, and reports 3.
                            client.mClientState = 0;
                            setupListener.onBillingSetupFinished(3);
                        }
                    } else {
                        client.mClientState = 0;
                        setupListener.onBillingSetupFinished(3);
                    }
                } else {
                    client.mClientState = 0;
                    setupListener.onBillingSetupFinished(3);
                }
            } else {
                BillingHelper.c("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                setupListener.onBillingSetupFinished(5);
            }
        }

        // Ads load only while v.i(this) is false; when it is true, the splash is removed as soon
        // as the service connects.
        if (!v.i(this)) {
            bannerAd.loadAd(createAdRequest());
            interstitialAd.loadAd(createAdRequest());
        }
        adInteracted = false;
    }

    /**
     * Pops any back stack restored from a saved state and puts homeFragment in the container, so
     * the activity starts on the home tab even after recreation.
     */
    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.addOnBackStackChangedListener(this);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment, homeFragment);
        fragmentTransaction.commit();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * fileHelper must exist before refreshRecordingDir, which reads and sets its directory.
     */
    private void initNavigation() {
        fileHelper = new FileListAdapter(this);
        refreshRecordingDir();

        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(selectListener);
        bottomNavigation.setOnNavigationItemReselectedListener(reselectListener);
    }

    @SuppressLint("InflateParams")
    private void initSplashView() {
        // Inflated with a null parent; layout params come from addView below.
        splashView = LayoutInflater.from(this).inflate(R.layout.splash, null);
        // The listener consumes every touch, so taps never reach views beneath the splash while it
        // is shown.
        splashView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ViewGroup decorView = findViewById(android.R.id.content);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        decorView.addView(splashView, params);
    }

    /**
     * Banner listener that only records that an ad took the user out of the app; load results are
     * ignored.
     */
    private static class AdListenerImpl extends AdListener {
        @Override
        public void onAdFailedToLoad(int i) {
        }

        @Override
        public void onAdLeftApplication() {
            adInteracted = true;
        }

        @Override
        public void onAdLoaded() {
        }

    }
    /**
     * MobileAds is initialized with an id built from DafService.ad_unit_id() before the banner is
     * created. The banner is added to R.id.adView at full width and wrapped height and is not
     * loaded here.
     */
    private void initAdView() {
        MobileAds.initialize(this, new String(DafService.ad_unit_id()));
        FrameLayout adLayout = findViewById(R.id.adView);
        AdListener adListener = new AdListenerImpl();

        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.LARGE_BANNER);
        bannerAd.setAdUnitId(new String(DafService.ad_unit_id_banner()));
        bannerAd.setAdListener(adListener);
        adLayout.addView(bannerAd, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Drives splash removal: the splash goes away when the ad closes, when it takes the user out
     * of the app, after most load failures, and 1000 ms after the ad is shown.
     */
    private static class InterstitialAdListenerImpl extends AdListener {
        private MainActivity activity;

        InterstitialAdListenerImpl(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAdClicked() {
            adInteracted = true;
        }

        @Override
        public void onAdClosed() {
            activity.hideSplash(false);
        }

        /**
         * Example: NETWORK_ERROR with airplane mode on and no recording posts hideSplash(true) for
         * 10 000 ms and returns. The same error while recording, or with airplane mode off, breaks
         * to an immediate hide. INTERNAL_ERROR, INVALID_REQUEST and NO_FILL also hide at once, and
         * any other code leaves the splash in place.
         */
        @Override
        public void onAdFailedToLoad(int i) {
            switch (i) {
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    // Airplane mode is read from Settings.System, defaulting to 0, so a missing
                    // value counts as off.
                    boolean isAirplaneModeOn = Settings.System.getInt(activity.getApplication().getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0) == 1;
                    if (isAirplaneModeOn) {
                        DafService service = activity.getDafService();
                        // A null service counts as not recording, so the delayed path is also
                        // taken before the service has connected.
                        if (service == null || !service.isRecording()) {
                            activity.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideSplash(true);
                                }
                            }, 10_000);
                            return;
                        }
                    }
                    break;
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                case AdRequest.ERROR_CODE_NO_FILL:
                    break;
                // Unlisted error codes return here, so the splash is not hidden by this callback.
                default:
                    return;
            }

            activity.hideSplash(true);
        }

        @Override
        public void onAdLeftApplication() {
            activity.hideSplash(false);
        }

        @Override
        public void onAdLoaded() {
            // A finishing activity neither shows the ad nor touches the splash.
            if (activity.isFinishing()) {
                return;
            }

            // When v.i(activity) is true the loaded ad is never shown and the splash is removed at
            // once.
            if (v.i(activity)) {
                activity.hideSplash(true);
                return;
            }

            // The ad shows 2000 ms after onCreate at the earliest. Loaded at 500 ms, it shows at
            // about 2000 ms. Loaded at 3500 ms, it shows at once.
            long latency = System.currentTimeMillis() - activity.startTime;
            long minLatency = 2_000L;
            long awaitLatency = latency < minLatency ? minLatency - latency : 0;
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.interstitialAd.show();
                    // The splash is hidden 1000 ms after show is called, so it stays behind the ad
                    // while the ad appears.
                    activity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideSplash(false);
                        }
                    }, 1_000);
                }
            }, awaitLatency);
        }
    }

    /**
     * The interstitial is only configured here; onCreate loads it when v.i(this) is false.
     */
    private void initInterstitialAd() {
        AdListener adListener = new InterstitialAdListenerImpl(this);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(new String(DafService.ad_unit_id_fullscreen()));
        interstitialAd.setAdListener(adListener);
    }

    /**
     * The action bar stays hidden while the splash covers the screen; hideSplash shows it again.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_title);
            actionBar.hide();
        }
    }

    /**
     * Builds a new request on each call, with no extra options set.
     */
    public final AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Settings is pushed onto the back stack so back or up pops it. android.R.id.home pops one
     * entry, and unmatched ids go to the superclass; the default label coming before the home case
     * does not change matching.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                SettingsFragment fragment = new SettingsFragment();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.fragment, fragment);
                ft.addToBackStack(null);
                ft.commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                fragmentManager.popBackStack();
                return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner pauses and resumes with the activity.
        bannerAd.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAd.resume();
    }

    /**
     * Leaving the foreground stops a running recording unless v.l(this) is true or the Background
     * feature flag is set. The activity then finishes unless an ad interaction caused the stop or
     * v.i(this) is true.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean needPurchase = !v.l(this) && !v.b(this, "com.belberio.app.daf.feature.Background");
        if (needPurchase) {
            DafService service = getDafService();
            if (service != null && service.isRecording()) {
                service.stopRecording();

                Toast.makeText(this, R.string.daf_is_stopped_purchase_background_feature, Toast.LENGTH_SHORT).show();
            }
        }

        if (!adInteracted && !v.i(MainActivity.this)) {
            finish();
        }

        // Called directly because unbinding does not deliver onServiceDisconnected; this removes
        // the listener and clears dafService before the unbind.
        onServiceDisconnected(null);
        this.unbindService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initFragment.
        preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        // A delayed ad show or splash removal must not reach a destroyed activity.
        handler.removeCallbacksAndMessages(null);

        // endConnection is called only when the client reports ready.
        BillingClient billingClient = getBillingClient();
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
        bannerAd.destroy();

        // Deletes the plain files in a "remove" folder under v.getPrivateDir(this), creating the
        // folder first if it is missing. Subfolders are left alone, delete results are ignored,
        // and a null private directory skips the cleanup.
        File privateExternalDir = v.getPrivateDir(this);
        File removeDir = null;
        if (privateExternalDir != null) {
            removeDir = new File(privateExternalDir, "remove");
            if (!removeDir.exists()) {
                removeDir.mkdir();
            }
        }

        if (removeDir != null) {
            File[] files = removeDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // An empty grantResults array, as from a cancelled request, counts as denied. On
                // grant, recording starts unless v.m(this) is true and v.checkStoragePermission(this)
                // is false.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (v.m(this) && !v.checkStoragePermission(this))
                        break;
                    dafService.startRecording();
                    break;
                }
                v.showToast(this, getString(R.string.need_record_audio_permission));
                break;
            }
            // Both storage codes refresh the recording directory on a grant. Code 101 then starts
            // recording, and 102 reselects the recordings tab, which runs selectListener's checks
            // again and now passes the permission check. Anything other than a single granted
            // result shows the storage toast.
            case 101:
                case 102: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshRecordingDir();
                    if (requestCode == 101) {
                        dafService.startRecording();
                        break;
                    } else if (requestCode == 102) {
                        bottomNavigation.setSelectedItemId(R.id.navigation_dashboard);
                        break;
                    }
                    break;
                }
                v.showToast(this, getString(R.string.need_write_external_storage_permission));
                break;
            }
            default:
                // Unhandled request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Cast to DafService.LocalBinder, so only an in-process DafService binder fits. A finishing
     * activity returns without keeping the reference or adding a listener.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (isFinishing()) // closed activity
            return;
        dafService = ((DafService.LocalBinder) service).getService();
        dafService.addListener(this);
        refreshAdVisibility();

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (v.i(this)) {
            hideSplash(true);
        }

        // The home fragment gets the service last, after the listener and ad state are set up.
        homeFragment.setService(dafService);
    }

    /**
     * A second call with dafService already null returns at once, so the direct call in onStop and
     * any later system call do not remove the listener twice.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (dafService == null)
            return;
        dafService.removeListener(this);
        dafService = null;

        homeFragment.setService(null);
    }

    /**
     * adInteracted is reset on each start, so onStop skips finishing only for an ad interaction
     * since this start. The bind here pairs with the unbind in onStop.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();

        adInteracted = false;
        Intent intent = new Intent(this, DafService.class);

        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Queries owned in-app purchases synchronously: the request is submitted through
     * client.executeAsync and the calling thread waits up to 5000 ms. A client that is not ready
     * gives -1, a timeout or cancellation gives -3, and any other exception gives 6; only code OK
     * changes stored state.
     */
    public final void queryPurchases2() {
        BillingClientImpl client = (BillingClientImpl) billingClient;
        Purchase.PurchasesResult result;
        if (!client.isReady()) {
            result = new Purchase.PurchasesResult(-1, null);
        } else if (TextUtils.isEmpty("inapp")) {
            BillingHelper.c("BillingClient", "Please provide a valid SKU type.");
            result = new Purchase.PurchasesResult(5, null);
        } else {
            Future future = client.executeAsync(new b.a.a.a.g(client, "inapp"), 5000L, null);
            try {
                result = (Purchase.PurchasesResult) future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | CancellationException e) {
                result = new Purchase.PurchasesResult(-3, null);
            } catch (Exception e) {
                result = new Purchase.PurchasesResult(6, null);
            }
        }
        String status = "queryPurchases(): " + v.d(result.getResponseCode());
        Map<String, Purchase> purchases = new HashMap<>();

        // A failed query leaves the previous purchases map and feature flags as they were.
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            String publicKey = new String(DafService.dev_key());
            // A purchase is kept only when its signature verifies against the key built from
            // DafService.dev_key(). One whose verification throws IOException is dropped, and the
            // loop moves on to the next.
            for (Purchase purchase : result.getPurchasesList()) {
                try {
                    boolean valid = SignatureVerifier.verify(publicKey, purchase.getOriginalJson(), purchase.getSignature());
                    String validity = "purchase " + purchase.getSku() + " is valid? " + valid;
                    if (valid) {
                        String productId = purchase.getSku();
                        purchases.put(productId, purchase);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.purchases.clear();
            this.purchases.putAll(purchases);

            // Each feature key goes to v.a with whether its SKU is among the verified purchases,
            // so a SKU missing from a successful query passes false.
            v.a(this, "com.belberio.app.daf.feature.Premium", purchases.containsKey("premium"));
            v.a(this, "com.belberio.app.daf.feature.NoAdvertisement", purchases.containsKey("no_advertisement"));
            v.a(this, "com.belberio.app.daf.feature.Background", purchases.containsKey("background"));
            v.a(this, "com.belberio.app.daf.feature.Record", purchases.containsKey("record"));
            v.a(this, "com.belberio.app.daf.feature.BluetoothHeadset", purchases.containsKey("bluetooth_headset"));

            refreshAdVisibility();
        }
    }

    /**
     * Points fileHelper at v.getRecordDir(this) and reloads the list only when that directory
     * differs from the current one. A null result from v.getRecordDir leaves the adapter
     * unchanged.
     */
    public final void refreshRecordingDir() {
        File dir = v.getRecordDir(this);
        if (dir == null)
            return;
        File current = fileHelper.directory;
        // The identity check comes first and then equals, so the list reloads only when the
        // directory really changed. A null directory from v.getRecordDir leaves the adapter
        // unchanged.
        if (current != dir && (current == null || !current.equals(dir))) {
            fileHelper.directory = dir;
            fileHelper.loadFiles();
        }
    }

    /**
     * Only the first call acts: splashView is set to null at the end, so later calls from ad
     * callbacks or delayed runnables return at once. When instantly is true a fade-out animation
     * is attached and started before the view is set to GONE; when false the view disappears
     * without animation. The action bar is shown in both cases.
     */
    public final void hideSplash(boolean instantly) {
        if (splashView == null) return;
        if (instantly) {
            Animation animation = AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_out);
            splashView.setAnimation(animation);
            animation.start();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.show();
        splashView.setVisibility(View.GONE);
        splashView = null;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public DafService getDafService() {
        return dafService;
    }

    /**
     * When v.i(this) is false the banner is shown and a load starts unless one is already in
     * progress, which avoids a second request while one is running; otherwise the banner is
     * hidden.
     */
    @MainThread
    public final void refreshAdVisibility() {
        boolean needAd = !v.i(this);

        if (needAd) {
            bannerAd.setVisibility(View.VISIBLE);
            if (!bannerAd.isLoading())
                bannerAd.loadAd(createAdRequest());
        } else {
            bannerAd.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the three navigation ids to their fragments and throws IllegalArgumentException for any
     * other id.
     */
    public final Fragment fragmentFor(int id) {
        switch (id) {
            case R.id.navigation_home: return homeFragment;
            case R.id.navigation_dashboard: return dashboardFragment;
            case R.id.navigation_notifications: return notificationsFragment;
        }
        throw new IllegalArgumentException("id=" + id);
    }

    public FileListAdapter getFileHelper() {
        return fileHelper;
    }

    @Override
    public void onEvent(DafService.ServiceEvent event) {
        // START and STOP reapply keep-screen-on. SHOW_MESSAGE carries a String and SAVE_AUDIO_FILE
        // carries a FileEntry that is added to the list first. Other codes are ignored.
        switch (event.what) {
            case START:
            case STOP:
                applyKeepScreenOn();
                break;
            case SHOW_MESSAGE:
                v.showToast(this, (String) event.payload);
                break;
            case SAVE_AUDIO_FILE:
                // fileHelper.addItem runs before the helper chosen by v.isEditRecordTitle(this);
                // both helpers get the content view, the entry and the adapter.
                FileEntry entry = (FileEntry) event.payload;
                View view = findViewById(android.R.id.content);
                fileHelper.addItem(entry);
                if (v.isEditRecordTitle(this)) {
                    v.renameSaved(view, entry, fileHelper);
                } else {
                    v.showSaved(view, entry, fileHelper);
                }
                break;
        }
    }

    /**
     * On OK with a non-null list, the full purchase set is queried and verified again through
     * queryPurchases2 instead of using the delivered list. Other codes and a null list change
     * nothing.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        String message = "onPurchasesUpdated() " + responseCode + ": " + v.d(responseCode);
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    purchase.toString();
                }
                queryPurchases2();
            }
        }
    }

    /**
     * Inner class so it can reach the enclosing activity's applyKeepScreenOn; changes to other
     * keys are ignored.
     */
    public class KeepScreenOnListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("pref.KeepScreenOn".equals(key)) {
                applyKeepScreenOn();
            }
        }
    }

    /**
     * Creates the fragment class named by the preference through the fragment factory, passes the
     * preference extras as arguments and the calling fragment as target, and pushes it onto the
     * back stack, which turns the up button on through onBackStackChanged. Returning true tells
     * the preference library that navigation was handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        final Bundle args = pref.getExtras();
        final Fragment xmlFragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(), pref.getFragment());
        xmlFragment.setArguments(args);
        xmlFragment.setTargetFragment(caller, 0);
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment, xmlFragment);
        ft.addToBackStack(null);
        ft.commit();
        return true;
    }
}
