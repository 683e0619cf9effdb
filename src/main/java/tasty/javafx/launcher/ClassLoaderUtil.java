/*
 * Builds the URLClassLoader chain used to start JavaFX code and then instantiates the application
 * class through one of those loaders. One loader holds the javafx- jars found on the JVM class
 * path, and child loaders hold the remaining packaged jars or a downloaded version's app and lib
 * jars. JavaFX jars are recognised only by a javafx- file-name prefix. Version loaders take their
 * jar list from an AppManifest, whose raw version names the directory under the app data path.
 * Helpers also recompute checksums of loader jars to match them against manifest entries and check
 * that every needed jar exists.
 */
package tasty.javafx.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ClassLoaderUtil {

    $;

    private static final Logger logger = LoggerFactory.getLogger(ClassLoaderUtil.class);

    public static final String TASTY_JAVA_FX = "TastyJavaFx";

    /**
     * Returns the text after the last platform separator, or the whole entry when there is none;
     * with '/' as the separator, lib/javafx-base.jar gives javafx-base.jar.
     */
    private static String extractFileName(String entry) {
        int beginIndex = entry.lastIndexOf(File.separator);
        return beginIndex > -1 ? entry.substring(beginIndex + 1) : entry;
    }

    /**
     * Entries of the class path the JVM was started with, split on the platform path separator.
     */
    private static String[] getPackagedClasspath() {
        return System.getProperty("java.class.path")
                .split(File.pathSeparator);
    }

    /**
     * The parent is the platform loader, so these JavaFX jars see JDK modules but not the
     * application class path. The packaged and version loaders delegate to this loader for JavaFX
     * classes.
     */
    public static ClassLoader createJavaFxLoader() {
        String[] classpath = getPackagedClasspath();
        URL[] urls = Arrays.stream(classpath)
                .filter(ClassLoaderUtil::isJavaFxJar)
                .map(ClassLoaderUtil::filePathToUrl)
                .toArray(URL[]::new);
        return new URLClassLoader(TASTY_JAVA_FX, urls, ClassLoader.getPlatformClassLoader());
    }

    /**
     * Takes every class-path entry the JavaFX loader skipped and uses that loader as parent, so
     * the two loaders split the packaged class path with no jar in both.
     */
    public static ClassLoader createPackagedLauncherLoader(ClassLoader javaFxLoader) {
        String[] classpath = getPackagedClasspath();
        URL[] urls = Arrays.stream(classpath)
                .filter(Predicate.not(ClassLoaderUtil::isJavaFxJar))
                .map(ClassLoaderUtil::filePathToUrl)
                .toArray(URL[]::new);
        return new URLClassLoader("TastyPackagedLauncher", urls, javaFxLoader);
    }

    public static URL filePathToUrl(String path) {
        try {
            return Path.of(path).toUri().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static ClassLoader createLauncherLoaderFrom(Path appData, AppManifest manifest, ClassLoader javaFxLoader) {
        return createClassLoaderFrom("Launcher", appData, manifest, javaFxLoader);
    }

    public static ClassLoader createApplicationLoaderFrom(Path appData, AppManifest manifest, ClassLoader javaFxLoader) {
        return createClassLoaderFrom("TastyApp", appData, manifest, javaFxLoader);
    }

    /**
     * The version's app jar comes first, then the manifest lib jars in manifest order. A missing
     * app jar throws MissingJarException at once. Every lib jar is checked before it is thrown, so
     * one missing jar is enough to fail.
     */
    public static ClassLoader createClassLoaderFrom(String loaderName, Path appData, AppManifest manifest, ClassLoader javaFxLoader) {
        logger.info("createClassLoaderFrom {} {} - {}", loaderName, manifest.getAppVersion().getRaw(), appData);
        List<URL> jars = new ArrayList<>(manifest.getLibJars().size() + 1);
        jars.add(toVersionAppJarUrl(appData, manifest));
        AtomicInteger missingCount = new AtomicInteger();
        // JavaFX lib jars are dropped because the parent javaFxLoader supplies those classes.
        // Every remaining entry's URL is added even when its jar is counted as missing.
        manifest.getLibJars().stream()
                .filter(entry -> !isJavaFxJar(entry.getFilename()))
                .map(jarEntry -> {
                    // Missing jars are only counted here, not downloaded
                    if (!PathUtil.doesJarExists(jarEntry)) {
                        missingCount.incrementAndGet();
                    }
                    return jarEntry.getUrl();
                }).forEach(jars::add);
        if (missingCount.intValue() > 0) {
            throw new MissingJarException();
        }
        URL[] urls = jars.toArray(new URL[jars.size()]);
        // The loader name joins the prefix and the raw version, e.g. TastyApp-1.2.3.
        return new URLClassLoader(loaderName + "-" + manifest.getAppVersion().getRaw(), urls, javaFxLoader);
    }

    private static URL toVersionAppJarUrl(Path appData, AppManifest manifest) {
        try {
            Path appJar = toVersionAppJarPath(appData, manifest);
            if (!PathUtil.doesJarExists(appJar)) {
                throw new MissingJarException();
            }
            return appJar.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For app data D, raw version 1.2.3 and app jar app.jar, the path is D/1.2.3/app.jar; no
     * existence check is made here.
     */
    public static Path toVersionAppJarPath(Path appData, AppManifest manifest) {
        Path versionDirectory = appData.resolve(manifest.getAppVersion().getRaw());
        return versionDirectory.resolve(manifest.getAppJar());
    }

    /**
     * The cast is unchecked, so a class not assignable to Application fails only when the new
     * instance is returned. That case, a missing class and a missing no-argument constructor all
     * surface as RuntimeException.
     */
    public static Application newApplicationClass(ClassLoader classLoader, LauncherConfig config) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Application> appClass = (Class<? extends Application>) classLoader
                    .loadClass(config.getApplicationClassName());
            return appClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the manifest lib jars that the loader actually holds with matching content,
     * recomputing each jar's SHA-256 checksum and size from disk. A loader that is not a
     * URLClassLoader yields an empty set.
     */
    public static Set<JarEntry> extractJarEntries(ClassLoader classLoader, AppManifest manifest) {
        if (!(classLoader instanceof URLClassLoader urlClassLoader)) {
            return Collections.emptySet();
        }
        // Extract filename and index (so that we do not need to iterate through these two lists)
        URL[] urls = urlClassLoader.getURLs();
        // Collectors.toMap throws IllegalStateException if two loader URLs end in the same file
        // name.
        Map<String, URL> fileIndex = Arrays.stream(urls)
                .filter(url -> url.getPath().endsWith(".jar"))
                .collect(Collectors.toMap(url -> {
                    try {
                        return Paths.get(url.toURI()).getFileName().toString();
                    } catch (URISyntaxException e) {
                        logger.warn("Failed to extract filename of " + url, e);
                        return extractFileName(url.toString());
                    }
                }, Function.identity()));
        // Iterate through manifest jars because we only care about those that are part of the manifest
        Set<JarEntry> classPathEntries = manifest.getLibJars().stream().flatMap(manifestEntry -> {
            URL currentClassPathUrl = fileIndex.get(manifestEntry.getFilename());
            if (null == currentClassPathUrl) {
                // Required jar not found in ClassPath
                return Stream.empty();
            }
            try {
                File classPathFile = new File(currentClassPathUrl.toURI());
                String classPathChecksum = ChecksumUtil.computeChecksum(classPathFile.toPath());
                JarEntry classPathEntry = new JarEntry(currentClassPathUrl,
                        manifestEntry.getFilename(),
                        classPathChecksum,
                        classPathFile.length());
                // An entry rebuilt from the on-disk checksum and length is matched against the
                // manifest entry through JarEntry.equals.
                if (!classPathEntry.equals(manifestEntry)) {
                    // Checksum mismatch
                    return Stream.empty();
                }
                return Stream.of(classPathEntry);
            } catch (URISyntaxException e) {
                return Stream.empty();
            }
        }).collect(Collectors.toSet());
        return classPathEntries;
    }

    /**
     * Stops at the first missing jar. Unlike createClassLoaderFrom, it also checks javafx- lib
     * jars, which it resolves through PathUtil.toPath.
     */
    public static boolean isValid(Path appData, AppManifest manifest) {
        if (!PathUtil.doesJarExists(toVersionAppJarPath(appData, manifest))) {
            return false;
        }
        for (JarEntry jarEntry : manifest.getLibJars()) {
            if (!PathUtil.doesJarExists(PathUtil.toPath(jarEntry))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-sensitive prefix test on the file-name part only.
     */
    private static boolean isJavaFxJar(String entry) {
        return extractFileName(entry).startsWith("javafx-");
    }
}
