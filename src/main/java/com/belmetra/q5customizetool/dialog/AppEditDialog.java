/*
 * Opens a dialog with a text field holding the app's label and Save, Remove and Cancel buttons,
 * and reports the choice as an int. Save writes the new label straight into the AppItem given to
 * the constructor, so the caller sees the change through that same object.
 */
package com.belmetra.q5customizetool.dialog;

import com.belmetra.q5customizetool.model.AppItem;

import java.util.ResourceBundle;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;

/**
 * Edits a favourite: its label can be changed, or the favourite removed.
 */
public class AppEditDialog {
    private final ResourceBundle resourceBundle;
    private final AppItem appItem;

    public AppEditDialog(ResourceBundle resourceBundle, AppItem appItem) {
        this.resourceBundle = resourceBundle;
        this.appItem = appItem;
    }

    /**
     * 1: label modified, 2: remove chosen, 0: nothing changed.
     */
    public int show() {
        ButtonType save = new ButtonType(resourceBundle.getString("save"), ButtonBar.ButtonData.OK_DONE);
        ButtonType remove = new ButtonType(resourceBundle.getString("remove"), ButtonBar.ButtonData.OTHER);
        TextField textField = new TextField(appItem.getLabel());

        Dialog<Integer> dialog = new Dialog<>();
        dialog.setTitle(resourceBundle.getString("edit_app"));
        dialog.getDialogPane().setContent(textField);
        dialog.getDialogPane().getButtonTypes().addAll(save, remove, ButtonType.CANCEL);
        dialog.setResultConverter(buttonType -> {
            // Remove is checked first, so it wins even when the text was edited, and the typed
            // label is then discarded.
            if (buttonType == remove) {
                return 2;
            }
            // Saving an unchanged label returns 0, the same as Cancel or closing the window, so
            // callers only act when the label really changed.
            if (buttonType == save && !textField.getText().equals(appItem.getLabel())) {
                appItem.setLabel(textField.getText());
                return 1;
            }
            return 0;
        });
        return dialog.showAndWait().orElse(0);
    }
}
