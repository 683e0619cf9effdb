/*
 * Test-only launcher configuration whose update URL and app home come from the constructor, with
 * fixed manifest names and packaged version 1.0.0. The static release helper builds a full version
 * folder on disk and its manifest, and the tests use it both as an update site release and as an
 * installed version.
 */
package tasty.javafx.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.application.Application;

/**
 * A launcher config over an update site and an app home in temporary folders, and a helper that
 * writes a release folder with its manifest as ManifestUtil.main does.
 */
class TestConfig implements ReleaseChannelLauncherConfig {

    private final String baseUpdateUrl;
    private final Path appHome;

    /**
     * The base URL string is returned unchanged; any release channel or trailing slash is added by
     * getUpdateUrl.
     */
    TestConfig(String baseUpdateUrl, Path appHome) {
        this.baseUpdateUrl = baseUpdateUrl;
        this.appHome = appHome;
    }

    /**
     * Writes root/app.jar, root/lib/<name> for each lib with the given content, and
     * root/<os>-manifest.json.
     */
    static AppManifest release(Path root, String version, String javaVersion, Map<String, String> libs) throws IOException {
        Files.createDirectories(root.resolve("lib"));
        // Each app.jar's content includes its version, so app jars of different releases never
        // share a checksum.
        Files.writeString(root.resolve("app.jar"), "app " + version);
        for (var lib : libs.entrySet()) {
            Files.writeString(root.resolve("lib").resolve(lib.getKey()), lib.getValue());
        }
        // The manifest is created only after all files are written, so it records their real
        // checksums and sizes.
        var manifest = ManifestUtil.createManifest(root, JavaVersion.parse(javaVersion), Version.parse(version));
        // On Linux this writes linux-manifest.json, the name fetch and publishAndFetch expect for
        // the running OS.
        ManifestUtil.serialize(manifest, root.resolve(ManifestUtil.preappendOperatingSystem("manifest.json")));
        return manifest;
    }

    @Override
    public String getBaseUpdateUrlString() {
        return baseUpdateUrl;
    }

    @Override
    public Path getAppHome() {
        return appHome;
    }

    @Override
    public String getManifestFilename() {
        return "manifest.json";
    }

    @Override
    public String getLatestManifestFilename() {
        return "latest.json";
    }

    @Override
    public Version getPackagedVersion() {
        return Version.parse("1.0.0");
    }

    @Override
    public Class<? extends Application> getApplicationClass() {
        // These throw UnsupportedOperationException; the launcher tests here use only the update
        // and home settings.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getApplicationClassName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDownloadHtmlUrl() {
        throw new UnsupportedOperationException();
    }
}
