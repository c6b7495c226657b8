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
    public int directionType;
    public AudioManager audioManager;
    public AudioDeviceAdapter adapter;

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


    /**
     * Every constructor calls this, so the adapter always exists and entry 0 is always the
     * auto-select item with id 0.
     */
    private void setup(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        adapter = new AudioDeviceAdapter(context);
        setAdapter(adapter);

        adapter.add(new AudioDeviceEntry(0, context.getString(R.string.auto_select)));
        setSelection(0);
    }

    /**
     * registerAudioDeviceCallback needs API 23. Each call registers a new callback, so calling it
     * twice registers two.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void setDirectionType(int type) {
        // Set before registering so the callback sees the new direction.
        directionType = type;

        audioManager.registerAudioDeviceCallback(new DeviceListCallback(this), null);

    }
}
