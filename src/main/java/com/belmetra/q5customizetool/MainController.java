/*
 * Builds a device customization package from a JavaFX form and restores one from a saved file. The
 * working copy lives under cache/customized: the logo, boot animation and preinstalled apks are
 * copied there as soon as they are chosen. Other settings stay in the controls and the Hotkey
 * model until save writes them there as files. Save zips that directory and encrypts it into a
 * .dat file. Open decrypts and unzips a .dat back into the same directory and rebuilds every
 * control from its files. The favourite, hotkey and launcher pickers all draw on one app list:
 * preinstalled apks first, then built-in apps.
 */
package com.belmetra.q5customizetool;

import com.belmetra.q5customizetool.dialog.AppChoiceDialog;
import com.belmetra.q5customizetool.dialog.AppEditDialog;
import com.belmetra.q5customizetool.dialog.WaitingDialog;
import com.belmetra.q5customizetool.model.AppItem;
import com.belmetra.q5customizetool.model.BuiltInApp;
import com.belmetra.q5customizetool.model.Hotkey;
import com.belmetra.q5customizetool.model.LemonAccount;
import com.belmetra.q5customizetool.model.TvCustomizer;
import com.belmetra.q5customizetool.utils.BootAnimation;
import com.belmetra.q5customizetool.utils.BootLogo;
import com.belmetra.q5customizetool.utils.Crypto;
import com.belmetra.q5customizetool.utils.FileUtils;
import com.belmetra.q5customizetool.utils.SupportedLanguages;
import com.belmetra.q5customizetool.utils.SupportedTimeZones;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONObject;

public class MainController implements Initializable {
    /**
     * The favourites grid has at most 2 × 5 = 10 cells. The column count also sets how the hotkey
     * grid wraps.
     */
    private static final int FAV_ROW_NUM = 2;
    private static final int FAV_COLUMN_NUM = 5;
    /**
     * The index of the chosen entry is stored as userNameType or passwordType. Only index 3,
     * "Customize", makes the matching text field editable and causes its text to be saved.
     */
    private static final String[] LEMON_MAC_COMBO = {
            "MAC", "First 6 words of MAC", "Last 6 words of MAC", "Customize"
    };
    /**
     * Every path resolves against the working directory. customizedDir is the directory that gets
     * zipped on save, and preinstallDir inside it holds the copied apks.
     */
    private final File configDir = new File("config");
    private final File cacheDir = new File("cache");
    private final File customizedDir = new File(cacheDir, "customized");
    private final File preinstallDir = new File(customizedDir, "preinstall-private");
    /**
     * Points at boot.mp4 or bootanimation.zip in customizedDir, or is null when no animation is
     * set. onPlayAnimation decides between video and frames from its extension.
     */
    private File cacheAnimationFile;
    /**
     * Frame player for zip animations. It is kept so it can be stopped before a new animation
     * replaces it or the animation is deleted.
     */
    private BootAnimation bootAnimation;
    /**
     * Maps each list entry to its copied apk. Keys are compared with AppItem.equals, so adding an
     * equal app again is skipped, and deleting an entry finds the copy to remove.
     */
    private Map<AppItem, File> cacheApkFileMap = new HashMap<>();
    private Stage stage;
    private ResourceBundle resourceBundle;

    /**
     * Last directory used by any file chooser. Every chooser shares it and updates it.
     */
    private File initialDir;

    /**
     * Both lists line up with their combo boxes by index: combo item i is list element i.
     * saveBasicConfig and loadBasicConfig convert between selection indexes and values through
     * this.
     */
    private List<SupportedTimeZones.NamedTimeZone> timeZoneList;
    private List<SupportedLanguages.Language> languageList = new ArrayList<>();

    /**
     * Total bytes of the cached apks. onAddAppClick, onDelAppClick and loadPreinstallApp keep it
     * in step and check it against the 100 MB cap.
     */
    private long totalApkSize;

    /**
     * Favourite cells in grid order. While fewer than 10 favourites exist, the last cell is the
     * empty add slot.
     */
    private List<FavItemView> favItemViewList = new ArrayList<>();
    /**
     * Favourites in the order they are saved to tvcustomizer.xml.
     */
    private List<AppItem> favAppItemList = new ArrayList<>();
    /**
     * Maps each favourite to its cell, so refreshFavItemView can lay the cells out again without
     * rebuilding them.
     */
    private Map<AppItem, FavItemView> favAppItemMap = new HashMap<>();

    /**
     * Holds one app binding per hotkey event. HotkeyItemView writes to it directly, so saving only
     * serialises it.
     */
    private Hotkey hotkey;
    /**
     * The view at index i shows hotkey event i.
     */
    private List<HotkeyItemView> hotkeyItemViewList = new ArrayList<>();

    /**
     * Null when no launcher app is chosen. saveOtherConfig writes prelaunch_app.json only when it
     * is set.
     */
    private AppItem launcherApp;

    /**
     * Flipped by onPlayAnimation on each click.
     */
    private boolean isAnimPlaying;
    /**
     * Captured once from the FXML fit size in initialize. adjustAnimationSize later overwrites the
     * fit size, so these keep the original bounds.
     */
    private double animPlaneWidth, animPlaneHeight;

    private BuiltInApp builtInApp;

    @FXML
    private TextField devNameTextField;
    @FXML
    private ComboBox<String> timezoneComboBox;
    @FXML
    private ComboBox<String> languageComboBox;
    @FXML
    private CheckBox resetCheckBox;
    @FXML
    private TextField logoTextField;
    @FXML
    private ImageView logoImageView;
    @FXML
    private TextField animTextField;
    @FXML
    private StackPane animStackPane;
    @FXML
    private ImageView animImageView;
    @FXML
    private MediaView animMediaView;
    @FXML
    private ImageView animPlayImageView;
    @FXML
    private ListView<AppItem> preinstallListView;
    @FXML
    private GridPane favGridPane;
    @FXML
    private GridPane hotkeyGridPane;
    /**
     * Selection index 1 shows the stalk pane, 2 the xtream pane and 3 the playlist pane. Any other
     * index hides all three.
     */
    @FXML
    private ComboBox<String> protocolComboBox;
    @FXML
    private GridPane stalkPane;
    @FXML
    private TextField stalkServerNameTextField;
    @FXML
    private TextField stalkProtocolUrlTextField;
    @FXML
    private ComboBox<String> stalkAccountNameComboBox;
    @FXML
    private Label stalkCustomizeNameLabel;
    @FXML
    private TextField stalkCustomizeNameTextField;
    @FXML
    private ComboBox<String> stalkPasswordComboBox;
    @FXML
    private Label stalkCustomizePasswordLabel;
    @FXML
    private TextField stalkCustomizePasswordTextField;
    @FXML
    private GridPane xtreamPane;
    @FXML
    private TextField xtreamServerNameTextField;
    @FXML
    private TextField xtreamProtocolUrlTextField;
    @FXML
    private ComboBox<String> xtreamAccountNameComboBox;
    @FXML
    private Label xtreamCustomizeNameLabel;
    @FXML
    private TextField xtreamCustomizeNameTextField;
    @FXML
    private ComboBox<String> xtreamPasswordComboBox;
    @FXML
    private Label xtreamCustomizePasswordLabel;
    @FXML
    private TextField xtreamCustomizePasswordTextField;
    @FXML
    private GridPane playListPane;
    @FXML
    private TextField playListServerNameTextField;
    @FXML
    private TextField playListProtocolUrlTextField;
    @FXML
    private HBox hotkeyAppBox;
    @FXML
    private ImageView hotkeyAppImageView;
    @FXML
    private Label hotkeyAppLabel;
    @FXML
    private HBox launcherBox;
    @FXML
    private ImageView launcherImageView;
    @FXML
    private Label launcherLabel;

