/*
 * The result of checkForUpdate, telling the launcher what to run: the bundled copy, the installed
 * copy, a freshly downloaded version on the bundled Java, or a full reinstall for newer Java.
 */
package tasty.javafx.launcher;

public enum UpdateVersionState {
    // Missing remote manifest and local version, or packaged version is not older than remote version, fallback to packaged version
    Packaged,
    // Missing remote manifest, or local version matches remote and is valid, use locally downloaded version
    Local,
    // Local version at same level as remote manifest, but some jar may have an issue and needs to be updated
    // Remote version differs from local version, but packaged Java version is at least as new as remote so this can update to latest
    Update,
    // Remote requires a newer Java version than packaged, full install needed
    FullInstall
}
