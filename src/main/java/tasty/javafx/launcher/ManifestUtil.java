/*
 * Builds, reads and writes the JSON app manifest that lists the app jar and the lib jars with
 * their checksums and sizes. At build time, main scans a root directory, takes the first *.jar as
 * the app jar and every *.jar directly under lib as a lib jar, computes their checksums, and
 * writes the manifest to a file whose name gets an OS prefix. At run time, load and parse read
 * that JSON back and turn every jar name into a download URL under baseUri/<appVersion>/, with lib
 * jars under its lib/ subdirectory. serialize and parse use the same field names, so a written
 * manifest can be parsed again.
 */
package tasty.javafx.launcher;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tasty.common.util.OperatingSystem;
import tasty.common.util.StringUtil;

public final class ManifestUtil {

    private static final Logger logger = LoggerFactory.getLogger(ManifestUtil.class);

    /**
     * Orders lib jars by filename only, so serialize writes the same jar set in the same order
     * every time.
     */
    public static final Comparator<JarEntry> JAR_ENTRY_COMPARATOR =
            Comparator.comparing(JarEntry::getFilename);

    private static final String APPLE_SILICON_ARCH = "aarch64";
    private static final String MAC_AARCH_64 = "mac-" + APPLE_SILICON_ARCH;
    private static final String OS_ARCH = "os.arch";

    private ManifestUtil() {
    }

    /**
     * Gives the OS token used in file-name prefixes: on mac with os.arch "aarch64" it returns
     * "mac-aarch64"; otherwise it returns the enum constant's name, e.g. plain "mac" on any other
     * mac.
     */
    public static String getOperatingSystemArch(OperatingSystem operatingSystem) {
        if (operatingSystem == OperatingSystem.mac) {
            var arch = System.getProperty(OS_ARCH);
            if (APPLE_SILICON_ARCH.equals(arch)) {
                return MAC_AARCH_64;
            }
        }
        return operatingSystem.name();
    }

    /**
     * Uses the OS of the running JVM, so the name asked for matches the prefix main wrote when it
     * was given the same token.
     */
    public static String preappendOperatingSystem(String baseName) {
        var operatingSystem = OperatingSystem.get();
        return preappendOperatingSystem(operatingSystem, baseName);
    }

    public static String preappendOperatingSystem(OperatingSystem operatingSystem, String baseName) {
        return preappendOperatingSystem(getOperatingSystemArch(operatingSystem), baseName);
    }

    /**
     * Joins with a dash, so ("mac-aarch64", "manifest.json") gives "mac-aarch64-manifest.json".
     */
    public static String preappendOperatingSystem(String operatingSystemRaw, String baseName) {
        return operatingSystemRaw + "-" + baseName;
    }

    /**
     * Expects the root directory, the output manifest path, the app version and the raw OS token,
     * in that order; any other count fails before anything is read.
     */
    public static void main(String... args) {
        if (args.length != 4) {
            throw new IllegalArgumentException(
                    "Require root path, manifest filename arguments, app version, and operating system");
        }

        var fileSystem = FileSystems.getDefault();
        var root = fileSystem.getPath(args[0]);
        var baseOutput = fileSystem.getPath(args[1]);
        var versionRaw = args[2];
        var operatingSystemRaw = args[3];

        // Only the file name gets the prefix and the directory stays, so "out/manifest.json" with
        // token "win" writes "out/win-manifest.json".
        var output = baseOutput
                .resolveSibling(preappendOperatingSystem(
                        operatingSystemRaw,
                        baseOutput.getFileName().toString()));

        logger.info("Root {}, Output to {}", root, output);

        var appVersion = Version.parse(versionRaw);

        // Version.parse reports an unusable string as null, so the run stops here rather than
        // write a manifest without a version.
        if (null == appVersion) {
            throw new IllegalArgumentException("Version invalid: " + versionRaw);
        }

        // The system property names the JRE bundled with the app; without it, the JRE running this
        // tool is recorded instead.
        var rawPackagedJavaVersion = System.getProperty("packagedJavaVersion");
        if (StringUtil.isPresent(rawPackagedJavaVersion)) {
            var packagedJavaVersion = JavaVersion.parse(rawPackagedJavaVersion);
            createManifest(root, output, packagedJavaVersion, appVersion);
        } else {
            var runtimeJavaVersion = getJavaVersion();
            logger.warn("packagedJavaVersion not specified, using runtimeJavaVersion {}", runtimeJavaVersion);
            createManifest(root, output, runtimeJavaVersion, appVersion);
        }

    }


