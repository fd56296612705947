/*
 * Shows the given apps in a modal dialog and returns the one selected when OK is pressed. A custom
 * list cell draws each app's icon at 40 by 40 beside its label.
 */
package com.belmetra.q5customizetool.dialog;

import com.belmetra.q5customizetool.model.AppItem;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;

/**
 * Lets the user pick one app from a list showing each app's icon and label.
 */
public class AppChoiceDialog {
    private final ResourceBundle resourceBundle;

    public AppChoiceDialog(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * Returns the chosen app, or null when the dialog is cancelled or closed.
     */
    public AppItem show(List<AppItem> appItemList) {
        ListView<AppItem> listView = new ListView<>();
        listView.getItems().addAll(appItemList);
        // A new cell is created for each visible row, and each cell keeps its own ImageView that
        // is reused for whatever item the cell shows.
        listView.setCellFactory(view -> new ListCell<AppItem>() {
            private final ImageView imageView = new ImageView();

            @Override
            protected void updateItem(AppItem item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the list scrolls, so an empty cell must drop the text and
                // icon it showed before.
                if (item != null && !empty) {
                    imageView.setFitWidth(40);
                    imageView.setFitHeight(40);
                    imageView.setImage(item.getIcon());
                    setText(item.getLabel());
                    setGraphic(imageView);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });

        Dialog<AppItem> dialog = new Dialog<>();
        dialog.setTitle(resourceBundle.getString("choose_app"));
        dialog.getDialogPane().setContent(listView);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK with nothing selected also yields null, so callers cannot tell it apart from Cancel.
        dialog.setResultConverter(buttonType ->
                buttonType == ButtonType.OK ? listView.getSelectionModel().getSelectedItem() : null);
        return dialog.showAndWait().orElse(null);
    }
}
