/*
 * Turns each chunk of little-endian 16-bit samples into one average loudness value and keeps the
 * last 2000 values in a sliding history. After each chunk it notifies an optional listener.
 * notifyListener lets a caller re-notify without new data.
 */
package app.audio.level;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class VolumeMeter {
    public float[] history = new float[2000];

    public byte [] data;
    public int           count;
    public VolumeListener listener;

    public interface VolumeListener {
        void onVolumeChanged(VolumeMeter meter);
    }

    public void feed(byte[] data) {

        // This is counted before the null check, so a null chunk raises count but leaves data and
        // history unchanged.
        count++;

        if (data == null) return;

        this.data = data;

        // A trailing odd byte doesn't form a sample and is ignored.
        ShortBuffer sb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        int sum = 0;
        int divisor = 1;

        int volumeThresh = 10;

        int len = sb.limit();
        for(int i = 0; i < len; i++) {
            int l = Math.abs(sb.get(i));

            // Samples of magnitude 10 or less are ignored; divisor starts at 1, so silence
            // averages 0. Samples 100 and 200 give 300 / 3 = 100.
            if (l > volumeThresh) {
                sum += l;
                divisor++;
            }
        }

        sum /= divisor;

        // shift the history and append the latest average level
        {
            int n = history.length;
            // The oldest level at index 0 is dropped, so the newest level is always last.
            System.arraycopy(history, 1, history, 0, n - 1);
            history[n - 1] = sum;
        }

        if (listener != null) listener.onVolumeChanged(this);
    }

    public void notifyListener() {
        if (listener == null) return;
        listener.onVolumeChanged(this);
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }
}
