/*
 * Unchecked wrapper that downloadFile throws when its last try failed with an IOException.
 */
package tasty.javafx.launcher;

import java.io.IOException;

public class WrappedIoException extends RuntimeException {
    public WrappedIoException(IOException cause) {
        super(cause);
    }
}
