/*
 * Shows a small application-modal window with a spinner and a message. show() blocks in a nested
 * event loop until hide() is called.
 */
package com.belmetra.q5customizetool.dialog;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A modal "please wait" window. show() blocks until hide() is called.
 */
public class WaitingDialog {
    private final Stage stage = new Stage();

    public WaitingDialog(String title, String message) {
        HBox box = new HBox(12, new ProgressIndicator(), new Label(message));
        box.setPadding(new Insets(20));
        stage.setTitle(title);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setScene(new Scene(box));
    }

    public void show() {
        // The caller of show() does not continue until the window closes, so hide() must come from
        // code that was scheduled before this call.
        stage.showAndWait();
    }

    public void hide() {
        stage.hide();
    }
}
