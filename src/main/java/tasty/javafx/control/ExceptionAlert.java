/*
 * Builds an error dialog from any Throwable, with the exception's simple class name as the header.
 * The dialog is only constructed here and is shown by the caller.
 */
package tasty.javafx.control;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * An error alert for a Throwable: its message as content, its stack trace as expandable content.
 */
public class ExceptionAlert extends Alert {

    public ExceptionAlert(Throwable throwable) {
        super(AlertType.ERROR);
        setTitle("Error");
        setHeaderText(throwable.getClass().getSimpleName());
        // A null message becomes an empty string, so the content text is never null.
        setContentText(Objects.toString(throwable.getMessage(), ""));

        StringWriter stackTrace = new StringWriter();
        // The full stack trace, including causes, is captured into a string so the read-only text
        // area can show it when expanded.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        TextArea textArea = new TextArea(stackTrace.toString());
        textArea.setEditable(false);
        getDialogPane().setExpandableContent(textArea);
    }
}
