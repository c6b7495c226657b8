/*
 * Holds the device spinner's entries and draws each with the platform's simple spinner item
 * layout, showing the entry's toString text.
 */
package app.audio.device.list;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The device spinner's entries.
 */
public class AudioDeviceAdapter extends ArrayAdapter<AudioDeviceEntry> {
    public AudioDeviceAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
    }
}