    /**
     * @param url     to the manifest file. file:// URLs must have UTF-8 encoding
     * @param baseUri URI to resolve the jars relative to the manifest
     * @return null if the manifest can't be read, otherwise the parsed manifest
     */
    @Nullable
    public static AppManifest load(URL url, URI baseUri) throws IOException {
        logger.debug("load manifest url: {}, baseUri: {}", url, baseUri);

        // Caching is turned off for this connection and as the default for later ones, so repeated
        // fetches read the current file rather than a cached copy.
        var urlConnection = url.openConnection();
        urlConnection.setDefaultUseCaches(false);
        urlConnection.setUseCaches(false);

        // Only failures while opening or closing the stream are caught and turned into null, which
        // lets callers retry; a malformed JSON body surfaces as Gson's unchecked exception
        // instead, and a failing openConnection still throws IOException.
        try (var inputStream = urlConnection.getInputStream()) {
            return parse(new InputStreamReader(new BufferedInputStream(inputStream), StandardCharsets.UTF_8), baseUri);
        } catch (IOException ignored) {
            // Manifest missing or unreadable
            return null;
        }
    }


    @Nullable
    public static AppManifest load(Path path, URI baseUri) throws IOException {
        // Unlike the URL variant, a read error here propagates; Files.newBufferedReader decodes
        // the file as UTF-8.
        try (var bufferedReader = Files.newBufferedReader(path)) {
            return parse(bufferedReader, baseUri);
        }
    }


    @Nullable
    public static AppManifest parse(Reader reader, URI baseUri) {
        // Any top-level JSON value other than an object yields null instead of a manifest.
        var jsonElement = JsonParser.parseReader(reader);
        if (null != jsonElement && jsonElement.isJsonObject()) {
            var jsonObject = (JsonObject) jsonElement;
            return parse(jsonObject, baseUri);
        } else {
            return null;
        }
    }

    /**
     * appVersion, javaVersion, appJar and libJars are required, and each lib entry needs filename,
     * checksum and size; a missing one fails with a NullPointerException, because JsonObject.get
     * returns null. Only appJarChecksum is optional.
     */
    public static AppManifest parse(JsonObject source, URI baseUri) {
        var manifest = new AppManifest();

        manifest.setAppVersion(Version.parse(source.get("appVersion").getAsString()));
        manifest.setJavaVersion(JavaVersion.parse(source.get("javaVersion").getAsString()));
        manifest.setAppJar(source.get("appJar").getAsString());
        if (source.has("appJarChecksum")) {
            manifest.setAppJarChecksum(source.get("appJarChecksum").getAsString());
        }
        try {
            manifest.setAppJarUrl(baseUri.resolve(manifest.getAppVersion() + "/" + manifest.getAppJar()).toURL());
        } catch (MalformedURLException e) {
            // Programming Error
            throw new RuntimeException(e);
        }

        // Every lib filename resolves against this directory URI, so a filename containing
        // subfolders keeps them below lib/.
        var libUri = baseUri.resolve(manifest.getAppVersion() + "/lib/");

        var libJars = source.getAsJsonArray("libJars");
        List<JarEntry> entries = new ArrayList<>(libJars.size());
        for (var element : libJars) {
            var jarSource = element.getAsJsonObject();
            var filename = jarSource.get("filename").getAsString();
            try {
                var entry = new JarEntry(
                        libUri.resolve(filename).toURL(),
                        filename,
                        jarSource.get("checksum").getAsString(),
                        jarSource.get("size").getAsLong());
                entries.add(entry);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }

        }
        manifest.setLibJars(entries);
        return manifest;
    }

