/*
 * Keeps the spinner's adapter in step with the platform's audio device callbacks. When devices are
 * added, each one that matches the spinner's input or output direction bits gets an entry labelled
 * with its product name and type. When devices are removed, the first entry past index 0 with the
 * same id is dropped. The spinner owns the adapter and its direction, and both callbacks read them
 * afresh on every call.
 */
package app.audio.device.list;

import android.annotation.TargetApi;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.google.sample.audio_device.AudioDeviceSpinner;

/**
 * Adds each device of the spinner's direction as it comes and removes it when it goes.
 */
@TargetApi(Build.VERSION_CODES.M)
public class DeviceListCallback extends AudioDeviceCallback {
    public final AudioDeviceSpinner spinner;

    public DeviceListCallback(AudioDeviceSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        int direction = spinner.directionType;
        for (AudioDeviceInfo device : addedDevices) {
            // A device passes if the direction asks for inputs and it is a source, or if it asks
            // for outputs and it is a sink; with both bits set, either kind is added.
            if (((direction & AudioManager.GET_DEVICES_INPUTS) != 0 && device.isSource())
                    || ((direction & AudioManager.GET_DEVICES_OUTPUTS) != 0 && device.isSink())) {
                // The entry keeps the platform id, which the removal loop matches on, and its
                // label reads as the product name followed by, for example, Wired headset.
                spinner.adapter.add(new AudioDeviceEntry(device.getId(),
                        device.getProductName() + " " + typeName(device.getType())));
            }
        }
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        AudioDeviceAdapter adapter = spinner.adapter;
        for (AudioDeviceInfo device : removedDevices) {
            // Entry 0 is the spinner's auto-select item, never a device.
            for (int i = 1; i < adapter.getCount(); i++) {
                AudioDeviceEntry entry = adapter.getItem(i);
                if (entry.getId() == device.getId()) {
                    adapter.remove(entry);
                    // Stops at the first match, since removing an entry shifts the later entries
                    // and lowers the count.
                    break;
                }
            }
        }
    }

    public static String typeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "Builtin mic";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Builtin speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Builtin earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "Wired headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "Bluetooth SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB device";
            // Types not named above are shown as their number.
            default: return String.valueOf(type);
        }
    }
}