    /**
     * Set by the save task's handlers, then read by onMenuSaveClick to choose between the success
     * alert and the error alert.
     */
    private boolean exportSuccess;
    private String exportException;

    /**
     * The decrypt, clear and unzip steps run on a worker thread while the waiting dialog is shown.
     * The controls are then rebuilt from the files now in customizedDir.
     */
    @FXML
    protected void onMenuOpenClick() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter filter =
                new FileChooser.ExtensionFilter("Customized data file (*.dat)", "*.dat");
        fileChooser.getExtensionFilters().add(filter);

        if (initialDir != null) {
            fileChooser.setInitialDirectory(initialDir);
        }
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            initialDir = file.getParentFile();
            WaitingDialog dialog = new WaitingDialog(resourceBundle.getString("importing_title"),
                    resourceBundle.getString("importing_msg"));

            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    long tick = System.currentTimeMillis();
                    // The decrypted archive is unzipped into cacheDir, the parent of
                    // customizedDir.
                    File zipFile = new File(cacheDir, "customized.zip");
                    Crypto.decryptFile(file, zipFile);
                    // The opened file replaces the cache, so nothing cached before is reloaded.
                    FileUtils.clearDir(customizedDir);
                    FileUtils.unzipFile(zipFile, cacheDir);
                    System.out.println("Import consume time: " + (System.currentTimeMillis() - tick));
                    return null;
                }
            };
            // Either outcome hides the waiting dialog.
            task.setOnSucceeded(event -> {
                dialog.hide();
            });
            task.setOnFailed(event -> {
                dialog.hide();
            });
            new Thread(task).start();
            dialog.show();

            // A failed open shows its error and reloads nothing.
            if (task.getException() != null) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(resourceBundle.getString("error"));
                alert.setHeaderText(resourceBundle.getString("open_error"));
                alert.setContentText(task.getException().toString());
                alert.showAndWait();
                return;
            }

            // Throws a RuntimeException when the archive holds no build.prop.
            loadBasicConfig();

            // A file without a logo leaves none shown.
            logoImageView.setImage(null);
            logoTextField.setText("");
            setBootLogo(new File(customizedDir, "advert.bmp"));

            // A zip animation takes precedence over an mp4. isImport is true because the file is
            // already in the cache and must not be copied onto itself.
            File animFile = new File(customizedDir, "bootanimation.zip");
            if (animFile.exists()) {
                setAnimation(animFile, true);
            } else {
                animFile = new File(customizedDir, "boot.mp4");
                if (animFile.exists()) {
                    setAnimation(animFile, true);
                } else {
                    // Resets the animation controls when the archive holds no animation.
                    onDeleteAnimClick();
                }
            }
            // The preinstalled apps are reloaded first because the favourite, hotkey and launcher
            // loaders match packages against getAvailableAppList, which includes them.
            loadPreinstallApp();
            loadFavAppConfig();
            loadHotkeyConfig();
            loadLemonAccount();
            loadOtherConfig();

        }
    }
    /**
     * The logo, animation and apks are already in customizedDir from when they were chosen. The
     * task writes the remaining settings there as files, zips the directory and encrypts the zip
     * into the chosen file.
     */
    @FXML
    protected void onMenuSaveClick() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter filter =
                new FileChooser.ExtensionFilter("Output file (*.dat)", "*.dat");
        fileChooser.getExtensionFilters().add(filter);
        fileChooser.setInitialFileName("customized.dat");
        if (initialDir != null) {
            fileChooser.setInitialDirectory(initialDir);
        }
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            initialDir = file.getParentFile();
            System.out.println("Save to " + file);

            WaitingDialog dialog = new WaitingDialog(resourceBundle.getString("exporting_title"),
                    resourceBundle.getString("exporting_msg"));
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    long tick = System.currentTimeMillis();
                    // These calls write build.prop, wipe_data_flag, tvcustomizer.xml, hotkey.xml,
                    // iptvaccount.json and, with a launcher set, prelaunch_app.json.
                    saveBasicConfig();
                    saveFavAppConfig();
                    saveHotkeyConfig();
                    saveLemonAccount();
                    saveOtherConfig();
                    File zip = new File(cacheDir, "customized.zip");
                    // Removes the zip left by an earlier save or open before the new one is
                    // written. The return value is ignored.
                    zip.delete();
                    // Zipping that reports failure fails the save, and no output file is written.
                    if (FileUtils.zipDirectory(customizedDir, zip)) {
                        Crypto.encryptFile(zip, file);
                    } else {
                        throw new IOException("Zipping " + customizedDir + " failed");
                    }
                    System.out.println("Save consume time: " + (System.currentTimeMillis() - tick));
                    return null;
                }
            };
            task.setOnSucceeded(event -> {
                exportSuccess = true;
                dialog.hide();
            });
            // The whole stack trace becomes the text shown in the error alert.
            task.setOnFailed(event -> {
                Throwable throwable = event.getSource().getException();
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                exportException = stringWriter.toString();
                exportSuccess = false;
                dialog.hide();
            });
            new Thread(task).start();
            dialog.show();

            Alert alert;
            if (exportSuccess) {
                alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(resourceBundle.getString("success"));
                alert.setHeaderText(resourceBundle.getString("save_success"));
            } else {
                alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(resourceBundle.getString("error"));
                alert.setHeaderText(resourceBundle.getString("save_error"));
                alert.setContentText(exportException);
            }
            alert.showAndWait();
        }
    }

    @FXML
    protected void onMenuExitClick() {
        // Ends the JVM at once with status 0; nothing is saved.
        System.exit(0);
    }
    @FXML
    protected void onChooseLogoClick() {
        FileChooser fileChooser = new FileChooser();
        if (initialDir != null) {
            fileChooser.setInitialDirectory(initialDir);
        }
        FileChooser.ExtensionFilter filter =
                new FileChooser.ExtensionFilter("Image file", "*.bmp", "*.png", "*.jpg");
        fileChooser.getExtensionFilters().add(filter);
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            initialDir = file.getParentFile();
            setBootLogo(file);
        }
    }

    @FXML
    protected void onDeleteLogoClick() {
        logoImageView.setImage(null);
        logoTextField.setText("");
        new File(customizedDir, "advert.bmp").delete();
        new File(customizedDir, "advert.crc").delete();
    }

    @FXML
    protected void onChooseAnimClick() {
        FileChooser fileChooser = new FileChooser();
        if (initialDir != null) {
            fileChooser.setInitialDirectory(initialDir);
        }
        FileChooser.ExtensionFilter filter =
                new FileChooser.ExtensionFilter("Zip or MP4 File(*.zip/*.mp4)", "*.zip", "*.mp4");
        fileChooser.getExtensionFilters().add(filter);
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            initialDir = file.getParentFile();
            setAnimation(file, false);
        }
    }

    @FXML
    protected void onDeleteAnimClick() {
        animTextField.setText("");
        if (bootAnimation != null) {
            bootAnimation.stop();
        }
        MediaPlayer oldPlayer = animMediaView.getMediaPlayer();
        if (oldPlayer != null) {
            oldPlayer.stop();
            oldPlayer.dispose();
            animMediaView.setMediaPlayer(null);
            System.gc();
        }
        animImageView.setImage(null);
        animPlayImageView.setVisible(false);
        cacheAnimationFile = null;

        new File(customizedDir, "bootanimation.zip").delete();
        new File(customizedDir, "boot.mp4").delete();
    }

    @FXML
    protected void onPlayAnimation() {
        // Nothing to play while no animation is set.
        if (cacheAnimationFile == null) {
            return;
        }
        // The cached file is always named boot.mp4 or bootanimation.zip, so its extension tells
        // which player is active.
        boolean isVideo = cacheAnimationFile.getName().endsWith(".mp4");
        // The play overlay is shown while playback is paused or stopped and hidden while it runs.
        if (isAnimPlaying) {
            animPlayImageView.setVisible(true);
            if (isVideo) {
                animMediaView.getMediaPlayer().pause();
            } else {
                bootAnimation.stop();
            }
        } else {
            animPlayImageView.setVisible(false);
            if (isVideo) {
                animMediaView.getMediaPlayer().play();
            } else {
                bootAnimation.play(animImageView);
            }
        }
        isAnimPlaying = !isAnimPlaying;
    }

    @FXML
    protected void onAddAppClick() {
        FileChooser fileChooser = new FileChooser();
        if (initialDir != null) {
            fileChooser.setInitialDirectory(initialDir);
        }
        FileChooser.ExtensionFilter filter =
                new FileChooser.ExtensionFilter("Apk File(*.apk)", "*.apk");
        fileChooser.getExtensionFilters().add(filter);
        List<File> fileList = fileChooser.showOpenMultipleDialog(stage);
        if (fileList != null && !fileList.isEmpty()) {
            for (File file : fileList) {
                initialDir = file.getParentFile();
                // Preinstalled apks are limited to 100 MB in total
                if ((totalApkSize + file.length()) < (100 * 1024 * 1024)) {
                    try {
                        AppItem appItem = new AppItem(file);
                        // An app equal to one already listed is skipped without a message, and its
                        // size is not counted.
                        if (!cacheApkFileMap.containsKey(appItem)) {
                            // The copy keeps the original file name inside preinstall-private.
                            File cacheApk = new File(preinstallDir, file.getName());
                            FileUtils.copyFile(file, cacheApk);
                            cacheApkFileMap.put(appItem, cacheApk);
                            preinstallListView.getItems().add(appItem);
                            totalApkSize += file.length();
                        }
                    } catch (IOException e) {
                        // An apk that AppItem cannot read ends the loop with an unchecked
                        // exception.
                        throw new RuntimeException(e);
                    }
                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(resourceBundle.getString("warning"));
                    alert.setHeaderText(resourceBundle.getString("exceed_max_msg"));
                    alert.show();
                    break;
                }
            }
        }
    }

    @FXML
    protected void onDelAppClick() {
        AppItem item = preinstallListView.getSelectionModel().getSelectedItem();
        if (item != null) {
            preinstallListView.getItems().remove(item);
            File file = cacheApkFileMap.remove(item);
            if (file != null) {
                // The size is read before the file is deleted, so totalApkSize goes down by the
                // real size.
                totalApkSize -= file.length();
                file.delete();
            }
            // Favourites are matched with equals, and the grid is laid out again only when one was
            // removed.
            if (favAppItemList.remove(item)) {
                favAppItemMap.remove(item);
                refreshFavItemView();
            }
            // Hotkeys are matched by package name, so every hotkey bound to the package is
            // cleared.
            for (HotkeyItemView hotkeyItemView : hotkeyItemViewList) {
                if (hotkeyItemView.appItem != null
                        && hotkeyItemView.appItem.getPackageName().equals(item.getPackageName())) {
                    hotkeyItemView.clear();
                }
            }
            // Matched by equals, so an imported launcher app is cleared too.
            if (item.equals(launcherApp)) {
                clearLauncherApp();
            }
        }
    }

    @FXML
    protected void onDelLauncherAppClick() {
        clearLauncherApp();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        initCacheDir();
        timeZoneList = SupportedTimeZones.getTimeZoneList(new File(configDir, "supported_timezones.xml"));
        for (SupportedTimeZones.NamedTimeZone tz : timeZoneList) {
            timezoneComboBox.getItems().add(tz.label);
        }
        languageList = SupportedLanguages.getLocaleList(new File(configDir, "supported_languages.xml"));
        for (SupportedLanguages.Language lang : languageList) {
            languageComboBox.getItems().add(lang.label);
        }

        preinstallListView.setCellFactory(new CellCallback());

        addFavItemView();
        initLemonAccountLayout();

        // Offers preinstalled and built-in apps; dismissing the chooser leaves the launcher as it
        // was.
        launcherBox.setOnMouseClicked(mouseEvent -> {
            AppItem appItem = new AppChoiceDialog(resourceBundle).show(getAvailableAppList());
            if (appItem != null) {
                launcherApp = appItem;
                launcherImageView.setImage(appItem.getIcon());
                launcherLabel.setText(appItem.getLabel());
            }
        });

        // Read before adjustAnimationSize first changes the fit size.
        animPlaneWidth = animImageView.getFitWidth();
        animPlaneHeight = animImageView.getFitHeight();

        setHotkeyItemView();

        builtInApp = new BuiltInApp(configDir);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * An existing cache is emptied of whatever an earlier run left behind. The subdirectories are
     * then created; mkdir does nothing on a directory that already exists.
     */
    private void initCacheDir() {
        if (cacheDir.exists()) {
            FileUtils.clearDir(cacheDir);
        } else {
            cacheDir.mkdir();
        }
        customizedDir.mkdir();
        preinstallDir.mkdir();
    }

    /**
     * Shows each preinstalled app as a 40 × 40 icon with its label as the cell text.
     */
    private class CellCallback implements Callback<ListView<AppItem>, ListCell<AppItem>> {

        @Override
        public ListCell<AppItem> call(ListView<AppItem> appItemListView) {
            return new ListCell<AppItem>() {
                private ImageView imageView = new ImageView();
                private Label label = new Label();
                private BorderPane bp = new BorderPane(imageView, null, null, null, null);

                @Override
                protected void updateItem(AppItem item, boolean empty) {
                    super.updateItem(item, empty);
                    // Recycled cells that become empty drop their text and graphic, so they show
                    // no stale app.
                    if ((item!=null) &&(!empty)) {
                        imageView.setFitWidth(40);
                        imageView.setFitHeight(40);
                        imageView.setImage(item.getIcon());
                        setText(item.getLabel());
                        setGraphic(bp);
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        }
    }

    /**
     * A favourites cell is in one of two states: the add slot, with isDefault true and the add
     * image and prompt, or a cell that holds a favourite app. isDefault stays false until reset is
     * called, and addFavItemView calls it on every new cell.
     */
    private class FavItemView {
        private VBox vbox;
        private ImageView imageView;
        private Label label;
        private Image defaultImage;
        private String defaultText;
        private boolean isDefault;
        private AppItem appItem;

        public FavItemView() {
            defaultImage = new Image("/add.png");
            defaultText = resourceBundle.getString("click_to_add");
            String boxStyle = "-fx-border-color: grey;\n"
                    + "-fx-border-insets: 5;\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-border-style: solid;\n";
            vbox = new VBox(4);
            vbox.setStyle(boxStyle);
            vbox.setAlignment(Pos.CENTER);
            vbox.setPadding(new Insets(2, 2, 2, 2));

            imageView = new ImageView();
            imageView.setFitWidth(116);
            imageView.setFitHeight(116);
            vbox.getChildren().add(imageView);

            label = new Label();
            label.setMaxWidth(116);
            label.setTextAlignment(TextAlignment.CENTER);
            label.setAlignment(Pos.CENTER);
            vbox.getChildren().add(label);

            // In the add state, a click offers only apps that are not favourites yet. A pick fills
            // this cell, appends a new add slot and records a clone of the app as the favourite.
            // Clicking a filled cell opens the edit dialog instead.
            vbox.setOnMouseClicked(mouseEvent -> {
                if (isDefault) {
                    AppItem appItem = new AppChoiceDialog(resourceBundle).show(getUnFavAppList());
                    if (appItem != null) {
                        imageView.setImage(appItem.getIcon());
                        label.setText(appItem.getLabel());
                        // addFavItemView creates no slot once the grid holds 10 cells.
                        addFavItemView();
                        isDefault = false;
                        this.appItem = appItem.clone();
                        favAppItemList.add(this.appItem);
                        favAppItemMap.put(this.appItem, this);
                    }
                } else {
                    // 1: label modified, 2: app removed from favourites
                    int ret = new AppEditDialog(resourceBundle, appItem).show();
                    if (ret == 1) {
                        label.setText(appItem.getLabel());
                    } else if (ret == 2) {
                        favAppItemList.remove(appItem);
                        favAppItemMap.remove(appItem);
                        // Moves the following cells back one place and puts the add slot after the
                        // last favourite.
                        refreshFavItemView();
                    }
                }
            });
        }

        public Node getView() {
            return vbox;
        }

        public void setImage(Image image) {
            imageView.setImage(image);
        }

        public void setLabel(String text) {
            label.setText(text);
        }

        /**
         * Puts the cell into the add state. The caller adds it to the grid.
         */
        public void reset() {
            imageView.setImage(defaultImage);
            label.setText(defaultText);
            isDefault = true;
        }
    }

    /**
     * Shows hotkey event number position, with the event name above the bound app. A pick writes
     * the binding straight into the shared Hotkey model.
     */
    private class HotkeyItemView {
        private VBox vbox;
        private Label nameLabel;
        private ImageView imageView;
        private Label label;
        private Image defaultImage;
        private String defaultText;
        private int position;
        private AppItem appItem;

        public HotkeyItemView(int position) {
            this.position = position;
            defaultImage = new Image("/image.png");
            defaultText = resourceBundle.getString("click_to_set");
            String boxStyle = "-fx-border-color: grey;\n"
                    + "-fx-border-insets: 5;\n"
                    + "-fx-border-width: 1;\n"
                    + "-fx-border-style: solid;\n";
            vbox = new VBox(4);
            vbox.setStyle(boxStyle);
            vbox.setAlignment(Pos.CENTER);
            vbox.setPadding(new Insets(2, 2, 2, 2));

            nameLabel = new Label();
            nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18");
            nameLabel.setMaxWidth(116);
            nameLabel.setTextAlignment(TextAlignment.CENTER);
            nameLabel.setAlignment(Pos.CENTER);
            vbox.getChildren().add(nameLabel);

            imageView = new ImageView();
            imageView.setFitWidth(116);
            imageView.setFitHeight(116);
            imageView.setImage(defaultImage);
            vbox.getChildren().add(imageView);

            label = new Label();
            label.setMaxWidth(116);
            label.setTextAlignment(TextAlignment.CENTER);
            label.setAlignment(Pos.CENTER);
            label.setText(defaultText);
            vbox.getChildren().add(label);

            vbox.setOnMouseClicked(mouseEvent -> {
                List<AppItem> appItemList = new ArrayList<>();
                // "None" entry without package clears the hotkey
                appItemList.add(new AppItem("None", new Image("/none.png"), null, null));
                // "None" comes first, followed by the preinstalled apps and then the built-in
                // apps.
                appItemList.addAll(getAvailableAppList());
                AppItem appItem = new AppChoiceDialog(resourceBundle).show(appItemList);
                if (appItem != null) {
                    // A null package marks the "None" entry, which resets the cell and clears the
                    // model slot.
                    if (appItem.getPackageName() != null) {
                        imageView.setImage(appItem.getIcon());
                        label.setText(appItem.getLabel());
                        hotkey.setHotkeyApp(position, appItem.getPackageName(), appItem.getClassName());
                        this.appItem = appItem;
                    } else {
                        imageView.setImage(defaultImage);
                        label.setText(defaultText);
                        hotkey.setHotkeyApp(position, null, null);
                        this.appItem = null;
                    }
                }
            });
        }

        public Node getView() {
            return vbox;
        }

        public void setName(String text) {
            nameLabel.setText(text);
        }

        /**
         * Resets the cell's image and text and clears its slot in the Hotkey model. Called when an
         * app is deleted and when an imported file binds nothing to this event.
         */
        public void clear() {
            imageView.setImage(defaultImage);
            label.setText(defaultText);
            hotkey.setHotkeyApp(position, null, null);
        }
    }

    /**
     * Appends an empty add slot at the next grid cell. The child count gives the position: with 7
     * children the slot goes to row 7 / 5 = 1, column 7 % 5 = 2. Returns null, adding nothing,
     * once the grid holds 10 cells.
     */
    private FavItemView addFavItemView() {
        ObservableList<Node> nodeList = favGridPane.getChildren();
        int size = nodeList.size();
        System.out.println(size);
        if (size >= FAV_ROW_NUM * FAV_COLUMN_NUM) {
            return null;
        }
        int row = size / FAV_COLUMN_NUM;
        int col = size % FAV_COLUMN_NUM;
        FavItemView itemView = new FavItemView();
        itemView.reset();
        favItemViewList.add(itemView);
        Node node = itemView.getView();
        GridPane.setRowIndex(node, row);
        GridPane.setColumnIndex(node, col);
        favGridPane.getChildren().add(node);
        return itemView;
    }

    /**
     * Rebuilds the grid in favAppItemList order, reusing each favourite's existing cell through
     * favAppItemMap, then appends a fresh add slot. Removing the third of five favourites moves
     * the fourth and fifth back one cell.
     */
    private void refreshFavItemView() {
        favGridPane.getChildren().clear();
        favItemViewList.clear();
        for (int i = 0; i < favAppItemList.size(); i++) {
            AppItem appItem = favAppItemList.get(i);
            FavItemView itemView = favAppItemMap.get(appItem);
            int row = i / FAV_COLUMN_NUM;
            int col = i % FAV_COLUMN_NUM;
            GridPane.setRowIndex(itemView.getView(), row);
            GridPane.setColumnIndex(itemView.getView(), col);
            favGridPane.getChildren().add(itemView.getView());
            favItemViewList.add(itemView);
        }
        addFavItemView();
    }

    /**
     * Keeps the available apps that favAppItemList.contains does not report, so a favourite is not
     * offered a second time.
     */
    private List<AppItem> getUnFavAppList() {
        List<AppItem> unFavList = new ArrayList<>();
        List<AppItem> availableItemList = getAvailableAppList();
        for (AppItem appItem : availableItemList) {
            if (!favAppItemList.contains(appItem)) {
                unFavList.add(appItem);
            }
        }
        return unFavList;
    }

    /**
     * Builds the Hotkey model from config/hotkey.xml and one view per event, five per row; event 6
     * goes to row 1, column 1. It runs once, and loadHotkeyConfig later addresses these same views
     * by event index.
     */
    private void setHotkeyItemView() {
        hotkey = new Hotkey(new File(configDir, "hotkey.xml"));
        List<Hotkey.HotkeyEvent> hotkeyEventList = hotkey.getHotkeyList();
        for (int i = 0; i < hotkeyEventList.size(); i++) {
            Hotkey.HotkeyEvent event = hotkeyEventList.get(i);
            HotkeyItemView itemView = new HotkeyItemView(i);
            hotkeyItemViewList.add(itemView);
            itemView.setName(event.name);
            Node node = itemView.getView();
            int row = i / FAV_COLUMN_NUM;
            int col = i % FAV_COLUMN_NUM;
            GridPane.setRowIndex(node, row);
            GridPane.setColumnIndex(node, col);
            hotkeyGridPane.getChildren().add(node);
        }
    }

    /**
     * Preinstalled apps come before built-in ones. The import loaders stop at the first package
     * match, so a preinstalled apk wins over a built-in app with the same package.
     */
    private List<AppItem> getAvailableAppList() {
        List<AppItem> list = new ArrayList<>();
        list.addAll(preinstallListView.getItems());
        list.addAll(builtInApp.getAppList());
        return list;
    }

    /**
     * The protocol listener is added after selectFirst, so that first selection fires no listener
     * and the panes keep their FXML visibility until the protocol changes. Each of the four name
     * and password combos makes its text field editable with a dark label only while "Customize"
     * is chosen; otherwise the field is read-only and the label grey, and its text is kept.
     */
    private void initLemonAccountLayout() {
        protocolComboBox.getItems().addAll(LemonAccount.PROTOCOL_NAMES);
        protocolComboBox.getSelectionModel().selectFirst();
        protocolComboBox.valueProperty().addListener((observableValue, oldVal, newVal) -> {
            int index = protocolComboBox.getSelectionModel().getSelectedIndex();
            switch (index) {
                case 1: {
                    stalkPane.setVisible(true);
                    xtreamPane.setVisible(false);
                    playListPane.setVisible(false);
                    break;
                }
                case 2: {
                    stalkPane.setVisible(false);
                    xtreamPane.setVisible(true);
                    playListPane.setVisible(false);
                    break;
                }
                case 3: {
                    stalkPane.setVisible(false);
                    xtreamPane.setVisible(false);
                    playListPane.setVisible(true);
                    break;
                }
                default: {
                    stalkPane.setVisible(false);
                    xtreamPane.setVisible(false);
                    playListPane.setVisible(false);
                }
            }
        });

        stalkAccountNameComboBox.getItems().addAll(LEMON_MAC_COMBO);
        stalkAccountNameComboBox.getSelectionModel().selectFirst();
        stalkAccountNameComboBox.valueProperty().addListener((observableValue, oldVal, newVal) -> {
            if (newVal.equals(LEMON_MAC_COMBO[3])) {
                stalkCustomizeNameLabel.setTextFill(Color.color(0, 0, 0, 0.9));
                stalkCustomizeNameTextField.setEditable(true);
            } else {
                stalkCustomizeNameLabel.setTextFill(Color.color(0.5, 0.5, 0.5));
                stalkCustomizeNameTextField.setEditable(false);
            }
        });

        stalkPasswordComboBox.getItems().addAll(LEMON_MAC_COMBO);
        stalkPasswordComboBox.getSelectionModel().selectFirst();
        stalkPasswordComboBox.valueProperty().addListener((observableValue, oldVal, newVal) -> {
            if (newVal.equals(LEMON_MAC_COMBO[3])) {
                stalkCustomizePasswordLabel.setTextFill(Color.color(0, 0, 0, 0.9));
                stalkCustomizePasswordTextField.setEditable(true);
            } else {
                stalkCustomizePasswordLabel.setTextFill(Color.color(0.5, 0.5, 0.5));
                stalkCustomizePasswordTextField.setEditable(false);
            }
        });

        xtreamAccountNameComboBox.getItems().addAll(LEMON_MAC_COMBO);
        xtreamAccountNameComboBox.getSelectionModel().selectFirst();
        xtreamAccountNameComboBox.valueProperty().addListener((observableValue, oldVal, newVal) -> {
            if (newVal.equals(LEMON_MAC_COMBO[3])) {
                xtreamCustomizeNameLabel.setTextFill(Color.color(0, 0, 0, 0.9));
                xtreamCustomizeNameTextField.setEditable(true);
            } else {
                xtreamCustomizeNameLabel.setTextFill(Color.color(0.5, 0.5, 0.5));
                xtreamCustomizeNameTextField.setEditable(false);
            }
        });

        xtreamPasswordComboBox.getItems().addAll(LEMON_MAC_COMBO);
        xtreamPasswordComboBox.getSelectionModel().selectFirst();
        xtreamPasswordComboBox.valueProperty().addListener((observableValue, oldVal, newVal) -> {
            if (newVal.equals(LEMON_MAC_COMBO[3])) {
                xtreamCustomizePasswordLabel.setTextFill(Color.color(0, 0, 0, 0.9));
                xtreamCustomizePasswordTextField.setEditable(true);
            } else {
                xtreamCustomizePasswordLabel.setTextFill(Color.color(0.5, 0.5, 0.5));
                xtreamCustomizePasswordTextField.setEditable(false);
            }
        });
    }
    /**
     * Runs on the save task's thread. Writes build.prop as key=value lines in HashMap order,
     * leaving out settings that are not chosen. The locale en_US, for example, gives
     * persist.sys.country=US and persist.sys.language=en.
     */
    private void saveBasicConfig() {
        Map<String, String> config = new HashMap<>();
        String devName = devNameTextField.getText();
        // An empty name writes neither model key. loadBasicConfig reads only ro.private.model
        // back.
        if (!devName.isEmpty()) {
            config.put("ro.private.model", devName);
            config.put("ro.product.model", devName);
        }
        int timezoneIndex = timezoneComboBox.getSelectionModel().getSelectedIndex();
        if (timezoneIndex >= 0) {
            config.put("persist.sys.timezone", timeZoneList.get(timezoneIndex).timeZone.getID());
        }
        int languageIndex = languageComboBox.getSelectionModel().getSelectedIndex();
        if (languageIndex >= 0) {
            Locale locale = languageList.get(languageIndex).locale;
            config.put("persist.sys.country", locale.getCountry());
            config.put("persist.sys.language", locale.getLanguage());
        }
        try (FileWriter writer = new FileWriter(new File(customizedDir, "build.prop"))) {
            for (String key : config.keySet()) {
                writer.write(key + "=" + config.get(key) +"\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            // The checkbox is stored as the single character 1 or 0.
            try (FileWriter writer = new FileWriter(new File(customizedDir, "wipe_data_flag"))) {
                writer.write(resetCheckBox.isSelected() ? "1" : "0");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Reads build.prop back into the controls. A line is used only when splitting it on "=" gives
     * exactly two parts. "a=b" is kept, while "a=b=c" (three parts) and "a=" (one part, since
     * split drops the trailing empty string) are skipped.
     */
    private void loadBasicConfig() {
        Map<String, String> config = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new FileReader(new File(customizedDir, "build.prop")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] ss = line.trim().split("=");
                if (ss.length == 2) {
                    config.put(ss[0], ss[1]);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
        // Settings the file does not hold are left empty.
        devNameTextField.setText("");
        timezoneComboBox.getSelectionModel().clearSelection();
        languageComboBox.getSelectionModel().clearSelection();
        String devName = config.get("ro.private.model");
        if (devName != null) {
            devNameTextField.setText(devName);
        }
        String timeZone = config.get("persist.sys.timezone");
        if (timeZone != null) {
            // The saved ID selects the first list entry with that ID; an ID not in the list leaves
            // the combo empty.
            for (int i = 0; i < timeZoneList.size(); i++) {
                if (timeZone.equals(timeZoneList.get(i).timeZone.getID())) {
                    timezoneComboBox.getSelectionModel().select(i);
                    break;
                }
            }
        }
        String country = config.get("persist.sys.country");
        String language = config.get("persist.sys.language");
        // A language is chosen only when both codes are present and one list entry matches both.
        if ((country != null) && (language != null)) {
            for (int i = 0; i < languageList.size(); i++) {
                Locale locale = languageList.get(i).locale;
                if (locale.getCountry().equals(country)
                        && locale.getLanguage().equals(language)) {
                    languageComboBox.getSelectionModel().select(i);
                    break;
                }
            }
        }
        File wipeDataFile = new File(customizedDir, "wipe_data_flag");
        // A missing flag file leaves the checkbox as it was. An empty file gives read() == -1,
        // which clears it.
        if (wipeDataFile.exists()) {
            try (FileReader reader = new FileReader(wipeDataFile)) {
                int flag = reader.read();
                resetCheckBox.setSelected(flag == '1');
            } catch (IOException e) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Shows the logo and caches it as advert.bmp with a matching CRC file. A null or missing file
     * returns quietly, which is how open handles an archive without a logo.
     */
    private void setBootLogo(File logoFile) {
        if ((logoFile == null) || !logoFile.exists()) {
            return;
        }
        Image image = new Image(logoFile.toURI().toString());
        // 1920 × 1080 gives 1.777… and is accepted; 4:3 gives 1.333… and is refused. The bounds
        // 1.7 and 1.8 are themselves excluded.
        double ratio = image.getWidth() / image.getHeight();
        System.out.println(ratio);
        // Only roughly 16:9 images are accepted
        if (ratio > 1.7 && ratio < 1.8) {
            logoImageView.setImage(image);
            File cacheLogo = new File(customizedDir, "advert.bmp");
            // File.equals compares paths. During open the logo is already the cached advert.bmp,
            // so it is neither copied nor given a new CRC.
            if (!cacheLogo.equals(logoFile)) {
                if (BootLogo.isBootLogo(logoFile)) {
                    FileUtils.copyFile(logoFile, cacheLogo);
                } else {
                    BootLogo.convertToBootLogo(logoFile, cacheLogo);
                }
                BootLogo.createCrcFile(cacheLogo, new File(customizedDir, "advert.crc"));
            }
            logoTextField.setText(logoFile.getAbsolutePath());
        } else {
            // A refused image keeps the logo that was shown before; during open the caller has
            // already cleared it.
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(resourceBundle.getString("warning"));
            alert.setHeaderText(resourceBundle.getString("ratio_warning"));
            alert.showAndWait();
            return;
        }
    }

    /**
     * Shows an animation and records its cached copy. With isImport false the chosen file is
     * copied into the cache and the cached file of the other format is deleted, so the cache holds
     * only one animation. With isImport true the file is already in the cache.
     */
    private void setAnimation(File animFile, boolean isImport) {
        System.out.println("setAnimation " + animFile + ", " + isImport);
        File cacheZipFile = new File(customizedDir, "bootanimation.zip");
        File cacheMp4File = new File(customizedDir, "boot.mp4");
        animTextField.setText(animFile.getAbsolutePath());
        // Both players are stopped first, whichever kind was showing before.
        if (bootAnimation != null) {
            bootAnimation.stop();
        }
        MediaPlayer oldPlayer = animMediaView.getMediaPlayer();
        if (oldPlayer != null) {
            oldPlayer.stop();
            oldPlayer.dispose();
            animMediaView.setMediaPlayer(null);
            System.gc();
        }

        boolean isMp4 = animFile.getName().endsWith(".mp4");
        if (isMp4) {
            cacheAnimationFile = cacheMp4File;
            if (!isImport) {
                cacheZipFile.delete();
                FileUtils.copyFile(animFile, cacheMp4File);
            }
        } else {
            cacheAnimationFile = cacheZipFile;
            if (!isImport) {
                // Failing to delete an old mp4 is only logged, and the zip is still copied.
                if (cacheMp4File.exists() && !cacheMp4File.delete()) {
                    System.err.println("Failed to delete mp4 file");
                }
                FileUtils.copyFile(animFile, cacheZipFile);
            }
        }
        if (isMp4) {
            animMediaView.setVisible(true);
            animImageView.setVisible(false);
            Media media = new Media("file:///" +
                    cacheMp4File.getAbsolutePath().replace("\\", "/"));
            MediaPlayer player = new MediaPlayer(media);
            player.setAutoPlay(true);
            player.setCycleCount(MediaPlayer.INDEFINITE);
            // Auto-play starts the video, and it is paused as soon as the player is ready, so the
            // view waits behind the play overlay. The cycle count makes playback loop.
            player.setOnReady(()->{ player.pause(); });
            animMediaView.setMediaPlayer(player);
            animPlayImageView.setVisible(true);
        } else {
            animMediaView.setVisible(false);
            animImageView.setVisible(true);
            bootAnimation = new BootAnimation(cacheZipFile);
            animImageView.setImage(bootAnimation.getCoverFrame());
            animPlayImageView.setVisible(true);
            // The cover frame sets the size at which every frame is shown.
            adjustAnimationSize();
        }
    }

    /**
     * Also deletes prelaunch_app.json. saveOtherConfig writes that file only when a launcher is
     * set, so an old file would otherwise still be exported.
     */
    private void clearLauncherApp() {
        launcherApp = null;
        launcherImageView.setImage(new Image("/app.png"));
        launcherLabel.setText(resourceBundle.getString("click_to_select"));
        new File(customizedDir, "prelaunch_app.json").delete();
    }

    /**
     * Rebuilds the list, the apk map and the size total from the apks unpacked into
     * preinstall-private; other files there are ignored. The order follows File.listFiles.
     */
    private void loadPreinstallApp() {
        preinstallListView.getItems().clear();
        cacheApkFileMap.clear();
        totalApkSize = 0;
        for (File file : preinstallDir.listFiles()) {
            if (file.getName().endsWith(".apk")) {
                try {
                    AppItem appItem = new AppItem(file);
                    cacheApkFileMap.put(appItem, file);
                    preinstallListView.getItems().add(appItem);
                    totalApkSize += file.length();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Writes each favourite's label and package in grid order.
     */
    private void saveFavAppConfig() {
        TvCustomizer tvCustomizer = new TvCustomizer();
        for (AppItem appItem : favAppItemList) {
            System.out.println("save: " + appItem.getLabel());
            tvCustomizer.addApp(appItem.getLabel(), appItem.getPackageName());
        }
        tvCustomizer.saveToFile(new File(customizedDir, "tvcustomizer.xml"));
    }

    /**
     * Restores favourites, with their saved labels, from tvcustomizer.xml in place of the current
     * ones. Packages not found among the available apps are dropped. Each match fills the current
     * add slot and then appends a new one.
     */
    private void loadFavAppConfig() {
        favAppItemList.clear();
        favAppItemMap.clear();
        // With the lists empty, this leaves a single add slot, which the loop below fills first.
        refreshFavItemView();
        List<String> favPackageList =
                TvCustomizer.loadFromFile(new File(customizedDir, "tvcustomizer.xml"));
        Map<String, String> favLabelMap =
                TvCustomizer.loadLabels(new File(customizedDir, "tvcustomizer.xml"));
        List<AppItem> availableList = getAvailableAppList();
        for (String packageName : favPackageList) {
            for (AppItem appItem : availableList) {
                // The first available app with the package wins. As in FavItemView, the favourite
                // keeps its own clone, here with the saved label.
                if (appItem.getPackageName().equals(packageName)) {
                    AppItem favItem = appItem.clone();
                    // A package with no saved label gets whatever value the label map holds for
                    // it, null if none.
                    favItem.setLabel(favLabelMap.get(packageName));
                    // The last view is always the empty "add" slot
                    FavItemView itemView = favItemViewList.get(favItemViewList.size() - 1);
                    itemView.setImage(favItem.getIcon());
                    itemView.setLabel(favItem.getLabel());
                    itemView.isDefault = false;
                    itemView.appItem = favItem;
                    favAppItemList.add(favItem);
                    favAppItemMap.put(favItem, itemView);
                    // Opens the next slot; no slot is added once 10 favourites are placed.
                    addFavItemView();
                    break;
                }
            }
        }
    }

    /**
     * The hotkey cells already wrote every binding into the model, so it only needs writing out.
     */
    private void saveHotkeyConfig() {
        hotkey.saveToFile(new File(customizedDir, "hotkey.xml"));
    }

    /**
     * Reloads hotkey bindings from the imported file and updates the cells whose package is found.
     * Empty or missing packages reset the cell to its default.
     */
    private void loadHotkeyConfig() {
        // The same model and views built in setHotkeyItemView are reused, so event i still maps to
        // view i.
        hotkey.loadFromFile(new File(customizedDir, "hotkey.xml"));
        List<Hotkey.HotkeyEvent> hotkeyEventList = hotkey.getHotkeyList();
        List<AppItem> appItemList = getAvailableAppList();
        for (int i=0; i<hotkeyEventList.size(); i++) {
            Hotkey.HotkeyEvent event = hotkeyEventList.get(i);
            if (event.packageName == null || event.packageName.equals("")) {
                hotkeyItemViewList.get(i).clear();
                continue;
            }
            for (AppItem appItem : appItemList) {
                // The first available app with the package is shown. A package with no match
                // leaves the cell as it was, and the model keeps the loaded binding either way.
                if (appItem.getPackageName().equals(event.packageName)) {
                    HotkeyItemView itemView = hotkeyItemViewList.get(i);
                    itemView.imageView.setImage(appItem.getIcon());
                    itemView.label.setText(appItem.getLabel());
                    itemView.appItem = appItem;
                    break;
                }
            }
        }
    }

    /**
     * Stores the protocol index and the fields of the pane that index shows. Custom name and
     * password text is stored only when the matching type is 3, "Customize". Index 0 or no
     * selection stores the protocol alone.
     */
    private void saveLemonAccount() {
        LemonAccount lemonAccount = new LemonAccount();
        int protocol = protocolComboBox.getSelectionModel().getSelectedIndex();
        lemonAccount.protocol = protocol;
        switch (protocol) {
            case 1: {
                lemonAccount.serverName = stalkServerNameTextField.getText();
                lemonAccount.url = stalkProtocolUrlTextField.getText();
                lemonAccount.userNameType = stalkAccountNameComboBox.getSelectionModel().getSelectedIndex();
                if (lemonAccount.userNameType == 3) {
                    lemonAccount.userNameExtra = stalkCustomizeNameTextField.getText();
                }
                lemonAccount.passwordType = stalkPasswordComboBox.getSelectionModel().getSelectedIndex();
                if (lemonAccount.passwordType == 3) {
                    lemonAccount.passwordExtra = stalkCustomizePasswordTextField.getText();
                }
                break;
            }
            case 2: {
                lemonAccount.serverName = xtreamServerNameTextField.getText();
                lemonAccount.url = xtreamProtocolUrlTextField.getText();
                lemonAccount.userNameType = xtreamAccountNameComboBox.getSelectionModel().getSelectedIndex();
                if (lemonAccount.userNameType == 3) {
                    lemonAccount.userNameExtra = xtreamCustomizeNameTextField.getText();
                }
                lemonAccount.passwordType = xtreamPasswordComboBox.getSelectionModel().getSelectedIndex();
                if (lemonAccount.passwordType == 3) {
                    lemonAccount.passwordExtra = xtreamCustomizePasswordTextField.getText();
                }
                break;
            }
            case 3: {
                lemonAccount.serverName = playListServerNameTextField.getText();
                lemonAccount.url = playListProtocolUrlTextField.getText();
                break;
            }
            default: {
            }
        }
        lemonAccount.saveToFile(new File(customizedDir, "iptvaccount.json"));
    }

    /**
     * Selecting the protocol fires its listener, which shows the matching pane. Only that pane's
     * fields are filled; the others keep their current text.
     */
    private void loadLemonAccount() {
        LemonAccount lemonAccount = new LemonAccount();
        lemonAccount.loadFromFile(new File(customizedDir, "iptvaccount.json"));
        protocolComboBox.getSelectionModel().select(lemonAccount.protocol);
        switch (lemonAccount.protocol) {
            case 1: {
                stalkServerNameTextField.setText(lemonAccount.serverName);
                stalkProtocolUrlTextField.setText(lemonAccount.url);
                stalkAccountNameComboBox.getSelectionModel().select(lemonAccount.userNameType);
                if (lemonAccount.userNameType == 3) {
                    stalkCustomizeNameTextField.setText(lemonAccount.userNameExtra);
                }
                stalkPasswordComboBox.getSelectionModel().select(lemonAccount.passwordType);
                if (lemonAccount.passwordType == 3) {
                    stalkCustomizePasswordTextField.setText(lemonAccount.passwordExtra);
                }
                break;
            }
            case 2: {
                xtreamServerNameTextField.setText(lemonAccount.serverName);
                xtreamProtocolUrlTextField.setText(lemonAccount.url);
                xtreamAccountNameComboBox.getSelectionModel().select(lemonAccount.userNameType);
                if (lemonAccount.userNameType == 3) {
                    xtreamCustomizeNameTextField.setText(lemonAccount.userNameExtra);
                }
                xtreamPasswordComboBox.getSelectionModel().select(lemonAccount.passwordType);
                if (lemonAccount.passwordType == 3) {
                    xtreamCustomizePasswordTextField.setText(lemonAccount.passwordExtra);
                }
                break;
            }
            case 3: {
                playListServerNameTextField.setText(lemonAccount.serverName);
                playListProtocolUrlTextField.setText(lemonAccount.url);
                break;
            }
            default: {
            }
        }
    }

    /**
     * Stores the launcher's label, package and class as a three-key JSON object.
     */
    private void saveOtherConfig() {
        if (launcherApp != null) {
            JSONObject jo = new JSONObject();
            jo.put("label", launcherApp.getLabel());
            jo.put("package_name", launcherApp.getPackageName());
            jo.put("class_name", launcherApp.getClassName());
            try (FileWriter writer = new FileWriter(new File(customizedDir, "prelaunch_app.json"))) {
                writer.write(jo.toString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Restores the launcher from prelaunch_app.json, using the saved label and class and the icon
     * of the first available app with the saved package. When no available app matches, the
     * launcher stays as it was.
     */
    private void loadOtherConfig() {
        File prelaunchFile = new File(customizedDir, "prelaunch_app.json");
        // Only written when a launcher app was chosen
        if (!prelaunchFile.exists()) {
            clearLauncherApp();
            return;
        }
        try (FileInputStream fis = new FileInputStream(prelaunchFile)) {
            // The JSON is read with a single read into a 4096-byte buffer, so the file is expected
            // to fit in it.
            byte[] buffer = new byte[4096];
            int count = fis.read(buffer);
            String jstr = new String(buffer, 0, count);
            JSONObject json = new JSONObject(jstr);
            // org.json's getString throws a JSONException when a key is absent.
            String label = json.getString("label");
            String packageName = json.getString("package_name");
            String className = json.getString("class_name");
            List<AppItem> appItemList = getAvailableAppList();
            for (AppItem appItem : appItemList) {
                if (appItem.getPackageName().equals(packageName)) {
                    launcherApp = new AppItem(label, appItem.getIcon(), packageName, className);
                    launcherImageView.setImage(appItem.getIcon());
                    launcherLabel.setText(label);
                    break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fits the cover frame into the captured plane size while keeping its shape. For a 400 × 300
     * plane (ratio 1.333), a 1920 × 1080 frame is wider, so it gets width 400 and height 400 /
     * 1.778 = 225. A 720 × 1280 frame (ratio 0.5625) gets height 300 and width 168.75. The
     * captured plane size is used, so repeated calls give the same result.
     */
    private void adjustAnimationSize() {
        double imageWidth = animImageView.getImage().getWidth();
        double imageHeight = animImageView.getImage().getHeight();
        double planeRatio = animPlaneWidth / animPlaneHeight;
        double imageRatio = imageWidth / imageHeight;

        // Fit the frame into the plane while keeping its aspect ratio
        if (planeRatio > imageRatio) {
            double width = animPlaneHeight * imageRatio;
            animImageView.setFitWidth(width);
            animImageView.setFitHeight(animPlaneHeight);
        } else {
            double height = animPlaneWidth / imageRatio;
            animImageView.setFitWidth(animPlaneWidth);
            animImageView.setFitHeight(height);
        }
    }

    /**
     * Takes the raw offset, which ignores daylight saving, and turns milliseconds into whole hours
     * with integer division that truncates toward zero. +5:30 is 19,800,000 ms and gives "+5";
     * −3:30 gives "-3"; zero gives "+0".
     */
    private static String getTimezoneOffsetString(TimeZone tz) {
        int offset = tz.getRawOffset();
        offset /= 3600 * 1000;
        return (offset >= 0) ? "+" + offset : "" + offset;
    }
}
