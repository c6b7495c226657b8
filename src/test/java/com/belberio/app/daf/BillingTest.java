/*
 * Robolectric tests that run MainActivity against a fake store, BillingStore, which Phone
 * registers. They check that the Donate tab lists the store's products, that buying goes through
 * the store's proxy screen, and that feature flags turn on only through v.a. BillingStore keeps
 * static state, so clearStore empties it around every test. The helpers make RSA keys and
 * SHA1withRSA signatures, so that purchases and SignatureVerifier can be fed well-formed signed
 * data that still doesn't match the app's key.
 */
package com.belberio.app.daf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProxyBillingActivity;
import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import a.b.k.v;
import app.ads.metadata.AdMetadataForwarder;
import app.billing.ui.DonateFragment;
import app.billing.ui.SkuQueryListener;
import app.signature.SignatureVerifier;
import b.a.a.a.p;

/** Buying and re-querying purchases, and the Donate tab's, the signature check's and the ad metadata's rules. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * One inapp product in the form the store returns it; buyFeature reads its title, description
     * and price back from the Donate row.
     */
    static final String RECORD = "{\"productId\":\"record\",\"type\":\"inapp\",\"title\":\"Record\","
            + "\"description\":\"Record to files\",\"price\":\"$1.99\"}";
    /**
     * Prefix of every feature flag key that v reads, for example FEATURE + "Premium".
     */
    static final String FEATURE = "com.belberio.app.daf.feature.";

    @Before
    @After
    public void clearStore() {
        BillingStore.clear();
    }

    /** Selects the Donate tab and waits for the product query to answer. */
    static DonateFragment donate(MainActivity activity) throws InterruptedException {
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_notifications);
        DonateFragment donate = activity.notificationsFragment;
        // Polls up to 250 times at 20 ms each, about 5 s, until the fragment has made its progress
        // bar and hidden it again, which marks the query's answer; each round lets Phone.idle run
        // the queued main-thread work.
        for (int i = 0; i < 250 && (donate.progressBar == null
                || donate.progressBar.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(20);
            Phone.idle(20);
        }
        // A last idle lets the list lay out its rows before callers count them.
        Phone.idle(100);
        return donate;
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys keep generation quick; each call makes a fresh pair, so a second call
        // gives a wrong key for the verifier tests.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static String sign(KeyPair keys, String data) throws Exception {
        // Signs the string's bytes with SHA1withRSA and Base64-encodes the result without line
        // breaks, the same form as the signature list in the broadcast below.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    static void assertNoFeature(MainActivity activity) {
        // Fails if any of the five feature checks passes; since i, j, g and h also pass on
        // Premium, l is covered twice.
        assertFalse(v.l(activity) || v.i(activity) || v.j(activity) || v.g(activity) || v.h(activity));
    }

    /** the store's product is listed; Buy opens the store's screen, which comes back unpaid. */
    @Test
    public void buyFeature() throws Exception {
        // The store is registered before launch so that the activity's billing client finds it at
        // setup.
        Phone.registerStore();
        BillingStore.addProduct(RECORD);
        MainActivity activity = Phone.launch().get();
        RecyclerView list = donate(activity).recyclerView;
        // One product in the store gives exactly one row.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Record", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Record to files", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals("$1.99", ((TextView) row.findViewById(R.id.state_button)).getText().toString());

        // The row's price button starts the purchase, and the started activity is captured instead
        // of being run.
        row.findViewById(R.id.state_button).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), buy.getComponent().getClassName());
        // the store's answer goes to the client's listener, the activity
        assertSame(((BillingClientImpl) activity.billingClient).n, buy.getParcelableExtra("result_receiver"));
        // Running the proxy screen with no purchase prepared comes back unpaid, so no flag, no
        // purchase and no toast follow.
        Robolectric.buildActivity(ProxyBillingActivity.class, buy).setup();
        Phone.idle(100);
        assertNoFeature(activity);
        assertTrue(activity.purchases.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** purchases are re-queried at setup and on the store's broadcast; none verifies against the app's key. */
    @Test
    public void purchasesUnlockOnlyWhenVerified() throws Exception {
        String json = "{\"productId\":\"no_advertisement\"}";
        // The purchase is signed with a throwaway key: it is well formed but can't verify against
        // the app's key.
        String signature = sign(keys(), json);
        BillingStore.addPurchase(json, signature);
        Phone.registerStore();
        MainActivity activity = Phone.launch().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Setup re-queried the purchases and wrote the flag key, yet every feature check stays
        // off, so the key was stored as false.
        assertTrue(prefs.contains(FEATURE + "NoAdvertisement"));
        assertNoFeature(activity);
        assertTrue(activity.purchases.isEmpty());
        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());

        // a verified purchase (the test's own call) hides the banner
        v.a(activity, FEATURE + "NoAdvertisement", true);
        // Ad visibility follows the flags only when refreshed, so the refresh must come after the
        // flag changes.
        activity.refreshAdVisibility();
        assertEquals(View.GONE, activity.bannerAd.getVisibility());

        // the store tells of the purchase: re-queried, it doesn't verify, so the flag goes off again
        Bundle extras = new Bundle();
        // The extras carry matching purchase data and signature lists; receiving the broadcast
        // starts a new query whose failed check switches the flag set above back off.
        extras.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(json)));
        extras.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(signature)));
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtras(extras));
        Phone.idle(100);
        assertNoFeature(activity);
        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
    }

    /** Without the store the Donate tab is refused and the flags stay as they were. */
    @Test
    public void billingNotReady() {
        // No registerStore here, so the billing client isn't ready when the tab is chosen.
        MainActivity activity = Phone.launch().get();
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_notifications);
        Phone.idle(100);
        assertEquals("Billing is not ready yet", ShadowToast.getTextOfLatestToast());
        // The tab switch is refused: the fragment isn't attached, the bar goes back to DAF and no
        // flag key is written.
        assertFalse(activity.notificationsFragment.isAdded());
        assertEquals(R.id.navigation_home, activity.bottomNavigation.getSelectedItemId());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(FEATURE + "NoAdvertisement"));
        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
    }

    /** The Donate tab's answers: an empty store, an error code, Premium's refusal, a store error. */
    @Test
    public void donateRules() throws Exception {
        // An empty store, so the product query answers with no products.
        Phone.registerStore();
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();
        DonateFragment donate = donate(activity);
        assertEquals(View.GONE, donate.progressBar.getVisibility());
        assertEquals(View.VISIBLE, donate.emptyView.getVisibility());
        assertEquals("No items available for purchase", donate.emptyView.getText().toString());
        assertEquals(0, donate.skuAdapter.getItemCount());

        // Calls the query listener directly with response code 3 and no product list; the empty
        // view then shows v.d's name for 3.
        new SkuQueryListener(donate).a(3, null);
        assertEquals("Billing unavailable", donate.emptyView.getText().toString());

        v.a(activity, FEATURE + "Premium", true);
        // With Premium set, any purchase is refused before the store is asked, so no activity is
        // started.
        donate.purchase(new p(RECORD));
        assertEquals("Already premium", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the Bluetooth feature isn't refused; the store doesn't have it
        donate.purchase(new p("{\"productId\":\"bluetooth_headset\",\"type\":\"inapp\"}"));
        // The store's refusal of an unknown product comes back as a toast with v.d's name for code
        // 4.
        assertEquals("Item unavailable", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // recreated on this tab (a theme change, a rotation): the restored tab attaches, then the start shows DAF
        controller.recreate();
        // recreate() replaces the activity but keeps the controller, so the new instance must be
        // fetched again.
        MainActivity recreated = controller.get();
        assertSame(recreated.homeFragment, recreated.getSupportFragmentManager().findFragmentById(R.id.fragment));
        // the bar marks DAF too, so tapping Donate opens it
        assertEquals(R.id.navigation_home, recreated.bottomNavigation.getSelectedItemId());
        // Clicking the bar's Donate item on the recreated activity, with the store still
        // registered, opens the Donate fragment.
        recreated.findViewById(R.id.navigation_notifications).performClick();
        Phone.idle(100);
        assertSame(recreated.notificationsFragment, recreated.getSupportFragmentManager().findFragmentById(R.id.fragment));
    }

    @Test
    public void signatureVerifier() throws Exception {
        KeyPair keys = keys();
        // The public key in its X.509 encoding, Base64 without line breaks, as SignatureVerifier
        // takes it.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"record\"}";
        String signature = sign(keys, data);
        assertTrue(SignatureVerifier.verify(key, data, signature));
        // Changing the signed data by one product id must fail.
        assertFalse(SignatureVerifier.verify(key, data.replace("record", "premium"), signature));
        // A signature made with another key pair must fail.
        assertFalse(SignatureVerifier.verify(key, data, sign(keys(), data)));
        // the app's key is empty
        assertFalse(SignatureVerifier.verify("", data, signature));
        // A key string that doesn't parse as a key makes verify throw IOException instead of
        // answering false.
        assertThrows(IOException.class, () -> SignatureVerifier.verify("AAAA", data, signature));
    }

    @Test
    public void adMetadataForwarded() {
        // The forwarder hands the interstitial's metadata to the adapter's receiver only when both
        // of them are set.
        AbstractAdViewAdapter adapter = new AbstractAdViewAdapter();
        AdMetadataForwarder forwarder = new AdMetadataForwarder(adapter);
        List<Bundle> got = new ArrayList<>();
        adapter.metadataReceiver = got::add;
        forwarder.onAdMetadataChanged();
        // With no interstitial yet, nothing is forwarded.
        assertTrue(got.isEmpty());
        adapter.interstitialAd = new InterstitialAd(RuntimeEnvironment.getApplication());
        forwarder.onAdMetadataChanged();
        assertEquals(1, got.size());
        // The same Bundle that getAdMetadata returns is passed on, not a copy.
        assertSame(adapter.interstitialAd.getAdMetadata(), got.get(0));
        adapter.metadataReceiver = null;
        forwarder.onAdMetadataChanged();
        // With the receiver cleared, the call forwards nothing.
        assertEquals(1, got.size());
    }
}
