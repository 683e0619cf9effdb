/*
 * Immutable value describing one jar: where it can be fetched or found, its file name, its
 * checksum and its byte size. Sets of these are compared to decide which jars match a manifest.
 */
package tasty.javafx.launcher;

import java.net.URL;
import java.util.Objects;

/**
 * A lib jar of a manifest. equals and hashCode leave the URL out, so the same jar found in
 * another place is equal.
 */
public final class JarEntry {

    /**
     * The URL may point to the update site, a version folder or a class path entry, depending on
     * who built the entry.
     */
    private final URL url;
    private final String filename;
    private final String checksum;
    private final long size;

    public JarEntry(URL url, String filename, String checksum, long size) {
        this.url = url;
        this.filename = filename;
        this.checksum = checksum;
        this.size = size;
    }

    public URL getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        JarEntry that = (JarEntry) other;
        // For example, same.jar with equal checksum and size is the same entry whether its URL is
        // a local file or the site. A HashSet therefore holds it once.
        return size == that.size
                && Objects.equals(filename, that.filename)
                && Objects.equals(checksum, that.checksum);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals and leaves the URL out, which keeps
        // hash-based sets consistent.
        return Objects.hash(filename, checksum, size);
    }
}
