/*
 * Unchecked error raised when a lib jar's URL can't be turned into a local file path.
 */
package tasty.javafx.launcher;

public class MissingJarException extends RuntimeException {
    public MissingJarException() {
    }

    public MissingJarException(String message) {
        super(message);
    }

    public MissingJarException(Throwable cause) {
        super(cause);
    }
}
