/*
 * Wraps a non-null File with mutable length, name and deleted fields. Equality and hash use only
 * the file, so entries for the same file match whatever those fields hold.
 */
package app.file.entry;

import java.io.File;

public class FileEntry {
    public final File file;

    public Long length;

    public String name;

    public boolean deleted;

    public FileEntry(File file) {
        super();
        if (file == null) throw new NullPointerException();
        this.file = file;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FileEntry.class != o.getClass()) return false;
        FileEntry that = (FileEntry) o;
        return file.equals(that.file);
    }

    @Override public int hashCode() {
        return file.hashCode();
    }
}
