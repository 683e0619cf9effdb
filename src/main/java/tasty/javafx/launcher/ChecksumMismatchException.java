/*
 * Unchecked exception that carries no message, cause or extra data.
 */
package tasty.javafx.launcher;

public class ChecksumMismatchException extends RuntimeException {
}
