/*
 * Computes SHA-256 digests of a file or a byte array and renders them as URL-safe Base64 text.
 * Both entry points wrap their input in a stream and share one buffered read loop. Every checked
 * I/O or algorithm failure is rethrown unchecked as RuntimeException.
 */
package tasty.javafx.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public enum ChecksumUtil {

    /**
     * Sole constant; every member is static and is used through the type.
     */
    $;

    public static final String SHA_256 = "SHA-256";

    public static String computeChecksum(Path path) {
        try (InputStream fileIn = Files.newInputStream(path)) {
            return updateDigest(fileIn);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String computeChecksum(byte[] input) {
        try (InputStream anyInputStream = new ByteArrayInputStream(input)) {
            return updateDigest(anyInputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String updateDigest(InputStream inputStreamIn) {
        byte[] buffer = new byte[8192];
        try {
            MessageDigest digest = getDigest();
            // The first pass adds zero bytes before any read. Each later read of up to 8192 bytes
            // is added until read returns -1, so an empty input yields the digest of no data.
            for (int read = 0; read > -1; read = inputStreamIn.read(buffer)) {
                digest.update(buffer, 0, read);
            }
            return toChecksumString(digest);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static MessageDigest getDigest() {
        try {
            return MessageDigest.getInstance(SHA_256);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toChecksumString(MessageDigest digest) {
        byte[] hash = digest.digest();
        // The URL encoder keeps '=' padding, so a 32-byte SHA-256 hash becomes 44 characters
        // ending in one '='.
        return new String(Base64.getUrlEncoder().encode(hash), StandardCharsets.UTF_8);
    }
}
