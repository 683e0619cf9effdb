/*
 * Contract that a launcher embedder implements to name the application to start, where its data
 * lives and where updates and manifests come from. Defaults cover the launcher class, update URL
 * normalisation, packaged-only detection and empty lifecycle hooks.
 */
package tasty.javafx.launcher;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Set;

import javafx.application.Application;

public interface LauncherConfig {

    /**
     * System property name to trigger the packaged launch only
     */
    String TASTYWORKS_PACKAGED_LAUNCHER = "tastyworks-packaged-launcher";

    /**
     * Application to launch
     */
    Class<? extends Application> getApplicationClass();

    default Class<? extends Application> getLauncherClass() {
        return LauncherFxApp.class;
    }

    /**
     * Location of the AppData directory
     */
    Path getAppHome();

    /**
     * Update location, always ending with a slash
     */
    default URI getUpdateUrl() {
        try {
            String updateUrlString = getUpdateUrlString();
            // Appends a slash when it is missing, so a base ending in updates becomes updates/.
            // URI.resolve drops the last segment of a base that lacks one, so a relative name
            // would otherwise replace that segment.
            if (!updateUrlString.endsWith("/")) {
                return new URI(updateUrlString + "/");
            }
            return new URI(updateUrlString);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    String getUpdateUrlString();

    String getManifestFilename();

    String getLatestManifestFilename();

    /**
     * Kept as a string, naming the same class that getLauncherClass returns.
     */
    default String getLauncherClassName() {
        return "tasty.javafx.launcher.LauncherFxApp";
    }

    String getApplicationClassName();

    Version getPackagedVersion();

    String getDownloadHtmlUrl();

    default boolean isLaunchPackagedOnlyViaArgs(Set<String> args) {
        return args.contains("--tastyworks-packaged-only");
    }

    default boolean isLaunchPackagedOnlyViaSystemProps() {
        // Any value, including an empty one, counts; only an unset property returns false.
        return null != System.getProperty(LauncherConfig.TASTYWORKS_PACKAGED_LAUNCHER);
    }

    default void onPreLaunch(Set<String> args) {
        // Nothing to do
    }

    default void onApplyApplicationCss() {
        // Nothing to do
    }

    /**
     * Returns true unless overridden, whatever the parameters are.
     */
    default boolean doFetchLatestManifestFile(Application.Parameters parameters) {
        return true;
    }
}
