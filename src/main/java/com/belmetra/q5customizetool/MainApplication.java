/*
 * Builds the main window by loading main-view.fxml with the strings bundle, giving the stage to
 * the controller, and setting the title from the same bundle.
 */
package com.belmetra.q5customizetool;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class MainApplication extends Application {
    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader loader = new FXMLLoader(MainApplication.class.getResource("main-view.fxml"),
                ResourceBundle.getBundle("strings"));
        stage.setScene(new Scene(loader.load()));
        // The controller exists only after load(), so the stage can be handed to it only at this
        // point.
        loader.<MainController>getController().setStage(stage);
        stage.setTitle(loader.getResources().getString("app_title"));
        stage.show();
    }

    public static void main(String[] args) {
        launch();
    }
}