    /**
     * Writes the same field names parse reads; both version fields are written with getRaw.
     */
    public static JsonObject serialize(AppManifest manifest) {
        var target = new JsonObject();

        target.addProperty("appVersion", manifest.getAppVersion().getRaw());
        target.addProperty("appJar", manifest.getAppJar());
        target.addProperty("javaVersion", manifest.getJavaVersion().getRaw());
        // A null checksum is added as a JSON null, which the file writer below drops because
        // serializeNulls is off, so the field is absent and parse skips it.
        target.addProperty("appJarChecksum", manifest.getAppJarChecksum());

        var libJarsJson = new JsonArray();
        target.add("libJars", libJarsJson);

        var libJars = manifest.getLibJars();
        // Sort to ensure deterministic output
        libJars.sort(JAR_ENTRY_COMPARATOR);

        for (var entry : libJars) {
            var jarSource = new JsonObject();
            jarSource.addProperty("filename", entry.getFilename());
            jarSource.addProperty("checksum", entry.getChecksum());
            jarSource.addProperty("size", entry.getSize());
            libJarsJson.add(jarSource);
        }

        return target;
    }

    public static void serialize(AppManifest manifest, Path outputPath) {
        JsonObject json = serialize(manifest);
        try (var writer = Files.newBufferedWriter(outputPath)) {
            var jsonWriter = new JsonWriter(writer);
            // Uses a one-space indent; turning HTML-safe off leaves characters such as '<' and '='
            // unescaped in file names and checksums.
            jsonWriter.setIndent(" ");
            jsonWriter.setHtmlSafe(false);
            jsonWriter.setLenient(false);
            jsonWriter.setSerializeNulls(false);
            Streams.write(json, jsonWriter);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static JarEntry createJarEntry(Path rootPath, Path jarPath) {
        var path = rootPath.relativize(jarPath).toString();
        var file = jarPath.toFile();
        var checksum = ChecksumUtil.computeChecksum(jarPath);
        var size = file.length();
        try {
            return new JarEntry(jarPath.toUri().toURL(), path, checksum, size);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static AppManifest createManifest(Path root, JavaVersion packagedJavaVersion, Version appVersion) {
        try {

            // Both lookups throw IllegalStateException when the expected layout is missing, and
            // this method does not catch it.
            var appJarPath = findAppJar(root);
            var libJarsPath = findLibDir(root);

            var manifest = new AppManifest();

            manifest.setAppVersion(Objects.requireNonNull(appVersion));
            // The app jar name is stored relative to root, which matches the "<version>/<appJar>"
            // path that parse resolves.
            manifest.setAppJar(root.relativize(appJarPath).toString());
            manifest.setAppJarUrl(appJarPath.toUri().toURL());
            manifest.setAppJarChecksum(ChecksumUtil.computeChecksum(appJarPath));

            var runtimeJavaVersion = getJavaVersion();
            // A mismatch is only logged, and the packaged version is still recorded.
            if (!runtimeJavaVersion.equals(packagedJavaVersion)) {
                logger.warn("Expected packaged java version {} doesn't match runtime version {}", packagedJavaVersion, runtimeJavaVersion);
            }

            manifest.setJavaVersion(packagedJavaVersion);


            // Only *.jar files directly in lib are listed, with no walk into subdirectories; their
            // order follows the directory stream until serialize sorts them.
            try (var jars = Files.newDirectoryStream(libJarsPath, "*.jar")) {
                List<JarEntry> entries = new ArrayList<>();
                for (var jar : jars) {
                    var entry = createJarEntry(libJarsPath, jar);
                    entries.add(entry);
                }
                manifest.setLibJars(entries);
            }

            return manifest;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void createManifest(Path root, Path outputFile, JavaVersion packagedJavaVersion, Version appVersion) {
        AppManifest manifest = createManifest(root, packagedJavaVersion, appVersion);
        serialize(manifest, outputFile);
    }

    public static JavaVersion getJavaVersion() {
        return JavaVersion.getCurrent();
    }

    /**
     * Returns the first *.jar the directory stream yields; when root holds several jars, this code
     * does not define which one is picked.
     */
    public static Path findAppJar(Path root) {
        try (var list = Files.newDirectoryStream(root, "*.jar")) {
            var iterator = list.iterator();
            if (!iterator.hasNext()) {
                throw new IllegalStateException("Failed to find app jar in root: " + root);
            } else {
                return iterator.next();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The lib jars must sit in a directory named exactly "lib" directly under root.
     */
    public static Path findLibDir(Path root) {
        var libPath = root.resolve("lib");
        if (Files.isDirectory(libPath)) {
            return libPath;
        } else {
            throw new IllegalStateException("Failed to find lib jar dir");
        }
    }


}
