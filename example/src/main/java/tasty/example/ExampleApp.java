/*
 * A JavaFX Application that opens a single 320 by 120 window holding one label, and the label text
 * names the running version.
 */
package tasty.example;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Shows which version runs: the one the launcher started from the app home, else the packaged one.
 */
public class ExampleApp extends Application {

    @Override
    public void start(Stage stage) {
        // A new ExampleConfig is built here only to read its packaged version. That version is
        // used only when the tastyAppVersion property is unset.
        String version = System.getProperty("tastyAppVersion", new ExampleConfig().getPackagedVersion().getRaw());
        stage.setTitle("Example");
        stage.setScene(new Scene(new StackPane(new Label("Example app, version " + version)), 320, 120));
        stage.show();
    }
}
