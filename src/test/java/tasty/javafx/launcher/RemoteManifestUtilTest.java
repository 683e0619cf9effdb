/*
 * Tests the update path: reading the site's latest manifest, deciding between packaged, local,
 * update and full install, downloading or copying jars into a new version folder, and recording it
 * as latest. An old folder is pruned along the way. Releases are written as folders on a temporary
 * update site, so the downloads read files through their URIs.
 */
package tasty.javafx.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tasty.javafx.launcher.TestConfig.release;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteManifestUtilTest {

    @TempDir
    Path tmp;

    private Path site() {
        return tmp.resolve("site");
    }

    private TestConfig config() {
        // The update site is the site folder's file URI, and the app home is a sibling folder.
        return new TestConfig(site().toUri().toString(), tmp.resolve("home"));
    }

    /**
     * Makes the release the site's latest and fetches it as the launcher does.
     */
    private AppManifest publishAndFetch(String version) throws Exception {
        // The site's latest manifest is a copy of the release's own OS-prefixed manifest, so its
        // jar URLs point into the version folder.
        Files.copy(site().resolve(version).resolve(ManifestUtil.preappendOperatingSystem("manifest.json")),
                site().resolve(ManifestUtil.preappendOperatingSystem("latest.json")));
        // fetch returns a future, and get blocks until the manifest is read.
        return RemoteManifestUtil.fetch(config()).get();
    }

    /**
     * This builds a manifest with only version and Java version set and no jars, which is enough
     * for checkForUpdate.
     */
    private static AppManifest manifest(String version, String javaVersion) {
        var manifest = new AppManifest();
        manifest.setAppVersion(Version.parse(version));
        manifest.setJavaVersion(JavaVersion.parse(javaVersion));
        return manifest;
    }

    @Test
    void checkForUpdateChoosesWhatToRun() throws IOException {
        Path home = tmp.resolve("home");
        var packaged = manifest("1.9.0", "17");
        var remote = manifest("1.10.0", "17");
        var local = release(home.resolve("1.10.0"), "1.10.0", "17", Map.of("a.jar", "a"));

        // With neither a remote nor a local manifest the packaged version runs.
        assertEquals(UpdateVersionState.Packaged, RemoteManifestUtil.checkForUpdate(home, null, null, packaged));
        // A valid local 1.10.0 is chosen over packaged 1.9.0 when the site gives nothing.
        assertEquals(UpdateVersionState.Local, RemoteManifestUtil.checkForUpdate(home, null, local, packaged));
        // A remote version equal to the packaged one gives Packaged even though a newer local
        // version is valid.
        assertEquals(UpdateVersionState.Packaged,
                RemoteManifestUtil.checkForUpdate(home, manifest("1.9.0", "17"), local, packaged));
        // Remote 1.10.0 is newer than packaged 1.9.0 with the same Java, and nothing is installed,
        // so it must be downloaded.
        assertEquals(UpdateVersionState.Update, RemoteManifestUtil.checkForUpdate(home, remote, null, packaged));
        // The installed version already equals the remote one, so nothing is downloaded.
        assertEquals(UpdateVersionState.Local, RemoteManifestUtil.checkForUpdate(home, remote, local, packaged));
        // Remote Java 99 differs from packaged Java 17, so jars alone cannot update it and a full
        // install is required.
        assertEquals(UpdateVersionState.FullInstall,
                RemoteManifestUtil.checkForUpdate(home, manifest("1.10.0", "99"), null, packaged));
        // Java "17+8" against packaged "17" still allows a plain Update.
        assertEquals(UpdateVersionState.Update,
                RemoteManifestUtil.checkForUpdate(home, manifest("1.10.0", "17+8"), null, packaged));

        Files.delete(home.resolve("1.10.0/lib/a.jar"));
        // Once one of its jars is deleted the local copy no longer counts, and the same remote
        // gives Update again.
        assertEquals(UpdateVersionState.Update, RemoteManifestUtil.checkForUpdate(home, remote, local, packaged));
    }

    @Test
    void fetchFailsWhenSiteHasNoLatestManifest() throws IOException {
        Files.createDirectories(site());

        // The failure surfaces through the future. The cause is IllegalStateException when the
        // OS-prefixed latest manifest is missing.
        var failure = assertThrows(ExecutionException.class, () -> RemoteManifestUtil.fetch(config()).get());

        assertInstanceOf(IllegalStateException.class, failure.getCause());
    }

    @Test
    void updateDownloadsChangedJarsCopiesUnchangedOnesAndKeepsTwoVersions() throws Exception {
        var config = config();
        Path home = config.getAppHome();
        // 0.9.0 is an extra old version folder, used to check pruning.
        Files.createDirectories(home.resolve("0.9.0"));
        // 1.0.0 is the installed previous version, whose jars can be reused.
        var previous = release(home.resolve("1.0.0"), "1.0.0", "17", Map.of("same.jar", "same", "changed.jar", "old"));
        // Release 1.1.0 keeps same.jar, changes changed.jar and adds added.jar.
        release(site().resolve("1.1.0"), "1.1.0", "17", Map.of("same.jar", "same", "changed.jar", "new", "added.jar", "added"));
        var remote = publishAndFetch("1.1.0");

        List<String> actions = new ArrayList<>();
        // The callback records each reported action with its file name, so the assertion can check
        // order and choice.
        RemoteManifestUtil.downloadJars(config, previous, remote, Set.of(),
                (progress, action, filename) -> actions.add(action + " " + filename)).get();
        LocalManifestUtil.setAsLatestVersion(config, remote);
        VersionManagementUtil.removeOtherVersions(home, remote, previous);

        // The manifest comes first, then app.jar, then new or changed lib jars in name order.
        // same.jar is copied from 1.0.0 because name and checksum match, and "Done Upgrading"
        // closes the sequence.
        assertEquals(List.of("Download manifest.json", "Download app.jar", "Download lib/added.jar",
                "Download lib/changed.jar", "Copy same.jar", "Done Upgrading"), actions);
        assertEquals("new", Files.readString(home.resolve("1.1.0/lib/changed.jar")));
        assertEquals("same", Files.readString(home.resolve("1.1.0/lib/same.jar")));
        // app.jar is always downloaded, and here it carries the new release's content.
        assertEquals("app 1.1.0", Files.readString(home.resolve("1.1.0/app.jar")));
        var local = LocalManifestUtil.get(config).orElseThrow();
        assertEquals("1.1.0", local.getAppVersion().getRaw());
        // After setAsLatestVersion the local manifest's jar URLs point into the home version
        // folder, not the site.
        assertEquals(home.resolve("1.1.0/lib/added.jar").toUri().toURL(), local.getLibJars().get(0).getUrl());
        // Truncated JSON in home/latest.json makes get return an empty Optional instead of
        // throwing.
        Files.writeString(home.resolve("latest.json"), "{\"appVersion\": \"1.1.0\",");
        assertTrue(LocalManifestUtil.get(config).isEmpty());
        // Only the new version and the previous one remain, so 0.9.0 was removed.
        try (Stream<Path> versions = Files.list(home).filter(Files::isDirectory)) {
            assertEquals(Set.of("1.0.0", "1.1.0"), versions.map(path -> path.getFileName().toString()).collect(Collectors.toSet()));
        }
    }

    @Test
    void downloadFailsWhenBytesDoNotMatchTheirChecksum() throws Exception {
        var config = config();
        // The packaged manifest serves as the previous version, so every jar has to be downloaded.
        var packaged = LocalManifestUtil.getPackagedManifest(config);
        Path release = site().resolve("1.1.0");
        release(release, "1.1.0", "17", Map.of("a.jar", "a"));
        var remote = publishAndFetch("1.1.0");

        // The site's app.jar is changed after its manifest was written, so its bytes no longer
        // match the recorded checksum.
        Files.writeString(release.resolve("app.jar"), "tampered");
        var appJarFailure = assertThrows(ExecutionException.class, () -> RemoteManifestUtil.downloadJars(
                config, packaged, remote, Set.of(), (progress, action, filename) -> { }).get());
        assertInstanceOf(ChecksumMismatchException.class, appJarFailure.getCause());

        // app.jar is restored, and a.jar changes from "a" to "b". The size stays at one byte, so
        // only the checksum can catch it.
        Files.writeString(release.resolve("app.jar"), "app 1.1.0");
        Files.writeString(release.resolve("lib/a.jar"), "b");
        var libJarFailure = assertThrows(ExecutionException.class, () -> RemoteManifestUtil.downloadJars(
                config, packaged, remote, Set.of(), (progress, action, filename) -> { }).get());
        // Both failures surface as ChecksumMismatchException wrapped in ExecutionException by the
        // future.
        assertInstanceOf(ChecksumMismatchException.class, libJarFailure.getCause());
    }
}
