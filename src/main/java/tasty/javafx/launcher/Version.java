/*
 * Parses a dotted numeric version string into major, minor and patch numbers and orders versions
 * numerically. The original text is kept for equality, hashing and display. parse is the only way
 * to create one, and it returns null rather than throwing for text that is not a version.
 */
package tasty.javafx.launcher;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tasty.common.util.StringUtil;

/**
 * An app version such as "1.2.3". equals uses raw only while compareTo uses the parsed fields, so
 * "1.2" and "1.2.0" compare as 0 yet are not equal.
 */
public final class Version implements Comparable<Version> {

    /**
     * This is kept exactly as passed to parse and is what equals, hashCode, getRaw and toString
     * use.
     */
    private final String raw;

    private final int major;
    private final int minor;
    private final int patch;

    private Version(String raw, int major, int minor, int patch) {
        this.raw = raw;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Examples: "1.2.3" gives 1, 2, 3; "2" gives 2, 0, 0. Missing parts become 0.
     */
    private static final Pattern NORMAL_PATTERN = Pattern.compile("(\\d+)(\\.\\d+)?(\\.\\d+)?");

    /**
     * @return null when raw is not a version
     */
    public static Version parse(String raw) {
        // matches requires the whole string to fit the pattern, so surrounding spaces also give
        // null. A null raw throws from Pattern.matcher.
        Matcher matcher = NORMAL_PATTERN.matcher(raw);
        if (!matcher.matches()) {
            return null;
        }
        String minorRaw = matcher.group(2);
        String patchRaw = matcher.group(3);
        // A digit run too large for an int, such as "99999999999", makes parseInt throw
        // NumberFormatException instead of returning null.
        int major = Integer.parseInt(matcher.group(1), 10);
        // substring(1) drops the leading '.'.
        int minor = StringUtil.isPresent(minorRaw) ? Integer.parseInt(minorRaw.substring(1), 10) : 0;
        int patch = StringUtil.isPresent(patchRaw) ? Integer.parseInt(patchRaw.substring(1), 10) : 0;
        return new Version(raw, major, minor, patch);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        Version that = (Version) other;
        return Objects.equals(raw, that.raw);
    }

    @Override
    public int hashCode() {
        return Objects.hash(raw);
    }

    @Override
    public int compareTo(Version other) {
        // null sorts below any version.
        if (null == other) return 1;
        // Fields are compared in order, numerically. For "1.10.0" against "1.9.0" the majors tie
        // and 10 beats 9, so the result is positive even though the text "1.10.0" sorts before
        // "1.9.0".
        int majorDiff = Integer.compare(this.major, other.major);
        if (0 != majorDiff) return majorDiff;
        int minorDiff = Integer.compare(this.minor, other.minor);
        if (0 != minorDiff) return minorDiff;
        return Integer.compare(this.patch, other.patch);
    }

    public String getRaw() {
        return raw;
    }

    @Override
    public String toString() {
        return raw;
    }
}
