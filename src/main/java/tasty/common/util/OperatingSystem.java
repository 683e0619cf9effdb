/*
 * Maps the JVM's os.name property to one of three platform constants, used to pick
 * platform-specific update files.
 */
package tasty.common.util;

import java.util.Locale;

/**
 * Constant names are the prefixes of the update files, e.g. linux-latest.json.
 */
public enum OperatingSystem {
    windows, mac, linux;

    /**
     * The running operating system, from os.name; anything that is neither Windows nor macOS
     * counts as linux.
     */
    public static OperatingSystem get() {
        // Locale.ROOT keeps lowercasing independent of the user's locale. For example, "Mac OS X"
        // becomes "mac os x" and matches the mac prefix.
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return windows;
        }
        if (name.startsWith("mac")) {
            return mac;
        }
        return linux;
    }
}
