/*
 * Parses Java version strings into numeric major, minor, patch and build parts plus an optional
 * tag, and orders versions field by field. Parsing works on a given string or on the running JVM's
 * java.version property, while the constructor stores its values as given. Equality and hashing
 * use the raw text alone, so two versions can compare as 0 and still not be equal, such as 17 and
 * 17.0.0.
 */
package tasty.javafx.launcher;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tasty.common.util.StringUtil;

public final class JavaVersion implements Comparable<JavaVersion> {

    private final String raw;

    private final int major;
    private final int minor;
    private final int patch;
    private final int build;
    private final String tag;

    public JavaVersion(String raw, int major, int minor, int patch, int build, String tag) {
        this.raw = raw;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
        this.tag = tag;
    }

    /**
     * For 1.8.0_312 the groups give 1, 8, 0, build 312 and no tag. For 17.0.2+8 they give 17, 0,
     * 2, build 0 and tag 8, because + starts the tag group.
     */
    private static final Pattern NORMAL_PATTERN = Pattern
            .compile("(\\d+)(\\.\\d+)?(\\.\\d+)?([_\\.]\\d+)?([-+].+)?");

    public static JavaVersion parse(String raw) {
        Matcher matcher = NORMAL_PATTERN.matcher(raw);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unknown java.version pattern: " + raw);
        }
        String majorRaw = matcher.group(1);
        String minorRaw = matcher.group(2);
        String patchRaw = matcher.group(3);
        String buildRaw = matcher.group(4);
        String tagRaw = matcher.group(5);
        int major = Integer.parseInt(majorRaw, 10);
        // Each optional group keeps its leading separator, which substring(1) drops. Absent parts
        // become 0 and an absent tag becomes null. Digit runs too large for int throw
        // NumberFormatException.
        int minor = StringUtil.isPresent(minorRaw) ? Integer.parseInt(minorRaw.substring(1), 10) : 0;
        int patch = StringUtil.isPresent(patchRaw) ? Integer.parseInt(patchRaw.substring(1), 10) : 0;
        int build = StringUtil.isPresent(buildRaw) ? Integer.parseInt(buildRaw.substring(1), 10) : 0;
        String tag = StringUtil.isPresent(tagRaw) ? tagRaw.substring(1) : null;
        return new JavaVersion(raw, major, minor, patch, build, tag);
    }

    public static JavaVersion getCurrent() {
        return JavaVersion.parse(System.getProperty("java.version"));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        JavaVersion that = (JavaVersion) other;
        return Objects.equals(raw, that.raw);
    }

    @Override
    public int hashCode() {
        return Objects.hash(raw);
    }

    @Override
    public int compareTo(JavaVersion other) {
        // A null argument ranks below any version.
        if (null == other) return 1;
        int majorDiff = Integer.compare(this.major, other.major);
        if (0 != majorDiff) return majorDiff;
        int minorDiff = Integer.compare(this.minor, other.minor);
        if (0 != minorDiff) return minorDiff;
        int patchDiff = Integer.compare(this.patch, other.patch);
        if (0 != patchDiff) return patchDiff;
        int buildDiff = Integer.compare(this.build, other.build);
        if (0 != buildDiff) return buildDiff;
        // Reversed, so between two tags the lexically smaller ranks higher, e.g. "ea" above "rc",
        // and no tag ranks above any tag, e.g. "21" above "21-ea".
        int tagDiff = Objects.compare(this.tag, other.tag, Comparator.nullsFirst(String::compareTo)) * -1;
        return tagDiff;
    }

    public String getRaw() {
        return raw;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public int getBuild() {
        return build;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return raw;
    }
}
