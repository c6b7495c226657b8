package com.belberio.app.daf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioSystem;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingStore;

import java.util.function.IntSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part under Robolectric: the device answers the app asks for (audio properties, a
 * wired headset, mounted storage with room, an AAC encoder) and the real DafService behind
 * MainActivity's bindService. Shared by the tests and the launcher.
 */
public final class Phone {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAMES_PER_BURST = 240;

    /** AudioManager.getProperty reads these; registered in robolectric.properties. */
    @Implements(AudioSystem.class)
    public static class AudioSystemShadow extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return SAMPLE_RATE;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return FRAMES_PER_BURST;
        }
    }

    /** A device's codec waits through the thread's interrupt; the shadow's queues give up for good. */
    @Implements(MediaCodec.class)
    public static class MediaCodecShadow extends ShadowMediaCodec {
        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            return uninterrupted(() -> super.native_dequeueInputBuffer(timeoutUs));
        }

        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            uninterrupted(() -> {
                super.native_queueInputBuffer(index, offset, size, timeUs, flags);
                return 0;
            });
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            return uninterrupted(() -> super.native_dequeueOutputBuffer(info, timeoutUs));
        }

        static int uninterrupted(IntSupplier call) {
            boolean interrupted = Thread.interrupted();
            try {
                return call.getAsInt();
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }

    public static ServiceController<DafService> service;

    /** Gives the device's answers, then creates the service that bindService reaches. */
    public static void setUp(boolean headset) {
        Application app = RuntimeEnvironment.getApplication();
        // A new process shows no Snackbar; the sandbox would keep an earlier test's, for good.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Phone.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 4 GiB free in 4 KiB blocks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 1 << 20, 1 << 20);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", headset ? 1 : 0));
        service = Robolectric.buildService(DafService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, DafService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DafService.class), binder);
    }

    /** Waits (real clock) until DafService takes a stop. */
    public static void pastGuard(DafService s) throws InterruptedException {
        for (int t = 0; t < 250 && s.getElapsedMillis() <= 600; t++) Thread.sleep(20);
    }

    /** Stops a recording that a test left running. */
    public static void stopRecording() throws InterruptedException {
        DafService s = service.get();
        if (s.isRecording()) {
            pastGuard(s);
            s.stopRecording();
        }
    }

    /** Starts the app as the launcher does, with a headset, and waits for the splash to go. */
    public static ActivityController<MainActivity> launch() {
        setUp(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50 && controller.get().splashView != null; i++) {
            idle(100);
        }
        return controller;
    }

    /** Makes the store app answer billing's bindService, as it does on a phone. */
    public static void registerStore() {
        ComponentName store = new ComponentName(BillingStore.PACKAGE, "com.android.vending.billing.StoreService");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(store);
        pm.addIntentFilterForService(store, new IntentFilter(BillingStore.BIND_ACTION));
    }

    /** The first view of that class, or showing that text, under root. */
    public static View find(View root, Class<?> type, String text) {
        if (root.getVisibility() == View.VISIBLE && (type != null ? type.isInstance(root)
                : root instanceof TextView && text.equals(((TextView) root).getText().toString()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper, and what it posts within ms of clock time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
