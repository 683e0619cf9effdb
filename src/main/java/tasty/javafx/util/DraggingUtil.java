/*
 * Lets a node act as a drag handle for its stage by moving the window as the mouse drags.
 */
package tasty.javafx.util;

import javafx.scene.Node;
import javafx.stage.Stage;

public enum DraggingUtil {
    $;

    /**
     * Dragging the node with the mouse moves the stage, which may have no title bar to drag.
     */
    public static void setupStageDragging(Stage stage, Node node) {
        // The array is shared by both handlers. For example, a stage at x 100 pressed at screen x
        // 130 stores -30, and a drag to x 200 then places the stage at 170.
        double[] offset = new double[2];
        // Setting these handlers replaces any mouse pressed or dragged handler already on the
        // node.
        node.setOnMousePressed(event -> {
            offset[0] = stage.getX() - event.getScreenX();
            offset[1] = stage.getY() - event.getScreenY();
        });
        node.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() + offset[0]);
            stage.setY(event.getScreenY() + offset[1]);
        });
    }
}
