/*
 * Tests manifest creation and parsing. ManifestUtil.main scans a release folder of app.jar plus
 * lib jars, writes an OS-prefixed manifest, and load or parse reads it back against a base URI.
 * The tests also check that bad arguments are rejected and that a missing app jar checksum is
 * accepted.
 */
package tasty.javafx.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestUtilTest {

    @TempDir
    Path root;

    /**
     * b.jar is written before a.jar, so the manifest listing a.jar first shows the lib jars are
     * ordered by file name rather than by write order.
     */
    private void writeRelease() throws IOException {
        Files.createDirectories(root.resolve("lib"));
        Files.writeString(root.resolve("app.jar"), "app");
        Files.writeString(root.resolve("lib/b.jar"), "bb");
        Files.writeString(root.resolve("lib/a.jar"), "a");
    }

    /**
     * The same checksum routine is used as for the manifest, so expected values match whatever
     * algorithm ChecksumUtil uses.
     */
    private static String checksum(String content) {
        return ChecksumUtil.computeChecksum(content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void mainWritesManifestThatLoadsBack() throws IOException {
        writeRelease();

        // The arguments are the release folder, the output manifest path, the version and the OS
        // name. The file actually written is linux-manifest.json, so the OS name prefixes the
        // output file name.
        ManifestUtil.main(root.toString(), root.resolve("manifest.json").toString(), "1.2.3", "linux");

        // Jar URLs are built from the base URI plus a folder named by the version, so app.jar
        // resolves to root/1.2.3/app.jar rather than root/app.jar.
        AppManifest manifest = ManifestUtil.load(root.resolve("linux-manifest.json"), root.toUri());
        assertEquals("1.2.3", manifest.getAppVersion().getRaw());
        // The Java version is not an argument; it is taken from the JVM running main.
        assertEquals(JavaVersion.getCurrent(), manifest.getJavaVersion());
        assertEquals("app.jar", manifest.getAppJar());
        assertEquals(checksum("app"), manifest.getAppJarChecksum());
        assertEquals(root.resolve("1.2.3/app.jar").toUri().toURL(), manifest.getAppJarUrl());
        List<JarEntry> libJars = manifest.getLibJars();
        assertEquals(List.of("a.jar", "b.jar"), libJars.stream().map(JarEntry::getFilename).toList());
        assertEquals(checksum("bb"), libJars.get(1).getChecksum());
        // The size is in bytes, and "bb" gives 2.
        assertEquals(2, libJars.get(1).getSize());
        assertEquals(root.resolve("1.2.3/lib/b.jar").toUri().toURL(), libJars.get(1).getUrl());
    }

    @Test
    void mainRefusesWrongArgumentCountAndInvalidVersion() throws IOException {
        writeRelease();
        String output = root.resolve("manifest.json").toString();

        // Three arguments, with the OS missing, are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ManifestUtil.main(root.toString(), output, "1.2.3"));
        var invalid = assertThrows(IllegalArgumentException.class,
                () -> ManifestUtil.main(root.toString(), output, "1.x", "linux"));
        // A version that Version.parse rejects is reported with this exact message, which contains
        // the bad text.
        assertEquals("Version invalid: 1.x", invalid.getMessage());
    }

    @Test
    void manifestWithoutAppJarChecksumStaysValid() {
        // The JSON omits appJarChecksum entirely.
        String json = "{\"appVersion\":\"1.0.0\",\"javaVersion\":\"17\",\"appJar\":\"app.jar\",\"libJars\":[]}";

        AppManifest manifest = ManifestUtil.parse(new StringReader(json), root.toUri());

        assertEquals("1.0.0", manifest.getAppVersion().getRaw());
        // The absent checksum reads back as null instead of failing the parse.
        assertNull(manifest.getAppJarChecksum());
    }
}
