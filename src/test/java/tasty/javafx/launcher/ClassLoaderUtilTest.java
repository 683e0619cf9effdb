/*
 * Tests how the launcher checks an installed version folder, builds a class loader over its jars
 * and matches class path jars against a manifest. Version folders and manifests are written to a
 * temporary directory through TestConfig.release, so every jar really exists on disk.
 */
package tasty.javafx.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tasty.javafx.launcher.TestConfig.release;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassLoaderUtilTest {

    @TempDir
    Path tmp;

    @Test
    void downloadedVersionStartsOnlyWithAllItsJars() throws Exception {
        Path version = tmp.resolve("1.1.0");
        // The files are written under tmp/1.1.0, with lib/a.jar and lib/javafx-base.jar both
        // listed in the manifest.
        var local = release(version, "1.1.0", "17", Map.of("a.jar", "a", "javafx-base.jar", "fx"));
        var javaFxLoader = ClassLoader.getPlatformClassLoader();

        assertTrue(ClassLoaderUtil.isValid(tmp, local));
        var loader = (URLClassLoader) ClassLoaderUtil.createApplicationLoaderFrom(tmp, local, javaFxLoader);
        assertArrayEquals(new URL[]{version.resolve("app.jar").toUri().toURL(), version.resolve("lib/a.jar").toUri().toURL()},
                loader.getURLs());
        assertEquals(javaFxLoader, loader.getParent());

        // Removing one listed jar turns the same manifest from valid to invalid, and loader
        // creation then fails with MissingJarException instead of starting without it.
        Files.delete(version.resolve("lib/a.jar"));
        assertFalse(ClassLoaderUtil.isValid(tmp, local));
        assertThrows(MissingJarException.class,
                () -> ClassLoaderUtil.createApplicationLoaderFrom(tmp, local, javaFxLoader));
    }

    @Test
    void classPathJarsCountOnlyWhenTheyMatchTheManifest() throws Exception {
        // The remote manifest lists same.jar, changed.jar and absent.jar with checksums of their
        // contents.
        var remote = release(tmp.resolve("site/1.1.0"), "1.1.0", "17",
                Map.of("same.jar", "same", "changed.jar", "new", "absent.jar", "absent"));
        Path classPath = Files.createDirectories(tmp.resolve("cp"));
        // On the class path, same.jar has matching content, changed.jar has different content and
        // other.jar is not in the manifest at all.
        for (var jar : Map.of("same.jar", "same", "changed.jar", "old", "other.jar", "other").entrySet()) {
            Files.writeString(classPath.resolve(jar.getKey()), jar.getValue());
        }
        var urls = List.of("same.jar", "changed.jar", "other.jar").stream()
                .map(name -> ClassLoaderUtil.filePathToUrl(classPath.resolve(name).toString()))
                .toArray(URL[]::new);

        // A null parent keeps the loader's URLs to just the three jars.
        try (var loader = new URLClassLoader(urls, null)) {
            Set<JarEntry> entries = ClassLoaderUtil.extractJarEntries(loader, remote);

            // Only same.jar matches by name and checksum. changed.jar fails on checksum, other.jar
            // is unlisted and absent.jar is not on the class path.
            assertEquals(1, entries.size());
            var entry = entries.iterator().next();
            assertEquals("same.jar", entry.getFilename());
            // The entry carries the class path URL, not the site URL from the manifest.
            assertEquals(urls[0], entry.getUrl());
        }
    }
}
