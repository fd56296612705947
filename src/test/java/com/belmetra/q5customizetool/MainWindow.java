/*
 * Drives a real instance of the main window for tests. It starts the JavaFX runtime once, loads
 * main-view.fxml with the strings bundle into a new Stage, and exposes the controller. Anything
 * touching controls goes through fx, which runs inline on the FX thread and otherwise queues the
 * work and waits up to 30 seconds. Private controller fields and methods are reached by
 * reflection. JavaFX dialogs are answered by queuing the answering code before the click that
 * opens them. Native choosers are found and typed into with the external xdotool command.
 */
package com.belmetra.q5customizetool;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: the main window loaded as MainApplication loads it, driven on the FX thread. The
 * native file chooser is answered with xdotool, the JavaFX dialogs from the FX event queue.
 */
class MainWindow {
    /**
     * The same bundle is handed to the FXMLLoader, so tests compare dialog and caption texts with
     * what the view shows.
     */
    static final ResourceBundle STRINGS = ResourceBundle.getBundle("strings");

    static {
        // Platform.startup may run only once per JVM, hence the static block. Turning off implicit
        // exit keeps the runtime alive when the previous stage is closed between windows.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    /**
     * Only the newest window stays open, so dialog and xdotool searches meet a single main window.
     */
    private static Stage lastStage;
    final MainController controller;

    /** Loads a new main window and closes the one before it. */
    MainWindow() {
        // Stages must be created on the FX thread; the previous stage is closed first.
        controller = fx(() -> {
            if (lastStage != null) {
                lastStage.close();
            }
            FXMLLoader loader = new FXMLLoader(MainApplication.class.getResource("main-view.fxml"), STRINGS);
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            MainController mainController = loader.getController();
            mainController.setStage(stage);
            stage.show();
            lastStage = stage;
            return mainController;
        });
    }

    /**
     * On the FX thread the callable runs inline, because queuing and then waiting there would
     * block that thread on itself. Otherwise it is queued and awaited. Failures and timeouts come
     * back wrapped in RuntimeException.
     */
    static <T> T fx(Callable<T> callable) {
        if (Platform.isFxApplicationThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets void lambdas use the same run-and-wait path.
     */
    static void fx(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        try {
            Field field = MainController.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(controller);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a controller method on the FX thread. */
    void call(String name, Object... args) {
        // Takes the first declared method with that name and argument count, ignoring parameter
        // types. An exception thrown by the method reaches the caller wrapped in RuntimeException.
        fx(() -> {
            for (Method method : MainController.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(controller, args);
                }
            }
            throw new NoSuchMethodException(name);
        });
    }

    /**
     * A synthetic primary-button single click marked still-since-press. It is fired straight at
     * the node, without hit testing through the scene.
     */
    static void click(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    /** Clicks the node and acts on the JavaFX dialog that the click opens. */
    static void answer(Node node, Consumer<DialogPane> action) {
        answer(() -> click(node), action);
    }

    /**
     * The action is queued before the opener runs, both inside one FX task. If the opener shows a
     * dialog with showAndWait, its nested event loop runs the queued action while the dialog is
     * up. If nothing is showing by then, the action receives null.
     */
    static void answer(Runnable opener, Consumer<DialogPane> action) {
        fx(() -> {
            Platform.runLater(() -> action.accept(showingDialog()));
            opener.run();
        });
    }

    /**
     * Returns the first showing window whose scene root is a DialogPane, or null. With several
     * dialogs open, the order of Window.getWindows decides which one is returned.
     */
    static DialogPane showingDialog() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) window.getScene().getRoot();
            }
        }
        return null;
    }

    /**
     * Fires every button whose text matches; with no match, nothing happens.
     */
    static void press(DialogPane pane, String buttonText) {
        for (ButtonType type : pane.getButtonTypes()) {
            if (type.getText().equals(buttonText)) {
                ((Button) pane.lookupButton(type)).fire();
            }
        }
    }

    /** Waits for a JavaFX alert, presses OK and returns its header. */
    static String closeAlert() throws InterruptedException {
        // Polls 200 times at 100 ms, about 20 seconds, and fires OK on the first dialog found, so
        // the dialog must offer an OK button.
        for (int i = 0; i < 200; i++) {
            String header = fx(() -> {
                DialogPane pane = showingDialog();
                if (pane == null) {
                    return null;
                }
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
                return pane.getHeaderText();
            });
            if (header != null) {
                return header;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert shown");
    }

    /** Runs a handler that opens the native file chooser and types the path into it. */
    static CompletableFuture<Void> withChooser(Runnable handler, File file) throws Exception {
        // Visible window ids are recorded before the handler runs, so the chooser can be told
        // apart as a new window.
        Set<String> before = visibleWindows();
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The handler is queued rather than run here, leaving this thread free to type into the
        // chooser while the handler waits on it.
        Platform.runLater(() -> {
            try {
                handler.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        String chooser = null;
        // Polls up to 100 times at 100 ms. A window counts if it is new and wider than 100; the
        // regex takes the width from a line such as "Geometry: 800x600", giving 800.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            for (String id : visibleWindows()) {
                String geometry = xdotool("getwindowgeometry", id);
                int width = Integer.parseInt(geometry.replaceAll("(?s).*Geometry: (\\d+)x.*", "$1").trim());
                if (!before.contains(id) && width > 100) {
                    chooser = id;
                }
            }
        }
        // After a pause, ctrl+l and ctrl+a are sent to the chooser so that the typed absolute path
        // replaces any text there; Return then confirms it.
        Thread.sleep(1000);
        xdotool("windowfocus", "--sync", chooser);
        xdotool("key", "ctrl+l");
        Thread.sleep(300);
        xdotool("key", "ctrl+a");
        xdotool("type", "--delay", "20", file.getAbsolutePath());
        Thread.sleep(300);
        xdotool("key", "Return");
        // The future completes when the handler returns, or exceptionally with what it threw.
        return done;
    }

    private static Set<String> visibleWindows() throws Exception {
        return new HashSet<>(List.of(xdotool("search", "--onlyvisible", "--name", ".*").split("\\s+")));
    }

    /**
     * Runs xdotool with the given arguments and returns its output, with stderr merged in. The
     * exit code is not examined.
     */
    private static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe; it
        // is decoded with the platform charset.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
