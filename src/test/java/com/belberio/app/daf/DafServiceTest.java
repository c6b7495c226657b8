/*
 * Robolectric tests that start DafService from the DAF tab or directly, and check its audio path,
 * settings, headset handling and refusals. Audio goes through files. mic writes 16-bit
 * little-endian samples to the file named by DAF_MIC_PCM, and played reads the file named by
 * DAF_SPEAKER_PCM. A lone impulse of 1000 can therefore be found again in the output, and its
 * index shows the delay. until and played poll for up to 5 s while Phone.idle runs queued
 * main-thread work; stopDaf cleans up after each test.
 */
package com.belberio.app.daf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import a.b.k.v;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import app.audio.level.VolumeMeter;
import app.billing.ui.DafFragment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** DafService under the DAF tab: start and stop, delay, boost, visualizer, voice recognition, headsets, and the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class DafServiceTest {
    /**
     * Both paths come from environment variables; if either is unset, new File(null) throws
     * NullPointerException when the class loads.
     */
    static final File MIC = new File(System.getenv("DAF_MIC_PCM"));
    static final File SPEAKER = new File(System.getenv("DAF_SPEAKER_PCM"));
    /**
     * Prefix of the service's intent actions, for example ACTION + "start.daf".
     */
    static final String ACTION = "com.example.app.daf.action.";
    static final String FEATURE = "com.belberio.app.daf.feature.";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so even a failed assertion stops recording, clears the AudioRecord
     * source and leaves no files for the next test.
     */
    @After
    public void stopDaf() throws Exception {
        Phone.stopRecording();
        ShadowAudioRecord.clearSource();
        MIC.delete();
        SPEAKER.delete();
    }

    /** the start button runs mic -> delay -> boost -> speaker with a notification and the latency; stop stops it. */
    @Test
    public void startButtonRunsDafUntilStopped() throws Exception {
        // 2000 silent samples with one impulse at sample 1000.
        mic(2000, 0, 1000);
        MainActivity a = launch();
        v.a(a, FEATURE + "Background", true);
        // Boost 2 is what makes the played impulse come out as 2000 below.
        v.setBoost(a, 2);
        DafFragment f = a.homeFragment;
        f.startButton.performClick();
        DafService s = a.dafService;
        assertTrue(s.isRecording());
        // With the default 200 ms delay at 48 samples per millisecond, the impulse plays at 1000 +
        // 9600 = 10600 with value 2000.
        assertPlayed(0, 1000 + 200 * 48, 2000);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(a.getString(R.string.daf_running), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(a.getString(R.string.action_exit), n.actions[0].title.toString());
        assertEquals("latency\n210.00ms", f.latencyText.getText().toString());
        // Waits until more than 1.1 s have run, past the 500 ms stop guard, so that the stop click
        // counts and the elapsed text shows at least one second.
        while (System.currentTimeMillis() - s.startTime < 1100) {
            Thread.sleep(20);
        }
        f.startButton.performClick();
        assertFalse(s.isRecording());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(f.elapseText.getText().toString().matches("00:00:0[1-9]"));
        // Once stopped, the speaker file must stop growing, so its length 100 ms later is
        // unchanged.
        long played = SPEAKER.length();
        Thread.sleep(100);
        assertEquals(played, SPEAKER.length());
    }

    /** Done saves the typed delay; bad input, back and a tap outside keep it; a change while running restarts the audio. */
    @Test
    public void delayEditSavedAndAppliedWhileRunning() throws Exception {
        mic(2000, 0, 1000);
        MainActivity a = launch();
        DafFragment f = a.homeFragment;
        shadowOf(a).setCurrentFocus(f.delayText);
        f.startButton.performClick();
        assertPlayed(0, 1000 + 200 * 48, 1000);
        // Surrounding spaces are trimmed, so " 123 " is saved as 123.
        type(f, " 123 ");
        f.delayText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(123, LiveEffectEngine.getDelayInMs());
        // the restarted stream reads the microphone again; bursts of 240 frames keep the delay's remainder
        int[] p = played(1000 + 200 * 48 + 1);
        // Only the remainder modulo 240 is checked: with 123 ms, 1000 + 5904 = 6904, and 6904 %
        // 240 = 184.
        assertEquals((1000 + 123 * 48) % 240, p[0] % 240);
        type(f, "12x");
        f.delayText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 12x isn't a number, so Done leaves the saved 123 in the field.
        assertEquals("123", f.delayText.getText().toString());
        type(f, "999");
        // Back, sent before the keyboard takes it, drops the typed 999.
        f.delayText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("123", f.delayText.getText().toString());
        type(f, "999");
        // A touch on the layout outside the field also puts 123 back.
        f.dafLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("123", f.delayText.getText().toString());
        // The saved preference is still 123 after all three discarded edits.
        assertEquals(123, v.getDelay(a));
    }

    /** the user's boost bar saves 0..9, shows it and changes the running engine's gain. */
    @Test
    public void boostBarChangesRunningGain() throws Exception {
        // 96000 samples with impulses at 1000 and 95000; the second one is played after the boost
        // change.
        mic(96000, 0, 1000, 95000);
        MainActivity a = launch();
        DafFragment f = a.homeFragment;
        f.startButton.performClick();
        assertPlayed(0, 1000 + 200 * 48, 1000);
        // Twelve presses from 0 would go past 9, but the bar stops at 9.
        for (int i = 0; i < 12; i++) {
            f.boostBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(a).getInt("pref.Boost", -1));
        assertEquals("Boost: 9", f.boostText.getText().toString());
        // At boost 9 the second impulse plays as 5500, at sample 95000 + 9600.
        assertPlayed(1000 + 200 * 48 + 1, 95000 + 200 * 48, 5500);
    }

    /** the visualizer shows the service's meter, fed from the recorded audio; the stop intent stops. */
    @Test
    public void levelMeterFedFromRecording() throws Exception {
        // A constant level of 1000 over 48000 samples, with no impulses.
        mic(48000, 1000);
        MainActivity a = launch();
        DafFragment f = a.homeFragment;
        f.startButton.performClick();
        DafService s = a.dafService;
        VolumeMeter m = s.getLevelMeter();
        // Waits until the meter's newest history value passes 900, which shows that the recorded
        // audio reaches it.
        until(() -> m.history[m.history.length - 1] > 900);
        assertSame(m, f.visualizer.waveData);
        // Gets past the 500 ms stop guard so that the stop intent is not ignored.
        Phone.pastGuard(s);
        s.onStartCommand(new Intent(ACTION + "stop.daf"), 0, 1);
        assertFalse(s.isRecording());
    }

    /** voice recognition runs a RecordingThread, not the engine; a delay change restarts it; destroy ends all. */
    @Test
    public void voiceRecognitionRunsRecordingThread() throws Exception {
        mic(2000, 0, 1000);
        // A microphone that blocks for as long as size bytes take in real time at 2 bytes a
        // sample, so the RecordingThread runs at real speed.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // a blocking read, in real time
                LockSupport.parkNanos(size * 1000000000L / (2 * Phone.SAMPLE_RATE));
                return size;
            }
        });
        Phone.setUp(true);
        DafService s = Phone.service.get();
        // commit writes synchronously, before the start command reads the setting.
        PreferenceManager.getDefaultSharedPreferences(s).edit().putBoolean("pref.UsingVoiceRecognition", true).commit();
        s.onStartCommand(new Intent(ACTION + "start.daf"), 0, 1);
        DafService.RecordingThread t = s.recordThread;
        assertTrue(t.isAlive());
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, t.audioRecord.getAudioSource());
        assertEquals(AudioManager.STREAM_VOICE_CALL, t.audioTrack.getAudioAttributes().getVolumeControlStream());
        // Pre-roll is the delay in bytes: 200 ms × 48 samples × 2 bytes = 19200.
        assertEquals(200 * 48 * 2, t.preRollSize);
        // The foreground notification here carries no action buttons.
        assertNull(shadowOf(s).getLastForegroundNotification().actions);
        // Saving a new delay alone restarts the thread: the old one has ended, and the new one is
        // shared with the writer.
        v.setDelay(s, 123);
        assertFalse(t.isAlive());
        assertNotSame(t, s.recordThread);
        assertSame(s.recordThread, s.writerThread.recordThread);
        // 123 ms gives 123 × 48 × 2 = 11808 bytes.
        assertEquals(123 * 48 * 2, s.recordThread.preRollSize);
        // a writer that fell behind: more chunks queued than its 48000-byte buffer holds
        List<byte[]> backlog = new ArrayList<>();
        // 1000 chunks, more than the writer's buffer holds; the writer must drain them below 20
        // without dying.
        for (int i = 0; i < 1000; i++) backlog.add(new byte[s.recordThread.chunkSize]);
        s.recordThread.pendingChunks.addAll(backlog);
        until(() -> s.recordThread.pendingChunks.size() < 20);
        assertTrue(s.writerThread.isAlive());
        Phone.pastGuard(s);
        // Voice recognition doesn't play through the engine, so the speaker file is never created.
        assertFalse(SPEAKER.exists());
        // destroy.daf stops recording, clears the thread and has the service stop itself.
        s.onStartCommand(new Intent(ACTION + "destroy.daf"), 0, 2);
        assertFalse(s.isRecording());
        assertNull(s.recordThread);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** unplugging stops DAF with a message; Bluetooth and SCO broadcasts move the state and icons. */
    @Test
    public void headsetBroadcastsFollowedAndUnplugStops() throws Exception {
        MainActivity a = launch();
        DafFragment f = a.homeFragment;
        DafService s = a.dafService;
        // At launch the headset icon shows connected.
        assertIcon(R.drawable.ic_headset_mic_connected, f.headsetIcon);
        f.startButton.performClick();
        Phone.pastGuard(s);
        // A plug broadcast with state 0 is an unplug: DAF stops, a toast explains why and the icon
        // changes.
        plug(0);
        assertFalse(s.isRecording());
        assertEquals(a.getString(R.string.headset_disconnected), ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.ic_headset_mic_disconnected, f.headsetIcon);
        bluetooth();
        // A Bluetooth headset connecting turns SCO on and switches to in-communication mode, while
        // the icon stays disconnected until SCO itself connects.
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        assertTrue(s.audioManager.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, s.audioManager.getMode());
        assertIcon(R.drawable.ic_bluetooth_disconnected, f.bluetoothIcon);
        // SCO moving from CONNECTING to CONNECTED marks it connected and changes the icon.
        send(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        assertTrue(s.isScoConnected());
        assertIcon(R.drawable.ic_bluetooth_connected, f.bluetoothIcon);
    }

    /** Each refusal of checkRecordingPreconditions, the pass, then a microphone that cannot open. */
    @Test
    public void preconditionsRefuseWithTheirMessage() {
        Phone.setUp(false);
        DafService s = Phone.service.get();
        // Each step clears one refusal so that the next check in order is reached: no headset,
        // both headsets, Bluetooth without the feature, SCO unavailable off call, then SCO not
        // connected.
        assertRefused(s, R.string.please_connect_headset);
        bluetooth();
        plug(1);
        assertRefused(s, R.string.uses_either_wired_or_bluetooth_headset);
        plug(0);
        assertRefused(s, R.string.purchases_a_bluetooth_headset_feature);
        v.a(s, FEATURE + "BluetoothHeadset", true);
        shadowOf(s.audioManager).setIsBluetoothScoAvailableOffCall(false);
        assertRefused(s, R.string.bluetooth_is_not_available_during_a_call);
        shadowOf(s.audioManager).setIsBluetoothScoAvailableOffCall(true);
        assertRefused(s, R.string.reconnects_your_bluetooth_headset);
        send(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        assertTrue(s.checkRecordingPreconditions().succeeded);
        int rate = LiveEffectEngine.sampleRate;
        // sampleRate is static and shared, so finally restores it even when the assertion fails.
        LiveEffectEngine.sampleRate = 1; // AudioRecord refuses it
        try {
            assertRefused(s, R.string.other_app_is_using_the_microphone);
        } finally {
            LiveEffectEngine.sampleRate = rate;
        }
    }

    /** createOutputFile refuses a name already saved and 80 MiB or less of free space. */
    @Test
    public void outputFileRefusedOnNameClashOrLowSpace() throws Exception {
        Phone.setUp(true);
        DafService s = Phone.service.get();
        // Files named for now, now + 1 s and now + 2 s cover whichever second createOutputFile
        // picks; each createNewFile must succeed, so none of them existed before.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
        long now = System.currentTimeMillis();
        for (long t = now; t < now + 3000; t += 1000) {
            assertTrue(new File(v.getRecordDir(s), format.format(new Date(t)) + ".m4a").createNewFile());
        }
        assertEquals(s.getString(R.string.already_exists_file_name), s.createOutputFile().errorMessage);
        // 20480 available blocks, which is 80 MiB at 4 KiB blocks; that is refused.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 20480, 20480);
        assertEquals(s.getString(R.string.not_enough_your_device_space), s.createOutputFile().errorMessage);
    }

    /** A stop within 500 ms is ignored; elapsed time and its text; 8 MiB left stops DAF with its message. */
    @Test
    public void stopGuardElapsedTimeAndDiskFull() throws Exception {
        MainActivity a = launch();
        DafService s = a.dafService;
        s.onStartCommand(new Intent(ACTION + "start.daf"), 0, 1);
        // A stop right after start falls inside the 500 ms guard and is ignored.
        s.onStartCommand(new Intent(ACTION + "stop.daf"), 0, 2);
        assertTrue(s.isRecording());
        // Times before startTime give 0.
        assertEquals(0, s.elapsedSince(s.startTime - 1));
        assertEquals(3725000, s.elapsedSince(s.startTime + 3725000));
        // 3725999 ms is 1 h 2 min 5.999 s; the leftover milliseconds are dropped, giving 01:02:05.
        assertEquals("01:02:05", s.formatDuration(3725999));
        // Hours aren't capped at two digits: 360000000 ms is 100 h.
        assertEquals("100:00:00", s.formatDuration(360000000));
        Phone.pastGuard(s);
        // 2048 blocks is 8 MiB at 4 KiB blocks, so the check during the run stops DAF.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 2048, 2048);
        until(() -> !s.isRecording());
        assertNull(s.writerThread);
        assertEquals(a.getString(R.string.not_enough_your_device_space), ShadowToast.getTextOfLatestToast());
        assertTrue(s.lastElapsed >= 500);
        // lastElapsed keeps the run's length after the stop, and elapsedSince answers with it once
        // stopped.
        assertEquals(s.lastElapsed, s.elapsedSince(0));
    }

    /** SCO failing from CONNECTING is retried twice, then the user is asked; a Bluetooth disconnect stops DAF. */
    @Test
    public void scoRetriesAndBluetoothDisconnectStops() throws Exception {
        bluetooth();
        MainActivity a = launch();
        plug(0);
        v.a(a, FEATURE + "BluetoothHeadset", true);
        DafService s = a.dafService;
        // Three SCO failures from CONNECTING. The retry count goes 1, then 2, and each of those
        // sets in-communication again. The third resets the count to 0, leaves the mode normal and
        // asks the user to reconnect.
        for (int i = 1; i <= 3; i++) {
            // The mode is reset to normal first, so the assertion shows whether the retry set it
            // again.
            s.audioManager.setMode(AudioManager.MODE_NORMAL);
            send(sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING));
            assertEquals(i % 3, s.scoRetries);
            assertEquals(i < 3 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL, s.audioManager.getMode());
        }
        assertEquals(a.getString(R.string.reconnects_your_bluetooth_headset), ShadowToast.getTextOfLatestToast());
        send(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        s.onStartCommand(new Intent(ACTION + "start.daf"), 0, 1);
        assertTrue(s.isRecording());
        Phone.pastGuard(s);
        // The adapter reports the profile disconnected, as well as the broadcast saying so.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(s.isRecording());
        assertEquals(a.getString(R.string.headset_disconnected), ShadowToast.getTextOfLatestToast());
    }

    MainActivity launch() {
        MainActivity a = Phone.launch().get();
        // RECORD_AUDIO is granted after launch, before any start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return a;
    }

    /** Writes n microphone samples of level with impulses of 1000 at the given indexes; empties the speaker. */
    static void mic(int n, int level, int... impulses) throws IOException {
        // 2 bytes a sample, little-endian, written with absolute puts at byte index 2i.
        ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            b.putShort(2 * i, (short) level);
        }
        // Impulses overwrite the level at their index; for example, mic(2000, 0, 1000) gives
        // silence with 1000 at sample 1000.
        for (int i : impulses) {
            b.putShort(2 * i, (short) 1000);
        }
        Files.write(MIC.toPath(), b.array());
        // Deleting the speaker file makes played wait for fresh output.
        SPEAKER.delete();
    }

    /** Waits up to 5 s for a sample played at or after from; answers its index and value. */
    static int[] played(int from) throws Exception {
        // 250 tries 20 ms apart, about 5 s; the file is read again on each try, since it grows
        // while playing.
        for (int t = 0; t < 250; t++, Thread.sleep(20)) {
            if (!SPEAKER.exists()) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(SPEAKER.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = from; i < b.capacity() / 2; i++) {
                // The first non-zero sample is taken, so this finds an impulse only when mic's
                // level is 0.
                if (b.getShort(2 * i) != 0) {
                    return new int[] {i, b.getShort(2 * i)};
                }
            }
        }
        fail("nothing played");
        return null;
    }

    static void assertPlayed(int from, int index, int value) throws Exception {
        int[] p = played(from);
        assertEquals(index, p[0]);
        assertEquals(value, p[1]);
    }

    /** Runs the main looper until the condition holds, up to 5 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that is already true returns at once;
        // the final assert reports a timeout.
        for (int t = 0; t < 250 && !condition.getAsBoolean(); t++) {
            Thread.sleep(20);
            Phone.idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the delay row and types. */
    static void type(DafFragment f, String text) {
        // Clicking the row starts editing, as a user's tap would.
        f.delayLayout.performClick();
        f.delayText.setText(text);
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // idle(0) lets the registered receivers run before the test checks state.
        Phone.idle(0);
    }

    void plug(int state) {
        // Sticky, so a receiver registered later still sees the last plug state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        Phone.idle(0);
    }

    /** A Bluetooth headset connected, with SCO available off call. */
    void bluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf((AudioManager) app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
    }

    static Intent sco(int state, int previous) {
        // Carries both the new and the previous SCO state, since retries depend on the state
        // having been CONNECTING.
        return new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, previous);
    }

    static void assertRefused(DafService s, int message) {
        // Compares the refusal's message with the string resource's text.
        assertEquals(s.getString(message), s.checkRecordingPreconditions().errorMessage);
    }

    static void assertIcon(int drawable, ImageView view) {
        // Compares the icon by the resource id its drawable was created from.
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
