/*
 * Reads and writes the "latest" manifest file in app home, which records which downloaded version
 * to run, and builds an in-memory manifest for the packaged version. The enum has one constant and
 * only static methods. get returns empty when the file is absent, and setAsLatestVersion copies a
 * version's own manifest over that file.
 */
package tasty.javafx.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LocalManifestUtil {
    $;

    private static final Logger logger = LoggerFactory.getLogger(LocalManifestUtil.class);

    /**
     * A read or parse failure is logged and treated as "no local download", so callers fall back to
     * the packaged version.
     */
    public static Optional<AppManifest> get(LauncherConfig config) {
        try {
            return get(config.getAppHome(), config.getLatestManifestFilename());
        } catch (IOException | RuntimeException e) {
            logger.warn("Failed to read local manifest", e);
            return Optional.empty();
        }
    }

    public static Optional<AppManifest> get(Path appHome, String latestFilename) throws IOException {
        Path latestPath = appHome.resolve(latestFilename);
        if (!Files.exists(latestPath)) {
            return Optional.empty();
        }

        // load may return null, which also yields an empty Optional.
        return Optional.ofNullable(ManifestUtil.load(latestPath, appHome.toUri()));
    }

    /**
     * The packaged manifest lists no lib jars, carries the running Java version, and takes its app
     * version from the config.
     */
    public static AppManifest getPackagedManifest(LauncherConfig config) {
        AppManifest packaged = new AppManifest();

        packaged.setAppVersion(config.getPackagedVersion());
        packaged.setJavaVersion(ManifestUtil.getJavaVersion());
        packaged.setLibJars(Collections.emptyList());

        return packaged;
    }

    public static void setAsLatestVersion(LauncherConfig config, AppManifest manifest) {
        setAsLatestVersion(config.getAppHome(), config.getLatestManifestFilename(), config.getManifestFilename(), manifest);
    }

    public static void setAsLatestVersion(Path appHome, String latestFilename, String manifestFilename, AppManifest manifest) {
        Path latestPath = appHome.resolve(latestFilename);
        // For example, version raw "1.4.0" reads appHome/1.4.0/manifestFilename. Copying that file
        // over the latest file makes get() return this version.
        Path versionPath = appHome.resolve(manifest.getAppVersion().getRaw()).resolve(manifestFilename);

        try {
            Files.copy(versionPath, latestPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Rethrown unchecked; in the launcher's update path this fails the update, and
            // whenComplete unwraps it before showing the error.
            throw new RuntimeException(e);
        }
    }
}
