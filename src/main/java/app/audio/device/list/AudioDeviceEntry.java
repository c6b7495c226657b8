package app.audio.device.list;

/**
 * One choice of the device spinner, shown by its name.
 */
public class AudioDeviceEntry {
    public final int id;
    public final String name;

    public AudioDeviceEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
