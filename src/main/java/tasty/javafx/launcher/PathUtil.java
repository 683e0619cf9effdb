/*
 * Converts a lib jar's URL into a local file path and checks that the file can be read; a URL that
 * isn't a valid URI becomes a MissingJarException. determineJarsToDownload uses it so that only
 * previously installed jars that can still be read are reused.
 */
package tasty.javafx.launcher;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PathUtil {
    $;

    private static final Logger logger = LoggerFactory.getLogger(PathUtil.class);

    public static Path toPath(JarEntry jarEntry) {
        try {
            return Paths.get(jarEntry.getUrl().toURI());
        } catch (URISyntaxException e) {
            throw new MissingJarException(e);
        }
    }


    public static boolean doesJarExists(JarEntry jarEntry) {
        return doesJarExists(toPath(jarEntry));
    }

    public static boolean doesJarExists(Path jarPath) {
        if (!Files.isReadable(jarPath)) {
            logger.warn("Jar not readable: {}", jarPath);
            return false;
        }
        return true;
    }

}
