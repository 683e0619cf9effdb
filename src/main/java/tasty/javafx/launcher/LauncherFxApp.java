/*
 * Shows a small undecorated, always-on-top progress window, then uses the remote, local and
 * packaged manifests to decide whether to download an update, offer a full install, or run an
 * installed version, and finally starts the chosen application on the primary stage. The static
 * config must be assigned before JavaFX calls start, which LauncherMain does either reflectively
 * or directly. Control goes from start on the FX thread, through the remote fetch future, to a
 * decision step that javafxExecutor runs on the FX thread, and ends in whenComplete, which calls
 * launchPackagedVersion or launchVersion. Both of those end in launchApplication, which
 * initialises the app on its own thread and starts it on the FX thread.
 */
package tasty.javafx.launcher;

import com.sun.javafx.application.ParametersImpl;
import com.sun.javafx.application.PlatformImpl;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.FileSystemException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tasty.common.util.NullSafeUtil;
import tasty.javafx.control.ExceptionAlert;
import tasty.javafx.util.AlertUtil;
import tasty.javafx.util.DraggingUtil;

public final class LauncherFxApp extends Application {

    private static final Logger logger = LoggerFactory.getLogger(LauncherFxApp.class);

    /**
     * Public and static so LauncherMain can set it, either reflectively through the field named
     * "config" on a class loaded by another loader, or directly for a packaged launch; start uses
     * it without a null check.
     */
    public static LauncherConfig config;

    /**
     * Queues tasks on the FX application thread; given to thenComposeAsync so the update decision,
     * which changes the view and shows dialogs, runs on that thread.
     */
    private final Executor javafxExecutor = Platform::runLater;
    private Stage primaryStage;
    private Stage launcherStage;
    private LauncherProgressView launcherProgressView;

