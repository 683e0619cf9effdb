/*
 * Factory helpers for alerts. exception can be called from any thread and always ends with an
 * ExceptionAlert being shown on the JavaFX thread.
 */
package tasty.javafx.util;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import tasty.javafx.control.ExceptionAlert;

public enum AlertUtil {
    $;

    public static Alert create(Alert.AlertType type, String contentText) {
        return new Alert(type, contentText);
    }

    /**
     * On the FX thread the alert is shown and waited for; from any other thread it is posted to the
     * FX thread.
     */
    public static void exception(Throwable throwable) {
        if (Platform.isFxApplicationThread()) {
            new ExceptionAlert(throwable).showAndWait();
        } else {
            // runLater returns at once, so a caller off the FX thread does not wait for the dialog
            // to close. showAndWait is only allowed on the FX thread, which is why it is not
            // called directly here.
            Platform.runLater(() -> new ExceptionAlert(throwable).showAndWait());
        }
    }
}
