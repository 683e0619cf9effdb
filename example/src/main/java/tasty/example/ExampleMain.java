/*
 * Program entry point that hands an ExampleConfig and the command-line arguments to the launcher.
 */
package tasty.example;

import tasty.javafx.launcher.LauncherMain;

public final class ExampleMain {

    public static void main(String[] args) {
        LauncherMain.launch(new ExampleConfig(), args);
    }
}