    @Override
    public void start(Stage primaryStage) throws Exception {
        // The context loader must have the JavaFX loader as its parent; the same parent is later
        // passed to launchVersion so the downloaded app shares these JavaFX classes.
        ClassLoader javaFxLoader = Thread.currentThread().getContextClassLoader().getParent();
        if (!ClassLoaderUtil.TASTY_JAVA_FX.equals(javaFxLoader.getName())) {
            throw new IllegalStateException("Parent class loader isn't JavaFx, instead: " + javaFxLoader.getName());
        }
        config.onApplyApplicationCss();

        this.primaryStage = primaryStage;

        launcherStage = new Stage(StageStyle.UNDECORATED);
        launcherStage.setAlwaysOnTop(true);
        launcherStage.setResizable(false);

        launcherProgressView = new LauncherProgressView();
        DraggingUtil.setupStageDragging(launcherStage, launcherProgressView);
        launcherStage.setScene(new Scene(launcherProgressView));

        launcherStage.show();
        // The primary stage stays hidden until launchApplication shows it just before the app's
        // start method runs.
        primaryStage.hide();

        setProgress(0.1, "Checking for new version");
        CompletableFuture<AppManifest> fetchRemoteManifest;
        if (config.doFetchLatestManifestFile(getParameters())) {
            fetchRemoteManifest = RemoteManifestUtil.fetch(config);
        } else {
            // A completed null stands for "not fetched"; the decision step logs it and passes a
            // null remote manifest to checkForUpdate.
            fetchRemoteManifest = CompletableFuture.completedFuture(null);
        }

        AppManifest localManifest = LocalManifestUtil.get(config).orElse(null);
        AppManifest packagedManifest = LocalManifestUtil.getPackagedManifest(config);

        // The future returned by exceptionally is discarded, so fetchRemoteManifest stays failed
        // and updateResult fails as well; whenComplete checks isCompletedExceptionally so that
        // failure is not handled twice. The instanceof checks test ex as given, without unwrapping
        // it.
        fetchRemoteManifest.exceptionally(ex -> {
            Platform.runLater(() -> {
                launcherStage.hide();

                ExceptionAlert alert = new ExceptionAlert(ex);
                if (ex instanceof SocketException || ex instanceof UnknownHostException) {
                    alert.setHeaderText("Where's the Internet?");
                    alert.setContentText("Please make sure you're connected to the Internet and you have told your firewall or operation system to allow this app access to it");
                }

                alert.showAndWait();
                // Ends the process once the alert is closed, so no launch follows a failed fetch.
                System.exit(-1);
            });
            return null;
        });

        // Runs on the FX thread; each branch returns a future holding the manifest to run, and a
        // completed null means quit.
        CompletableFuture<AppManifest> updateResult = fetchRemoteManifest.thenComposeAsync(remoteManifest -> {
            if (null == remoteManifest) {
                logger.info("Remote version not fetched, local: {}, packaged: {}",
                        NullSafeUtil.apply(localManifest, "none", AppManifest::getAppVersion),
                        packagedManifest.getAppVersion());
            } else {
                logger.info("Remote version: {}, local: {}, packaged: {}",
                        remoteManifest.getAppVersion(),
                        NullSafeUtil.apply(localManifest, "none", AppManifest::getAppVersion),
                        packagedManifest.getAppVersion());
            }

            UpdateVersionState state = RemoteManifestUtil.checkForUpdate(config.getAppHome(),
                    remoteManifest, localManifest, packagedManifest);

            logger.info("Updater Decision: Do {}", state);
            // Uses the local download when one exists, otherwise the packaged manifest; it is the
            // base for downloads and the fallback for FullInstall.
            AppManifest currentManifest = NullSafeUtil.orDefault(localManifest, packagedManifest);
            switch (state) {
                case Update: {
                    launcherProgressView.setTitle("Downloading version " + remoteManifest.getAppVersion());

                    Set<JarEntry> classPathEntries = ClassLoaderUtil.extractJarEntries(Thread.currentThread().getContextClassLoader(), remoteManifest);

                    // The progress callback may run off the FX thread; setProgress moves the
                    // update onto it.
                    return RemoteManifestUtil.downloadJars(config, currentManifest, remoteManifest, classPathEntries, (progress, action, filename) -> {
                        setProgress(progress, action + " " + filename);
                    }).thenCompose(unused -> {
                                // Runs on whichever thread completed the download, so the title
                                // change below goes through runLater. The latest file is written
                                // before older versions are removed, and the get call below
                                // re-reads that file. An IOException here surfaces as a
                                // RuntimeException that whenComplete unwraps.
                                LocalManifestUtil.setAsLatestVersion(config, remoteManifest);
                                setProgress(0.9, "Removing older versions");
                                VersionManagementUtil.removeOtherVersions(config.getAppHome(), remoteManifest, currentManifest);
                                setProgress(-1, "Upgrade Success");

                                Platform.runLater(() -> {
                                    launcherProgressView.setTitle("Launching version " + remoteManifest.getAppVersion());
                                });
                                // Falls back to currentManifest when the file just written cannot
                                // be read.
                                AppManifest latestDownloadedManifest = LocalManifestUtil.get(config).orElse(currentManifest);
                                return CompletableFuture.completedFuture(latestDownloadedManifest);
                            }
                    );
                }

                case FullInstall: {
                    launcherProgressView.setTitle("Full download required");

                    // The launcher stage is always on top, so it is hidden while the warning is
                    // shown and shown again only if the user continues.
                    launcherStage.hide();
                    Alert alert = AlertUtil.create(Alert.AlertType.WARNING,
                            "A full download is required to get the latest version, please visit " + config.getDownloadHtmlUrl()
                                    + " or continue with installed version: " + currentManifest.getAppVersion());
                    ButtonType downloadType = new ButtonType("Download Now", ButtonBar.ButtonData.NO);
                    alert.getButtonTypes().setAll(downloadType, new ButtonType("Continue", ButtonBar.ButtonData.YES));
                    Optional<ButtonType> buttonType = alert.showAndWait();
                    // Closing the dialog without choosing gives an empty Optional; null is not
                    // downloadType, so that case continues with the installed version.
                    if (buttonType.orElse(null) == downloadType) {
                        getHostServices().showDocument(config.getDownloadHtmlUrl());
                        // A null result makes whenComplete exit the platform rather than launch
                        // anything.
                        return CompletableFuture.completedFuture(null);
                    } else {
                        launcherStage.show();
                        return CompletableFuture.completedFuture(currentManifest);
                    }
                }

                case Local:
                    launcherProgressView.setTitle("Launching version " + currentManifest.getAppVersion());
                    setProgress(1.0, "Running latest version");
                    return CompletableFuture.completedFuture(currentManifest);

                case Packaged:
                    launcherProgressView.setTitle("Launching version " + packagedManifest.getAppVersion());
                    setProgress(1.0, "Running packaged version");
                    return CompletableFuture.completedFuture(packagedManifest);

                default:
                    throw new IllegalStateException("Unknown value: " + state);
            }
        }, javafxExecutor);

        // Runs on the thread that completes updateResult. For Local, Packaged and FullInstall that
        // is the FX thread; after a download it is the thread that finished the download.
        updateResult.whenComplete((manifest, throwable) -> {
            if (null == throwable) {
                if (null == manifest) {
                    Platform.runLater(Platform::exit);
                } else {
                    // A manifest whose version equals the packaged one runs from the current class
                    // loader instead of a loader built from app home; for example, local 1.2 with
                    // packaged 1.2 takes the packaged path.
                    if (manifest.getAppVersion().equals(packagedManifest.getAppVersion())) {
                        launchPackagedVersion(config);
                    } else {
                        launchVersion(config, manifest, javaFxLoader);
                    }
                }
            } else if (!fetchRemoteManifest.isCompletedExceptionally()) {
                // A failed fetch is reported by its own handler above, which ends the process.
                // Unwraps CompletionException, then one RuntimeException wrapper, such as the one
                // setAsLatestVersion adds around IOException.
                Throwable targetEx = throwable;
                if (targetEx instanceof CompletionException) {
                    targetEx = targetEx.getCause();
                }
                if (targetEx instanceof RuntimeException && targetEx.getCause() != null) {
                    targetEx = targetEx.getCause();
                }
                // Network, TLS and file system failures are expected, so only other failures are
                // logged as errors, but every failure is still shown in an alert.
                if (!(targetEx instanceof SocketException)
                        && !(targetEx instanceof UnknownHostException)
                        && !(targetEx instanceof SSLException)
                        && !(targetEx instanceof FileSystemException)) {
                    logger.error("Update launcher failed", throwable);
                }

                AlertUtil.exception(targetEx);
                // Every other failure path ends by falling back to the packaged version.
                launchPackagedVersion(config);
            }
        });
    }

