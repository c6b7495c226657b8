/*
 * Exposes a native audio engine as static JNI methods on a single-value enum, loading "native-lib"
 * once when the class initializes. configureStreams asks AudioManager for the device's output
 * sample rate and frames per buffer, keeps both in static fields and forwards them to native code.
 * The other methods pass straight through to native code for creating and deleting the engine,
 * setting delay, boost and effect state, reading latency and copying recorded bytes into a
 * caller's buffer.
 */
package com.belberio.app.daf;

import android.content.Context;
import android.media.AudioManager;

public enum LiveEffectEngine {
    INSTANCE;

    static {
        System.loadLibrary("native-lib");
    }

    public static void configureStreams(Context context) {
        AudioManager am
                = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Integer.parseInt throws NumberFormatException when a property string is null or not
        // numeric, and that exception leaves configureStreams before the native call and before
        // framesPerBuffer is set.
        sampleRate = Integer.parseInt(
                am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        framesPerBuffer = Integer.parseInt(
                am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));

        // The values reach native code only through this call. The second parameter is named
        // framesPerBurst but receives framesPerBuffer.
        native_setDefaultStreamValues(sampleRate, framesPerBuffer);
    }

    public static native boolean create();

    public static native boolean isLatencyDetectionSupported();

    public static native void delete();

    public static native void native_setDefaultStreamValues(int sampleRate,
                                                            int framesPerBurst);

    public static native void setDelayInMs(int delayInMs);

    public static native int getDelayInMs();

    public static native double getCurrentLatencyMillis();

    public static native void setEffectOn(boolean isOn);

    public static native void setBoost(float boost);

    public static native int readRecording(byte[] buffer);

    /**
     * Both fields are written only by configureStreams and stay 0 until it has run.
     */
    public static int sampleRate;
    public static int framesPerBuffer;
}
