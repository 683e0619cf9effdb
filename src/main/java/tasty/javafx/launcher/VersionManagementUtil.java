/*
 * Deletes installed version directories under the data path, except those of the latest and
 * previous manifests. A failure on one directory is logged and the rest are still tried, and a
 * failure to list the data path is only logged.
 */
package tasty.javafx.launcher;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VersionManagementUtil {
    $;

    private static final Logger logger = LoggerFactory.getLogger(VersionManagementUtil.class);

    public static void removeOtherVersions(Path dataPath, AppManifest latest, AppManifest previous) {


        try (var stream = findOtherVersions(dataPath, latest, previous)) {
            for (var path : stream) {
                try {
                    removeDirectory(path);
                } catch (RuntimeException e) {
                    logger.warn("Failed to remove {}", path, e);
                }
            }
        } catch (IOException e) {
            logger.warn("Failed to removeOtherVersions", e);
        }
    }

    /**
     * Path.endsWith compares whole name elements, so version "1.2" keeps the directory "1.2" but
     * not "11.2"; plain files never match, and both manifests must be non-null.
     */
    public static DirectoryStream<Path> findOtherVersions(Path base, AppManifest latest, AppManifest previous) throws IOException {
        return Files.newDirectoryStream(base, path -> {
            return Files.isDirectory(path)
                    && !path.endsWith(latest.getAppVersion().getRaw())
                    && !path.endsWith(previous.getAppVersion().getRaw());
        });
    }

    public static void removeDirectory(Path root) {
        // Reverse order puts every child before its parent, so each directory is already empty
        // when it is deleted; the first failed delete stops removal of the whole tree.
        try (var stream = Files.walk(root)) {
            stream.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
