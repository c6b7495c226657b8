/*
 * A spinner that lists audio devices through an AudioDeviceAdapter, keeping an auto-select entry
 * at position 0. setDirectionType registers a DeviceListCallback with the AudioManager. Detaching
 * unregisters that callback and removes every entry after the first, and reattaching registers
 * again when a direction type is set. Every constructor ends in setup, so the manager and adapter
 * exist before any of this runs.
 */
package com.google.sample.audio_device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Spinner;

import app.audio.device.list.AudioDeviceAdapter;
import app.audio.device.list.AudioDeviceEntry;
import app.audio.device.list.DeviceListCallback;
import com.belberio.app.daf.R;

public class AudioDeviceSpinner extends Spinner {
    /**
     * Zero means no direction has been set; onAttachedToWindow relies on that to decide whether to
     * register again.
     */
    public int directionType;
    public AudioManager audioManager;
    public AudioDeviceAdapter adapter;
    /**
     * Non-null only while registered with audioManager.
     */
    public DeviceListCallback deviceCallback;

    public AudioDeviceSpinner(Context context) {
        super(context);

        setup(context);
    }

    public AudioDeviceSpinner(Context context, int mode) {
        super(context, mode);

        setup(context);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);

        setup(context);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs, int defStyle, int defStyleRes, int mode) {
        super(context, attrs, defStyle, defStyleRes, mode);

        setup(context);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs, int defStyle, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyle, defStyleRes, mode, popupTheme);

        setup(context);
    }


    private void setup(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        adapter = new AudioDeviceAdapter(context);
        setAdapter(adapter);

        // The auto-select entry is added first and selected, so the spinner always has a valid
        // selection.
        adapter.add(new AudioDeviceEntry(0, context.getString(R.string.auto_select)));
        setSelection(0);
    }

    /**
     * registerAudioDeviceCallback needs API 23. Each call replaces the callback that an earlier one
     * registered, and its registration lists the devices again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void setDirectionType(int type) {
        directionType = type;

        releaseDeviceCallback();
        deviceCallback = new DeviceListCallback(this);
        // A null handler makes the AudioManager deliver callbacks on the main looper.
        audioManager.registerAudioDeviceCallback(deviceCallback, null);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A spinner detached after setDirectionType lists its devices again when it comes back.
        if (directionType != 0 && deviceCallback == null) {
            setDirectionType(directionType);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Device callbacks stop while the spinner is out of the window.
        releaseDeviceCallback();
    }

    /** Unregisters the callback and drops the device entries it added; entry 0 stays. */
    @TargetApi(Build.VERSION_CODES.M)
    private void releaseDeviceCallback() {
        // Without a prior setDirectionType the field is null, so the API 23 unregister call is
        // skipped on older devices.
        if (deviceCallback == null) return;
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
        deviceCallback = null;
        // Repeatedly removes the item at position 1 until only the auto-select entry remains.
        while (adapter.getCount() > 1) {
            adapter.remove(adapter.getItem(1));
        }
    }
}
