/*
 * Fetches the remote manifest, chooses between the packaged, local, update and full-install paths,
 * and downloads the jars a new version needs. fetch and downloadJars each run on a new background
 * thread and report through a CompletableFuture. checkForUpdate compares the remote, local and
 * packaged manifests. For an update, determineJarsToDownload splits the remote lib jars into those
 * already on disk, which are copied, and those that must be downloaded, and downloadJars writes
 * everything into <appHome>/<version>/ with lib jars under lib/. Every download is tried up to
 * MAX_RETRY_COUNT times and is checked against the manifest checksum when one is known.
 */
package tasty.javafx.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum RemoteManifestUtil {
    $;

    private static final Logger logger = LoggerFactory.getLogger(RemoteManifestUtil.class);

    /**
     * Counts total attempts per manifest fetch and per file download, not extra retries, so 3
     * means at most three tries.
     */
    public static final int MAX_RETRY_COUNT = 3;

    /**
     * Starts a new thread on every call and completes the future with the callable's result or
     * with whatever it throws, Errors included, so failures reach the caller through the future.
     */
    public static <T> CompletableFuture<T> background(Callable<T> callable) {
        var promise = new CompletableFuture<T>();
        Runnable task = () -> {
            try {
                var value = callable.call();
                promise.complete(value);
            } catch (Throwable e) {
                promise.completeExceptionally(e);
            }
        };
        new Thread(task).start();
        return promise;
    }

    public static CompletableFuture<AppManifest> fetch(LauncherConfig config) {
        return fetch(config.getLatestManifestFilename(), config.getUpdateUrl());
    }

    public static CompletableFuture<AppManifest> fetch(String latestFilename, URI baseUri) {
        return background(() -> {

            logger.info("Trying to download OS specific manifest");
            // The timestamp query makes each request URL unique so that no cache serves an old
            // manifest; the OS prefix goes in front of the whole name, giving
            // "win-<name>?_=<millis>".
            var filename = latestFilename + "?_=" + System.currentTimeMillis();
            var osUrl = toDownloadUrl(baseUri, ManifestUtil.preappendOperatingSystem(filename));
            // If every try returns null, this generic exception is thrown; if any try threw an
            // IOException, the most recent one is thrown instead.
            Exception exception = new IllegalStateException("Max Retry for latest manifest");
            for (var retryCounter = 0; retryCounter < MAX_RETRY_COUNT; retryCounter++) {
                try {
                    var osManifest = ManifestUtil.load(osUrl, baseUri);
                    if (osManifest != null) {
                        return osManifest;
                    } else {
                        logger.warn("Failed to download OS specific manifest, try #" + retryCounter);
                    }
                } catch (IOException osLoadEx) {
                    logger.warn("Failed to download OS specific manifest, try #" + retryCounter, osLoadEx);
                    exception = osLoadEx;
                }
            }

            throw exception;
        });
    }


    /**
     * Packaged must be non-null, while a null remote or local means that manifest is not
     * available. Example: with packaged 1.0 and remote 1.2, a valid local 1.2 gives Local; a local
     * 1.1 whose packaged Java matches the remote's gives Update; a remote that needs newer Java
     * gives FullInstall.
     */
    public static UpdateVersionState checkForUpdate(Path appData, AppManifest remote, AppManifest local, AppManifest packaged) {

        if (null == remote) {
            // Use whatever we have available
            return null != local ? UpdateVersionState.Local : UpdateVersionState.Packaged;
        }

        // Packaged version is the same as or newer than remote, use the packaged version
        if (packaged.getAppVersion().compareTo(remote.getAppVersion()) >= 0) {
            return UpdateVersionState.Packaged;
        }

        // A local install counts only when its version equals the remote one exactly; an older
        // local install falls through to the Java check.
        if (null != local && local.getAppVersion().equals(remote.getAppVersion())) {
            // Verify the local version's jars, if they are bad, then update
            if (!ClassLoaderUtil.isValid(appData, local)) {
                return UpdateVersionState.Update;
            } else {
                return UpdateVersionState.Local;
            }
        }

        // Check if Java versions differ
        var javaVersionDiff = packaged.getJavaVersion().compareTo(remote.getJavaVersion());

        // Packaged JRE is at least as new as the remote one, so an update is enough
        if (javaVersionDiff > -1) {
            return UpdateVersionState.Update;
        }

        // Remote requires a newer JRE than the packaged one, do a full install
        return UpdateVersionState.FullInstall;
    }

    public enum FileAction {
        Copy, Download, Done
    }

    /**
     * The progress value runs from 0 to 1 over a whole downloadJars call, not per file.
     */
    public interface ProgressNotifier {
        /**
         * @param progress 0-1 value representing the percentage of the download
         * @param filename the file being processed
         */
        void notify(double progress, FileAction action, String filename);
    }

    public static CompletableFuture<Void> downloadJars(LauncherConfig config, AppManifest previous, AppManifest remote, Set<JarEntry> classPathJars, ProgressNotifier notifier) {
        return downloadJars(config.getManifestFilename(), config.getAppHome(), config.getUpdateUrl(), previous, remote, classPathJars, notifier);
    }

    /**
     * All files land under dest/<raw version>, which mirrors the remote layout baseUri/<version>/,
     * so the manifest's relative names work for both source and target.
     */
    public static CompletableFuture<Void> downloadJars(String manifestFilename, Path dest, URI baseUri, AppManifest previous, AppManifest remote, Set<JarEntry> classPathJars, ProgressNotifier notifier) {
        return background(() -> {

            var target = dest.resolve(remote.getAppVersion().getRaw());
            var libTarget = target.resolve("lib");

            Files.createDirectories(libTarget);

            var sourceUri = baseUri.resolve(remote.getAppVersion() + "/");

            // Download manifest file first
            notifier.notify(0.1, FileAction.Download, manifestFilename);
            // The manifest is fetched under its OS-prefixed name but saved under the plain name,
            // and it has no checksum to verify against.
            downloadFileWithOsPrefix(target, sourceUri, manifestFilename, null);

            notifier.notify(0.2, FileAction.Download, remote.getAppJar());
            downloadFile(target, sourceUri, remote.getAppJar(), remote.getAppJarChecksum());

            BiConsumer<Double, JarEntry> download = (progress, jarEntry) -> {
                var libFilename = "lib/" + jarEntry.getFilename();
                notifier.notify(progress, FileAction.Download, libFilename);
                downloadFile(target, sourceUri, libFilename, jarEntry.getChecksum());
            };

            // previous supplies the jars already installed, and classPathJars the ones the running
            // app already uses.
            var diffResult = determineJarsToDownload(previous, remote, classPathJars);
            var totalDownloads = diffResult.download.size();

            // Split the remaining work between the remaining downloads. The manifest file and
            // app jar downloads utilize the first 20% of the progress bar
            var progressIncrement = 0.7 / totalDownloads;
            // Example: 7 downloads give an increment of 0.1, so the lib jars report 0.3, 0.4 and
            // so on up to 0.9.
            double progressCurrent = 0.2 + progressIncrement;

            Files.createDirectories(libTarget);

            for (var entry : diffResult.download) {
                download.accept(progressCurrent, entry);
                progressCurrent += progressIncrement;
            }

            try {
                // Copy entries are the instances from previousJars, because retainAll keeps
                // existing elements, so their URLs point at local files that toPath can open.
                for (var entry : diffResult.copy) {
                    var filename = PathUtil.toPath(entry);
                    notifier.notify(0.9, FileAction.Copy, filename.getFileName().toString());
                    // Only the file name is kept, so copies land flat in lib/, and
                    // REPLACE_EXISTING overwrites a copy left by an earlier run.
                    Files.copy(filename, libTarget.resolve(filename.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            notifier.notify(1, FileAction.Done, "Upgrading");
            return null;
        });
    }

    /**
     * Holds the split produced by determineJarsToDownload; the fields are package-private and keep
     * the sets exactly as they were passed.
     */
    public static class DiffResult {
        final Set<JarEntry> download;
        final Set<JarEntry> copy;

        public DiffResult(Set<JarEntry> download, Set<JarEntry> copy) {
            this.download = download;
            this.copy = copy;
        }
    }

    public interface InputStreamSupplier {
        InputStream get() throws IOException;
    }

    public interface OutputStreamSupplier {
        OutputStream get() throws IOException;
    }

    /**
     * Matching relies on JarEntry equality, and previous must be non-null. Previous jars whose
     * file is missing or unreadable are dropped first, so they get downloaded again. Example:
     * previous {a, b} and remote {b, c} give copy {b} and download {c}.
     */
    public static DiffResult determineJarsToDownload(AppManifest previous, AppManifest remote, Set<JarEntry> classPathJars) {

        Set<JarEntry> previousJars = new LinkedHashSet<>(previous.getLibJars().size() + classPathJars.size());

        for (var prevJar : previous.getLibJars()) {

            if (PathUtil.doesJarExists(PathUtil.toPath(prevJar))) {
                previousJars.add(prevJar);
            }
        }
        previousJars.addAll(classPathJars);

        Set<JarEntry> remoteJars = new LinkedHashSet<>(remote.getLibJars());

        // Set of jars already available locally that can be copied
        Set<JarEntry> copy = new LinkedHashSet<>(previousJars);
        copy.retainAll(remoteJars);


        // Set of jars that have changed or are new and must be downloaded
        Set<JarEntry> download = new LinkedHashSet<>(remoteJars);
        download.removeAll(copy);

        return new DiffResult(download, copy);
    }

    /**
     * The file is saved under the unprefixed name while the URL uses the OS-prefixed one; a null
     * checksum means nothing is verified.
     */
    public static void downloadFileWithOsPrefix(Path target, URI baseUri, String filename, String checksum) {

        var targetFile = target.resolve(filename);
        logger.info("Trying to download OS specific {} first", filename);
        var osUrl = toDownloadUrl(baseUri, ManifestUtil.preappendOperatingSystem(filename));
        downloadFile(() -> Files.newOutputStream(targetFile), osUrl::openStream, checksum);
    }

    public static void downloadFile(Path target, URI baseUri, String filename, String checksum) {

        var url = toDownloadUrl(baseUri, filename);
        var targetFile = target.resolve(filename);
        downloadFile(
                () -> Files.newOutputStream(targetFile),
                url::openStream,
                checksum);
    }

    /**
     * Each try reopens both streams, so a retry rewrites the target from the start. The first try
     * whose digest string equals precomputedHash returns; after the last failed try, the error
     * from that try is thrown, as a ChecksumMismatchException or a WrappedIoException.
     */
    public static void downloadFile(OutputStreamSupplier outputStreamSupplier, InputStreamSupplier inputStreamSupplier, String precomputedHash) {
        var buffer = new byte[8192];

        RuntimeException exception = null;
        for (var i = 0; i < MAX_RETRY_COUNT; i++) {
            try (var inputStream = inputStreamSupplier.get()) {
                try (var outputStream = outputStreamSupplier.get()) {
                    var digest = ChecksumUtil.getDigest();
                    // The loop starts with read = 0, so the first pass writes nothing, and it
                    // stops once read returns -1 at the end of the stream.
                    for (int read = 0; read > -1; read = inputStream.read(buffer)) {
                        digest.update(buffer, 0, read);
                        outputStream.write(buffer, 0, read);
                    }

                    // Without an expected hash, the first complete copy is accepted.
                    if (precomputedHash == null) {
                        return;
                    }

                    var afterHash = ChecksumUtil.toChecksumString(digest);

                    if (afterHash.equals(precomputedHash)) {
                        return;
                    } else {
                        exception = new ChecksumMismatchException();
                    }
                }
            } catch (IOException e) {
                exception = new WrappedIoException(e);
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Backslashes are turned into URL separators, so a Windows-built name "sub\a.jar" resolves as
     * "sub/a.jar".
     */
    public static URL toDownloadUrl(URI baseUri, String filename) {
        try {
            if (filename.contains("\\")) {
                var urlName = filename.replaceAll("\\\\", "/");
                return baseUri.resolve(urlName).toURL();
            } else {
                return baseUri.resolve(filename).toURL();
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

}
