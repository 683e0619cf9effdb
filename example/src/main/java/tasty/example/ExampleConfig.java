/*
 * Configures the launcher for the example app. It names the JavaFX class to start, sets the
 * per-user home folder for downloaded versions and gives the update site address. It also sets the
 * manifest file names and the version packaged with the installer. Both the home folder and the
 * site can be overridden by system properties.
 */
package tasty.example;

import java.nio.file.Path;

import javafx.application.Application;

import tasty.javafx.launcher.ReleaseChannelLauncherConfig;
import tasty.javafx.launcher.Version;

/**
 * Public with a public no-arg constructor: LauncherMain creates it again in the launcher's class
 * loader.
 */
public class ExampleConfig implements ReleaseChannelLauncherConfig {

    @Override
    public Class<? extends Application> getApplicationClass() {
        return ExampleApp.class;
    }

    @Override
    public String getApplicationClassName() {
        return ExampleApp.class.getName();
    }

    @Override
    public Path getAppHome() {
        // The default is a .tasty-example folder in the user's home directory, and example.appHome
        // replaces it.
        return Path.of(System.getProperty("example.appHome",
                Path.of(System.getProperty("user.home"), ".tasty-example").toString()));
    }

    @Override
    public String getBaseUpdateUrlString() {
        // The default is a local server on port 8000, and example.updateUrl replaces it.
        return System.getProperty("example.updateUrl", "http://localhost:8000/");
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
    public String getDownloadHtmlUrl() {
        // The page is resolved against getUpdateUrl rather than the raw base string, so it sits in
        // the same folder as that URL's update files.
        return getUpdateUrl().resolve("download.html").toString();
    }
}
