/*
 * Entry point that first adds OS and Java details to the logging MDC, then decides what to start.
 * When packaged-only mode is requested by arguments or system properties, it runs the configured
 * application class directly. Otherwise it loads a launcher class either from the newest
 * downloaded version in app home or from the packaged jars. That launcher receives a fresh config
 * instance created in its own loader and is started with that loader's Application.launch, so its
 * JavaFX classes match.
 */
package tasty.javafx.launcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class LauncherMain {

    private static final Logger logger = LoggerFactory.getLogger(LauncherMain.class);

    private LauncherMain() {
    }

    public static void launch(LauncherConfig config, String... rawArgs) {
        MDC.put("os", System.getProperty("os.name"));
        MDC.put("osVersion", System.getProperty("os.version"));
        MDC.put("arch", System.getProperty("os.arch"));
        MDC.put("javaVersion", System.getProperty("java.version"));
        MDC.put("javaName", System.getProperty("java.vm.name"));

        // The set is only used for the config checks; rawArgs keeps order and duplicates and is
        // what gets passed on to launch.
        Set<String> arguments = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(rawArgs)));

        config.onPreLaunch(arguments);

        logger.info("Java Version {}", System.getProperty("java.version"));

        if (config.isLaunchPackagedOnlyViaArgs(arguments)) {
            logger.info("Param passed to only use packaged app");
            launchPackagedApp(config, rawArgs);
        } else {
            doNormalLaunch(config, rawArgs);
        }
    }

    public static void doNormalLaunch(LauncherConfig config, String[] args) {
        if (config.isLaunchPackagedOnlyViaSystemProps()) {
            launchPackagedApp(config, args);
            return;
        }

        ClassLoader javaFxLoader = ClassLoaderUtil.createJavaFxLoader();
        Path appHome = config.getAppHome();
        AppManifest localDownloadedManifest = LocalManifestUtil.get(config).orElse(null);
        if (null == localDownloadedManifest) {
            logger.info("Failed to find downloaded, use packaged launcher");
            launchPackagedLauncher(config, args, javaFxLoader);
        } else if (localDownloadedManifest.getAppVersion().compareTo(config.getPackagedVersion()) < 0) {
            logger.info("Packaged version better than local downloaded, use packaged launcher");
            launchPackagedLauncher(config, args, javaFxLoader);
        } else {
            logger.info("Using downloaded launcher {}", localDownloadedManifest.getAppVersion());

            try {
                ClassLoader launcherLoader = ClassLoaderUtil.createLauncherLoaderFrom(appHome, localDownloadedManifest, javaFxLoader);
                launcherStartViaReflections(config, args, launcherLoader);
            } catch (MissingJarException ex) {
                logger.warn("Failed to load jars, reverting to packaged launcher", ex);
                launchPackagedLauncher(config, args, javaFxLoader);
            }
        }
    }

    /**
     * The caller's config object is not passed across loaders, only its class name. That class
     * must load in launcherLoader and have a no-argument constructor. Any failure is logged and
     * rethrown unchecked.
     */
    private static void launcherStartViaReflections(LauncherConfig config, final String[] args, ClassLoader launcherLoader) {
        try {
            Thread.currentThread().setContextClassLoader(launcherLoader);

            Class<?> launcherClass = launcherLoader.loadClass(config.getLauncherClassName());
            Field configField = launcherClass.getField("config");
            // Static field, so the target object is null.
            configField.set(null, launcherLoader.loadClass(config.getClass().getName()).getDeclaredConstructor().newInstance());

            // Application is loaded through launcherLoader so launch runs with that loader's
            // JavaFX classes, not the caller's.
            Class<?> applicationClass = launcherLoader.loadClass("javafx.application.Application");
            Method launch = applicationClass.getMethod("launch", Class.class, String[].class);
            launch.invoke(null, launcherClass, args);
        } catch (Throwable e) {
            logger.error("Failed to use latest launcher, failing back to package", e);
            if (e instanceof RuntimeException rte) {
                throw rte;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private static void launchPackagedLauncher(LauncherConfig config, String[] args, ClassLoader javaFxLoader) {
        ClassLoader launcherLoader = ClassLoaderUtil.createPackagedLauncherLoader(javaFxLoader);
        launcherStartViaReflections(config, args, launcherLoader);
    }

    /**
     * Skips the update check and launches the configured application class in the current loader;
     * config is also assigned to LauncherFxApp.config directly, since both share one loader here.
     */
    private static void launchPackagedApp(LauncherConfig config, String[] args) {
        Class<? extends Application> applicationClass = config.getApplicationClass();
        LauncherFxApp.config = config;
        Application.launch(applicationClass, args);
    }
}
