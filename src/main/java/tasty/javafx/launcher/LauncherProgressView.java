/*
 * JavaFX layout for the launcher's progress window, stacking a bold title, a full-width progress
 * bar and a status line. Callers update the three parts through the setters while work runs.
 * JavaFX controls must be changed on the FX thread, so the setters are meant to be called there.
 */
package tasty.javafx.launcher;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Content of the undecorated launcher window: a title, a progress bar and a line of text.
 */
public final class LauncherProgressView extends VBox {

    /**
     * The text stays "Launcher" until setTitle replaces it.
     */
    private final Label title = new Label("Launcher");
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Label text = new Label();

    public LauncherProgressView() {
        // The 10 pixels are the vertical spacing between the three children.
        super(10);
        setPadding(new Insets(20));
        setPrefWidth(400);
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        // Without the unbounded max width the VBox would keep the bar at its preferred width
        // instead of stretching it across the 400-pixel content.
        progressBar.setMaxWidth(Double.MAX_VALUE);
        getChildren().addAll(title, progressBar, text);
    }

    public void setTitle(String value) {
        title.setText(value);
    }

    /**
     * A value of -1 shows an indeterminate bar.
     */
    public void setProgress(double value) {
        progressBar.setProgress(value);
    }

    public void setText(String value) {
        text.setText(value);
    }
}
