/*
 * Mutable holder for one application version's manifest data, filled through setters and read back
 * by the class-loader helpers. The raw app version names the per-version directory under the app
 * data folder, and the app jar name is resolved inside that directory. The lib jar list supplies
 * the URLs and file names that go on the class path.
 */
package tasty.javafx.launcher;

import java.net.URL;
import java.util.List;

/**
 * Meta file describing a specific application version
 */
public class AppManifest {

    private Version appVersion;
    private JavaVersion javaVersion;
    private String appJar;
    private URL appJarUrl;

    /**
     * Iterated without a null check when loaders are built or validated, so it must be set, even
     * if only to an empty list, before those calls.
     */
    private List<JarEntry> libJars;

    private String appJarChecksum;

    public Version getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Version appVersion) {
        this.appVersion = appVersion;
    }

    public JavaVersion getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(JavaVersion javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getAppJar() {
        return appJar;
    }

    public void setAppJar(String appJar) {
        this.appJar = appJar;
    }

    public URL getAppJarUrl() {
        return appJarUrl;
    }

    public void setAppJarUrl(URL appJarUrl) {
        this.appJarUrl = appJarUrl;
    }

    public List<JarEntry> getLibJars() {
        return libJars;
    }

    public void setLibJars(List<JarEntry> libJars) {
        this.libJars = libJars;
    }

    public String getAppJarChecksum() {
        return appJarChecksum;
    }

    public void setAppJarChecksum(String appJarChecksum) {
        this.appJarChecksum = appJarChecksum;
    }
}
