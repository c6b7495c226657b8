/*
 * Checks, under Robolectric, four pieces the app relies on: the audio device spinner, the native
 * live-effect engine, the volume meter and the AAC encoder. The spinner test watches the input
 * list follow devices as the shadow audio manager adds and removes them. The engine test runs a
 * known signal through the delay and boost. The meter test checks its history, and the encoder
 * test checks its file and buffering rules. The helpers device and pcm build the fake devices and
 * the little-endian 16-bit sample bytes the tests use. The engine test exchanges audio through the
 * files named by the DAF_MIC_PCM and DAF_SPEAKER_PCM environment variables, and it tears the
 * engine down in finally.
 */
package com.belberio.app.daf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.google.sample.audio_device.AudioDeviceSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import app.audio.encode.AacEncoder;
import app.audio.level.VolumeMeter;

/** The audio device spinner, and the native engine, the level meter and the encoder's rules. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** A device of the given role (1 source, 2 sink), id and name. */
    static AudioDeviceInfo device(int type, int role, int id, String name) {
        // The builder is given only the type; role, name and id are then written by reflection
        // into the private fields of the device's port and its handle, so these field names must
        // exist in the Android classes Robolectric loads or the helper throws.
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(port, "mRole", role);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return info;
    }

    /**
     * Packs the samples as 16-bit little-endian bytes, two per sample: 1000, which is 0x03E8,
     * becomes the bytes E8 03.
     */
    static byte[] pcm(short... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    /** "Auto select", then the input devices as they come and go. */
    @Test
    public void pickAudioDevice() {
        Context context = RuntimeEnvironment.getApplication();
        AudioDeviceSpinner spinner = new AudioDeviceSpinner(context);
        // Before any direction is set the spinner holds just the auto-select entry.
        assertEquals(1, spinner.getCount());
        assertEquals("Auto select", spinner.getItemAtPosition(0).toString());
        spinner.setDirectionType(AudioManager.GET_DEVICES_INPUTS);
        // set again, the spinner lists each device once
        spinner.setDirectionType(AudioManager.GET_DEVICES_INPUTS);

        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Role 1 marks the USB mic as a source and the speaker gets role 2 as an output, so with
        // inputs selected only the mic should join the list.
        AudioDeviceInfo mic = device(AudioDeviceInfo.TYPE_USB_DEVICE, 1, 7, "Mic");
        audio.addInputDevice(mic, true);
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, 8, "Speaker"), true);
        Phone.idle(10);
        assertEquals(2, spinner.getCount());
        // The label joins the device name with a description of its type.
        assertEquals("Mic USB device", spinner.getItemAtPosition(1).toString());

        // Removing the mic must shrink the list back to the single auto-select entry.
        audio.removeInputDevice(mic, true);
        Phone.idle(10);
        assertEquals(1, spinner.getCount());
        assertEquals("Auto select", spinner.getItemAtPosition(0).toString());
    }

    /** The engine plays the microphone later by the delay, boosted and clipped, and hands back what it played. */
    @Test
    public void engineDelayBoostRecording() throws Exception {
        File mic = new File(System.getenv("DAF_MIC_PCM"));
        File speaker = new File(System.getenv("DAF_SPEAKER_PCM"));
        // A thousand samples of silence with three spikes: a small one and two that clip once
        // boosted.
        short[] in = new short[1000];
        in[100] = 1000;
        in[200] = 30000;
        in[300] = -20000;
        Files.write(mic.toPath(), pcm(in));
        // A missing file reports length 0, so the loop below waits for fresh output instead of
        // stopping on a file left by an earlier run.
        speaker.delete();
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            LiveEffectEngine.native_setDefaultStreamValues(Phone.SAMPLE_RATE, Phone.FRAMES_PER_BURST);
            assertTrue(LiveEffectEngine.create());
            LiveEffectEngine.setDelayInMs(10);
            LiveEffectEngine.setBoost(3);
            LiveEffectEngine.setEffectOn(true);
            // Polls for up to 5 seconds until at least 4000 bytes, 2000 samples, have been played,
            // enough to reach sample 780; each pass appends whatever the engine hands back.
            for (long end = System.currentTimeMillis() + 5000;
                    System.currentTimeMillis() < end && speaker.length() < 4000; ) {
                recorded.write(buffer, 0, LiveEffectEngine.readRecording(buffer));
                Thread.sleep(20);
            }
            LiveEffectEngine.setEffectOn(false);
            // After the effect is switched off, reads until the engine returns 0 to collect
            // anything still queued; the extra read then confirms nothing more arrives.
            for (int n; (n = LiveEffectEngine.readRecording(buffer)) > 0; ) {
                recorded.write(buffer, 0, n);
            }
            assertEquals(0, LiveEffectEngine.readRecording(buffer));
        } finally {
            // Resets effect and boost and deletes the engine even when an assertion fails, so a
            // failed run does not leave it running for later tests.
            LiveEffectEngine.setEffectOn(false);
            LiveEffectEngine.setBoost(0);
            LiveEffectEngine.delete();
            mic.delete();
        }
        byte[] played = Files.readAllBytes(speaker.toPath());
        speaker.delete();
        assertTrue(played.length >= 4000);
        // What the engine hands back must be byte for byte what it wrote to the speaker file.
        assertArrayEquals(played, recorded.toByteArray());

        // 10 ms at 48 kHz is 480 samples; boost 3 is 2.5 times
        short[] expected = new short[played.length / 2];
        // Trace: sample 100 lands at 100 + 480 = 580 and 1000 × 2.5 = 2500; 30000 × 2.5 = 75000
        // clips to 32767 at 680; -20000 × 2.5 = -50000 clips to -32768 at 780. Every other sample
        // must stay zero.
        expected[580] = 2500;
        expected[680] = 32767;
        expected[780] = -32768;
        short[] out = new short[expected.length];
        ByteBuffer.wrap(played).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        assertArrayEquals(expected, out);
    }

    @Test
    public void volumeMeter() {
        VolumeMeter meter = new VolumeMeter();
        // samples of 10 or less are ignored: (100 + 200) / 3
        meter.feed(pcm((short) 5, (short) -10, (short) 100, (short) -200));
        // The newest level goes into the last history slot, 1999.
        assertEquals(100f, meter.history[1999], 0f);
        // A feed of only silence pushes the previous level down one slot and writes 0 as the
        // newest.
        meter.feed(pcm((short) 0, (short) 0));
        assertEquals(100f, meter.history[1998], 0f);
        assertEquals(0f, meter.history[1999], 0f);
    }

    /** The encoder refuses an existing file; a write beyond the codec's free input buffers still lands whole. */
    @Test
    public void aacEncoderRefusesExistingFileAndTakesLongWrites() throws Exception {
        File file = File.createTempFile("daf", ".m4a");
        try {
            // createTempFile has already made the file, so the constructor must refuse it and
            // leave it empty.
            assertThrows(IllegalArgumentException.class, () -> new AacEncoder(file, Phone.SAMPLE_RATE));
            assertEquals(0, file.length());
            assertTrue(file.delete());
            Phone.setUp(true);
            AacEncoder encoder = new AacEncoder(file, Phone.SAMPLE_RATE);
            // Phone's codec pools 10 input buffers of 8192 bytes and copies its input out
            Thread writer = new Thread(() -> encoder.write(new byte[100_000], 0, 100_000));
            writer.start();
            writer.join(5000);
            // Still alive after 5 seconds means the write stalled waiting for input buffers.
            assertFalse(writer.isAlive());
            encoder.close();
            // Robolectric's muxer writes the samples as they come
            assertEquals(100_000, file.length());
        } finally {
            file.delete();
        }
    }
}