    /**
     * Builds a class loader from the manifest's jars in app home, with the JavaFX loader as
     * parent. It makes that loader the FXMLLoader default and the context loader of both the
     * calling thread and the FX thread, and sets the tastyAppVersion system property on the FX
     * thread. Any failure shows an alert and exits the platform; a MissingJarException is only
     * logged as a warning.
     */
    private void launchVersion(LauncherConfig config, AppManifest manifest, ClassLoader javaFxLoader) {
        logger.info("Launch Local Version {}", manifest.getAppVersion());
        try {
            logger.debug("Create classloader");
            ClassLoader classLoader = ClassLoaderUtil.createApplicationLoaderFrom(config.getAppHome(), manifest, javaFxLoader);

            logger.debug("Setup threads");
            FXMLLoader.setDefaultClassLoader(classLoader);
            Thread.currentThread().setContextClassLoader(classLoader);

            Platform.runLater(() -> {
                System.setProperty("tastyAppVersion", manifest.getAppVersion().getRaw());
                Thread.currentThread().setContextClassLoader(classLoader);
            });

            logger.debug("Create application instance");
            Application app = ClassLoaderUtil.newApplicationClass(classLoader, config);
            launchApplication(app, classLoader);
        } catch (MissingJarException ex) {
            logger.warn("Missing jar", ex);
            AlertUtil.exception(ex);
            Platform.exit();
        } catch (Throwable e) {
            logger.error("Failed to launch version " + manifest.getAppVersion(), e);
            AlertUtil.exception(e);
            Platform.exit();
        }
    }

    /**
     * Creates the application class from the current context loader, which already holds the
     * packaged classes.
     */
    private void launchPackagedVersion(LauncherConfig config) {
        logger.info("Launch Packaged Version {}", config.getPackagedVersion());

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Application app = ClassLoaderUtil.newApplicationClass(contextClassLoader, config);
        launchApplication(app, contextClassLoader);
    }

    /**
     * Follows the Application lifecycle by hand. It registers the launcher's own parameters so the
     * app's getParameters returns them, runs init on a new thread whose context loader is
     * classLoader, then uses runAndWait to call start on the FX thread with the primary stage. A
     * failed init hides the launcher and exits the platform without calling start.
     */
    private void launchApplication(Application app, ClassLoader classLoader) {
        Thread launchAppThread = new Thread(() -> {
            logger.debug("Launching Application");
            ParametersImpl.registerParameters(app, getParameters());

            try {
                app.init();
            } catch (Throwable e) {
                logger.error("Failed to init app", e);
                Platform.runLater(() -> {
                    launcherStage.hide();
                    AlertUtil.exception(e);
                    Platform.exit();
                });
                return;
            }

            try {
                PlatformImpl.runAndWait(() -> {
                    // The primary stage is shown before the launcher stage is closed. If no window
                    // were showing, JavaFX's implicit exit, which is on by default, could shut the
                    // platform down.
                    primaryStage.show();
                    launcherStage.close();

                    try {
                        app.start(primaryStage);
                    } catch (Throwable e) {
                        // Missing-class errors are shown to the user but not logged as errors.
                        if (!(e instanceof NoClassDefFoundError) && !(e instanceof ClassNotFoundException)) {
                            logger.error("Failed to start app", e);
                        }
                        AlertUtil.exception(e);
                        Platform.exit();
                    }
                });
            } catch (IllegalStateException e) {
                // An IllegalStateException from runAndWait ends the whole process.
                logger.warn("Failed to launch app, quitting", e);
                System.exit(-1);
            }
        }, "launch-application");
        launchAppThread.setContextClassLoader(classLoader);
        launchAppThread.start();
    }

    /**
     * May be called from any thread; off the FX thread it re-posts itself with runLater, so the
     * view is only changed on the FX thread.
     */
    public void setProgress(double value, String text) {
        if (Platform.isFxApplicationThread()) {
            logger.info("Progress {}: {}", value, text);
            launcherProgressView.setProgress(value);
            launcherProgressView.setText(text);
        } else {
            Platform.runLater(() -> setProgress(value, text));
        }
    }
}
