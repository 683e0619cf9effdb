/*
 * Tests two LauncherConfig rules. Packaged-only start is requested by a command-line flag or a
 * system property, and the release channel changes the update URL.
 */
package tasty.javafx.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LauncherConfigTest {

    /**
     * The base URL deliberately has no trailing slash, so the test shows one being added.
     */
    private final TestConfig config = new TestConfig("http://localhost:8000/updates", Path.of("home"));

    /**
     * System properties are global to the JVM, so both are cleared after each test to stop one
     * test's setting leaking into another.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("RELEASE_CHANNEL");
        System.clearProperty(LauncherConfig.TASTYWORKS_PACKAGED_LAUNCHER);
    }

    @Test
    void packagedOnlyStartIsAskedByArgumentOrSystemProperty() {
        assertTrue(config.isLaunchPackagedOnlyViaArgs(Set.of("--other", "--tastyworks-packaged-only")));
        assertFalse(config.isLaunchPackagedOnlyViaArgs(Set.of("--other")));
        assertFalse(config.isLaunchPackagedOnlyViaSystemProps());

        // An empty value is enough, so the property's presence, not its content, requests the
        // packaged-only start.
        System.setProperty("tastyworks-packaged-launcher", "");
        assertTrue(config.isLaunchPackagedOnlyViaSystemProps());
    }

    @Test
    void releaseChannelIsAppendedToTheBaseUpdateUrl() {
        assertEquals(URI.create("http://localhost:8000/updates/"), config.getUpdateUrl());

        System.setProperty("RELEASE_CHANNEL", "beta");
        // The channel name is joined to the last path segment with a dash before the trailing
        // slash, giving updates-beta/.
        assertEquals(URI.create("http://localhost:8000/updates-beta/"), config.getUpdateUrl());
    }
}
