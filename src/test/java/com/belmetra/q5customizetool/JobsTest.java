/*
 * End-to-end checks of the customization window. Each test builds a fresh MainWindow, drives its
 * controls on the FX thread, and asserts both what the window shows and what it wrote under
 * cache/customized. Settings reach disk by invoking the controller's private save and load methods
 * by name. Apps, logos and animations come from fixtures in src/test/resources. Dialogs are
 * answered with answer and press, native file choosers with withChooser, and alerts with
 * closeAlert, so the tests need an X display and xdotool. CUSTOMIZED is one fixed folder for every
 * test, and the first test asserts that constructing a window empties the cache, so each test
 * reads only what its own window saved.
 */
package com.belmetra.q5customizetool;

import static com.belmetra.q5customizetool.MainWindow.STRINGS;
import static com.belmetra.q5customizetool.MainWindow.answer;
import static com.belmetra.q5customizetool.MainWindow.closeAlert;
import static com.belmetra.q5customizetool.MainWindow.fx;
import static com.belmetra.q5customizetool.MainWindow.press;
import static com.belmetra.q5customizetool.MainWindow.withChooser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmetra.q5customizetool.model.AppItem;
import com.belmetra.q5customizetool.utils.BootLogo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobsTest {
    /**
     * Fixture folder holding the apks, images and animations. The path is relative, so
     * java.io.File resolves it against the working directory and the tests must run from the
     * project root.
     */
    static final File DATA = new File("src/test/resources");
    /**
     * Output folder the window writes into, and the one read resolves against. It is shared, not
     * per test, so assertions see whatever the current window last saved there.
     */
    static final File CUSTOMIZED = new File("cache/customized");

    /**
     * JUnit makes a fresh folder for each test, holding the saved .dat files and the oversized
     * apk, and removes it afterwards.
     */
    @TempDir
    File tempDir;

    /** Clicks the node and picks the app with this label in the chooser it opens. */
    static void pick(Node node, String label) {
        // The chooser's content is expected to be a ListView of AppItem. Every item whose label
        // matches exactly is selected. With no match nothing is selected, OK is still pressed, and
        // the outcome is left to the controller.
        answer(node, pane -> {
            @SuppressWarnings("unchecked")
            ListView<AppItem> list = (ListView<AppItem>) pane.getContent();
            list.getItems().stream().filter(app -> app.getLabel().equals(label))
                    .forEach(app -> list.getSelectionModel().select(app));
            press(pane, "OK");
        });
    }

    /**
     * Each grid cell is a VBox whose last child is the Label holding the caption. The index counts
     * grid children in order, so 0 is the first cell. A cell of any other shape throws
     * ClassCastException.
     */
    static String cellText(GridPane grid, int index) {
        List<Node> children = ((VBox) grid.getChildren().get(index)).getChildren();
        return ((Label) children.get(children.size() - 1)).getText();
    }

    /**
     * A file the window did not write throws NoSuchFileException, which fails the test.
     */
    static String read(String name) throws Exception {
        return Files.readString(new File(CUSTOMIZED, name).toPath());
    }

    @Test
    void startEmptiesCacheAndBuildsEverySection() throws Exception {
        // The stale file sits directly in cache, outside customized, so its absence shows that
        // start-up clears the whole cache folder.
        File stale = new File("cache/stale.txt");
        stale.getParentFile().mkdirs();
        Files.writeString(stale.toPath(), "old");
        MainWindow w = new MainWindow();
        assertFalse(stale.exists());
        assertTrue(new File(CUSTOMIZED, "preinstall-private").isDirectory());
        // Index 2 is a position in the lists the window fills at start;
        // basicSettingsGoIntoBuildPropAndComeBack selects that same index.
        assertEquals("Minsk (GMT+3)", w.<ComboBox<String>>field("timezoneComboBox").getItems().get(2));
        assertEquals("Deutsch", w.<ComboBox<String>>field("languageComboBox").getItems().get(2));
        assertEquals(5, w.<GridPane>field("hotkeyGridPane").getChildren().size());
        // A fresh favourites grid holds only the add slot, captioned with the click_to_add string.
        assertEquals(STRINGS.getString("click_to_add"), cellText(w.field("favGridPane"), 0));
    }

    @Test
    void basicSettingsGoIntoBuildPropAndComeBack() throws Exception {
        MainWindow w = new MainWindow();
        TextField name = w.field("devNameTextField");
        ComboBox<String> timezone = w.field("timezoneComboBox");
        ComboBox<String> language = w.field("languageComboBox");
        CheckBox reset = w.field("resetCheckBox");
        // Controls are changed through fx so the change happens on the FX thread and is finished
        // before saving starts.
        fx(() -> {
            name.setText("LivingRoom");
            timezone.getSelectionModel().select(2);
            language.getSelectionModel().select(2);
            reset.setSelected(true);
        });
        // Saving writes build.prop and wipe_data_flag. The device name feeds both model
        // properties, and language index 2 yields both a language and a country entry.
        w.call("saveBasicConfig");
        List<String> props = Files.readAllLines(new File(CUSTOMIZED, "build.prop").toPath());
        assertTrue(props.containsAll(List.of("ro.private.model=LivingRoom", "ro.product.model=LivingRoom",
                "persist.sys.timezone=Europe/Minsk", "persist.sys.language=de", "persist.sys.country=DE")));
        assertEquals("1", read("wipe_data_flag"));

        // Controls are blanked first, so the values seen after loadBasicConfig can only have come
        // back from the saved files.
        fx(() -> {
            name.setText("");
            timezone.getSelectionModel().clearSelection();
            language.getSelectionModel().clearSelection();
            reset.setSelected(false);
        });
        w.call("loadBasicConfig");
        assertEquals("LivingRoom", name.getText());
        assertEquals(2, timezone.getSelectionModel().getSelectedIndex());
        assertEquals(2, language.getSelectionModel().getSelectedIndex());
        assertTrue(reset.isSelected());
    }

    @Test
    void bootLogoIsCachedAsBmpWithCrcOnlyAtSixteenByNine() throws Exception {
        MainWindow w = new MainWindow();
        File bmp = new File(CUSTOMIZED, "advert.bmp");
        // A 16:9 image is accepted: the preview is expected to be 1920 wide, and advert.bmp is
        // written next to advert.crc.
        w.call("setBootLogo", new File(DATA, "logo169.png"));
        assertEquals(1920, w.<ImageView>field("logoImageView").getImage().getWidth());
        assertTrue(BootLogo.isBootLogo(bmp));
        // advert.crc holds the CRC32 of the whole bmp as eight lowercase hex digits, zero-padded
        // by %08x; a checksum of 0x1a2b3c is stored as 001a2b3c.
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(bmp.toPath()));
        assertEquals(String.format("%08x", crc.getValue()), read("advert.crc"));

        // Deleting must remove both cached files and clear the preview.
        fx(() -> w.controller.onDeleteLogoClick());
        assertFalse(bmp.exists());
        assertFalse(new File(CUSTOMIZED, "advert.crc").exists());
        assertNull(w.<ImageView>field("logoImageView").getImage());

        // A one-element array lets the dialog callback, which runs later on the FX thread, hand
        // the header back out of the lambda.
        String[] header = new String[1];
        // The 4:3 logo raises a warning. The opener runs inside answer so that the dialog handler
        // is already queued when the dialog appears.
        answer(() -> w.call("setBootLogo", new File(DATA, "logo43.png")), pane -> {
            header[0] = pane.getHeaderText();
            press(pane, "OK");
        });
        assertEquals(STRINGS.getString("ratio_warning"), header[0]);
        // After OK on the warning, no bmp is cached for the wrong ratio.
        assertFalse(bmp.exists());
    }

    @Test
    void bootAnimationPlaysAndPausesAndKeepsOnlyOneFile() throws Exception {
        MainWindow w = new MainWindow();
        ImageView view = w.field("animImageView");
        File zip = new File(CUSTOMIZED, "bootanimation.zip");
        File mp4 = new File(CUSTOMIZED, "boot.mp4");
        // The false argument is passed through to setAnimation unchanged. Loading the zip puts a
        // cover image 320 wide in the view and copies the zip into the cache.
        w.call("setAnimation", new File(DATA, "bootanimation.zip"), false);
        Image cover = view.getImage();
        assertEquals(320, cover.getWidth());
        assertTrue(zip.exists());

        // The first call starts playback. After the wait, the view must hold a different Image
        // object, showing that frames are being swapped in.
        fx(() -> w.controller.onPlayAnimation());
        Thread.sleep(700);
        assertNotSame(cover, view.getImage());
        // The second call pauses. Seeing the same Image object 600 ms later shows that no further
        // frames were shown.
        fx(() -> w.controller.onPlayAnimation());
        Image paused = view.getImage();
        Thread.sleep(600);
        assertSame(paused, view.getImage());

        // Loading an mp4 deletes the cached zip and hands playback to the MediaView, so only one
        // animation file exists at a time.
        w.call("setAnimation", new File(DATA, "boot.mp4"), false);
        assertTrue(mp4.exists());
        assertFalse(zip.exists());
        assertNotNull(w.<MediaView>field("animMediaView").getMediaPlayer());

        // Deleting must remove the mp4 and detach the media player.
        fx(() -> w.controller.onDeleteAnimClick());
        assertFalse(mp4.exists());
        assertNull(w.<MediaView>field("animMediaView").getMediaPlayer());
    }

    @Test
    void preinstalledAppIsReadSkippedWhenListedAndDeletedEverywhere() throws Exception {
        MainWindow w = new MainWindow();
        // alpha.apk is chosen twice, yet the list must hold two items, so a repeated apk is
        // skipped. Each chooser future is awaited so the next add starts only after the previous
        // handler returned.
        for (String apk : List.of("alpha.apk", "beta.apk", "alpha.apk")) {
            withChooser(w.controller::onAddAppClick, new File(DATA, apk)).get(20, TimeUnit.SECONDS);
        }
        ListView<AppItem> list = w.field("preinstallListView");
        // Labels and main class names are expected to be read from inside the apks.
        assertEquals(List.of("Alpha", "Beta"), list.getItems().stream().map(AppItem::getLabel).collect(Collectors.toList()));
        assertEquals("com.example.alpha.Main", list.getItems().get(0).getClassName());
        assertEquals("com.example.beta.Main", list.getItems().get(1).getClassName());

        GridPane fav = w.field("favGridPane");
        GridPane hotkeys = w.field("hotkeyGridPane");
        // Beta is bound to the first favourite, the first hotkey and the start-up app, so its
        // deletion can be checked against all three.
        pick(fav.getChildren().get(0), "Beta");
        pick(hotkeys.getChildren().get(0), "Beta");
        pick(w.field("launcherBox"), "Beta");
        fx(() -> {
            // Index 1 is Beta, which was added second.
            list.getSelectionModel().select(1);
            w.controller.onDelAppClick();
        });
        // Deleting must remove the apk from the list and from preinstall-private, and reset every
        // slot that pointed at it to its empty caption.
        assertEquals(1, list.getItems().size());
        assertFalse(new File(CUSTOMIZED, "preinstall-private/beta.apk").exists());
        assertEquals(STRINGS.getString("click_to_add"), cellText(fav, 0));
        assertEquals(STRINGS.getString("click_to_set"), cellText(hotkeys, 0));
        assertEquals(STRINGS.getString("click_to_select"), w.<Label>field("launcherLabel").getText());
    }

    @Test
    void apksOverOneHundredMegabytesInTotalAreRefused() throws Exception {
        MainWindow w = new MainWindow();
        File big = new File(tempDir, "big.apk");
        // setLength gives a file of 100 * 1024 * 1024 = 104,857,600 bytes without writing its
        // contents. Nothing was added before it, so this size alone must trip the limit.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(100 * 1024 * 1024);
        }
        withChooser(w.controller::onAddAppClick, big).get(20, TimeUnit.SECONDS);
        // The refusal shows an alert headed exceed_max_msg, and nothing is added to the list.
        assertEquals(STRINGS.getString("exceed_max_msg"), closeAlert());
        assertTrue(w.<ListView<AppItem>>field("preinstallListView").getItems().isEmpty());
    }

    @Test
    void favouritesArePickedRenamedAndRemoved() throws Exception {
        MainWindow w = new MainWindow();
        GridPane fav = w.field("favGridPane");
        // Filling slot 0 moves the add slot to index 1.
        pick(fav.getChildren().get(0), "Settings");
        // The add slot offers only apps that are no favourites yet.
        boolean[] offered = new boolean[1];
        // Cancel closes the chooser without picking anything.
        answer(fav.getChildren().get(1), pane -> {
            @SuppressWarnings("unchecked")
            ListView<AppItem> list = (ListView<AppItem>) pane.getContent();
            offered[0] = list.getItems().stream().anyMatch(app -> app.getLabel().equals("Settings"));
            press(pane, "Cancel");
        });
        assertFalse(offered[0]);
        // Clicking a filled favourite opens a dialog holding a TextField. Saving it changes the
        // caption shown in the grid.
        answer(fav.getChildren().get(0), pane -> {
            ((TextField) pane.getContent()).setText("Prefs");
            press(pane, STRINGS.getString("save"));
        });
        assertEquals("Prefs", cellText(fav, 0));
        w.call("saveFavAppConfig");
        // The saved xml carries the new label, while the package stays that of the picked Settings
        // app.
        assertTrue(read("tvcustomizer.xml").contains("<app label=\"Prefs\" package=\"com.android.tv.settings\"/>"));

        // Remove leaves only the add slot in the grid again.
        answer(fav.getChildren().get(0), pane -> press(pane, STRINGS.getString("remove")));
        assertEquals(1, fav.getChildren().size());
        assertEquals(STRINGS.getString("click_to_add"), cellText(fav, 0));
    }

    @Test
    void hotkeyIsBoundAndUnbound() throws Exception {
        MainWindow w = new MainWindow();
        GridPane hotkeys = w.field("hotkeyGridPane");
        // Hotkey slot 0 is saved under the event name Red.
        pick(hotkeys.getChildren().get(0), "YouTube");
        assertEquals("YouTube", cellText(hotkeys, 0));
        w.call("saveHotkeyConfig");
        assertTrue(read("hotkey.xml").contains("<hotkey name=\"Red\" package=\"com.google.android.youtube.tv\""));

        // Picking the None entry unbinds the slot. Its saved element then keeps the name but has
        // no package attribute.
        pick(hotkeys.getChildren().get(0), "None");
        assertEquals(STRINGS.getString("click_to_set"), cellText(hotkeys, 0));
        w.call("saveHotkeyConfig");
        assertTrue(read("hotkey.xml").contains("<hotkey name=\"Red\"/>"));
    }

    @Test
    void iptvProtocolShowsItsPaneAndAccountComesBack() throws Exception {
        MainWindow w = new MainWindow();
        ComboBox<String> protocol = w.field("protocolComboBox");
        fx(() -> {
            // Protocol index 1 is expected to show the stalk pane, hide the xtream pane, and, with
            // account choice 3, leave the name editable and the password read-only.
            protocol.getSelectionModel().select(1);
            w.<ComboBox<String>>field("stalkAccountNameComboBox").getSelectionModel().select(3);
            w.<TextField>field("stalkServerNameTextField").setText("Home");
            w.<TextField>field("stalkCustomizeNameTextField").setText("user1");
        });
        assertTrue(w.<GridPane>field("stalkPane").isVisible());
        assertFalse(w.<GridPane>field("xtreamPane").isVisible());
        assertTrue(w.<TextField>field("stalkCustomizeNameTextField").isEditable());
        assertFalse(w.<TextField>field("stalkCustomizePasswordTextField").isEditable());
        // After saving, the protocol is switched and the name blanked, so loadLemonAccount must
        // restore both from disk.
        w.call("saveLemonAccount");

        fx(() -> {
            protocol.getSelectionModel().select(0);
            w.<TextField>field("stalkCustomizeNameTextField").setText("");
        });
        assertFalse(w.<GridPane>field("stalkPane").isVisible());
        w.call("loadLemonAccount");
        assertEquals(1, protocol.getSelectionModel().getSelectedIndex());
        assertEquals("Home", w.<TextField>field("stalkServerNameTextField").getText());
        assertEquals("user1", w.<TextField>field("stalkCustomizeNameTextField").getText());
    }

    @Test
    void startUpAppIsChosenSavedAndCleared() throws Exception {
        MainWindow w = new MainWindow();
        pick(w.field("launcherBox"), "Netflix");
        assertEquals("Netflix", w.<Label>field("launcherLabel").getText());
        w.call("saveOtherConfig");
        // The start-up app is stored as JSON keyed by package_name.
        assertTrue(read("prelaunch_app.json").contains("\"package_name\":\"com.netflix.ninja\""));

        // Clearing must reset the caption and delete the json file.
        fx(() -> w.controller.onDelLauncherAppClick());
        assertEquals(STRINGS.getString("click_to_select"), w.<Label>field("launcherLabel").getText());
        assertFalse(new File(CUSTOMIZED, "prelaunch_app.json").exists());
    }

    @Test
    void savedDatOpensWithEverySectionBack() throws Exception {
        MainWindow w = new MainWindow();
        // A .dat saved from an untouched window, opened at the end to check that a file without
        // sections clears the window.
        File empty = new File(tempDir, "empty.dat");
        // This future is not awaited; closeAlert waits for the success alert instead.
        withChooser(w.controller::onMenuSaveClick, empty);
        assertEquals(STRINGS.getString("save_success"), closeAlert());
        withChooser(w.controller::onAddAppClick, new File(DATA, "alpha.apk")).get(20, TimeUnit.SECONDS);
        w.call("setBootLogo", new File(DATA, "logo169.png"));
        w.call("setAnimation", new File(DATA, "bootanimation.zip"), false);
        pick(w.<GridPane>field("favGridPane").getChildren().get(0), "Alpha");
        answer(w.<GridPane>field("favGridPane").getChildren().get(0), pane -> {
            ((TextField) pane.getContent()).setText("Mine");
            press(pane, STRINGS.getString("save"));
        });
        // Hotkey slot 1 is used so the restore is checked at an index other than 0.
        pick(w.<GridPane>field("hotkeyGridPane").getChildren().get(1), "Alpha");
        pick(w.field("launcherBox"), "Alpha");
        fx(() -> {
            w.<TextField>field("devNameTextField").setText("Box");
            w.<ComboBox<String>>field("protocolComboBox").getSelectionModel().select(2);
            w.<TextField>field("xtreamServerNameTextField").setText("Xs");
        });
        File dat = new File(tempDir, "box.dat");
        // The success alert is closed before the future is awaited, since that future completes
        // only when the handler returns.
        var saved = withChooser(w.controller::onMenuSaveClick, dat);
        assertEquals(STRINGS.getString("save_success"), closeAlert());
        saved.get(20, TimeUnit.SECONDS);

        // Opening replaces what the window held: an added apk and an earlier open.
        MainWindow opened = new MainWindow();
        // beta.apk is added first so opening must drop it. The file is opened twice, so a second
        // open must not duplicate Alpha or its size.
        withChooser(opened.controller::onAddAppClick, new File(DATA, "beta.apk")).get(20, TimeUnit.SECONDS);
        withChooser(opened.controller::onMenuOpenClick, dat).get(20, TimeUnit.SECONDS);
        withChooser(opened.controller::onMenuOpenClick, dat).get(20, TimeUnit.SECONDS);
        assertEquals(List.of("Alpha"), opened.<ListView<AppItem>>field("preinstallListView").getItems().stream()
                .map(AppItem::getLabel).collect(Collectors.toList()));
        // totalApkSize equals alpha.apk's length alone, so opening resets the running total rather
        // than adding to it.
        assertEquals(new File(DATA, "alpha.apk").length(), opened.<Long>field("totalApkSize"));
        // Two children: the favourite captioned Mine plus the add slot.
        assertEquals(2, opened.<GridPane>field("favGridPane").getChildren().size());
        assertEquals("Box", opened.<TextField>field("devNameTextField").getText());
        assertEquals(1920, opened.<ImageView>field("logoImageView").getImage().getWidth());
        assertEquals(320, opened.<ImageView>field("animImageView").getImage().getWidth());
        assertEquals("Mine", cellText(opened.field("favGridPane"), 0));
        assertEquals("Alpha", cellText(opened.field("hotkeyGridPane"), 1));
        assertEquals("Alpha", opened.<Label>field("launcherLabel").getText());
        assertEquals(2, opened.<ComboBox<String>>field("protocolComboBox").getSelectionModel().getSelectedIndex());
        assertEquals("Xs", opened.<TextField>field("xtreamServerNameTextField").getText());

        // An opened favourite is edited like a picked one, without renaming the preinstalled app.
        answer(opened.<GridPane>field("favGridPane").getChildren().get(0), pane -> {
            ((TextField) pane.getContent()).setText("Ours");
            press(pane, STRINGS.getString("save"));
        });
        // Only the caption changes; the list item keeps the label Alpha.
        assertEquals("Ours", cellText(opened.field("favGridPane"), 0));
        assertEquals("Alpha", opened.<ListView<AppItem>>field("preinstallListView").getItems().get(0).getLabel());

        // Deleting an imported app also unbinds what the opened file bound to it.
        fx(() -> {
            opened.<ListView<AppItem>>field("preinstallListView").getSelectionModel().select(0);
            opened.controller.onDelAppClick();
        });
        // Hotkey slot 1 and the start-up app, both restored from the file, must lose their binding
        // to the deleted app.
        assertEquals(STRINGS.getString("click_to_set"), cellText(opened.field("hotkeyGridPane"), 1));
        assertEquals(STRINGS.getString("click_to_select"), opened.<Label>field("launcherLabel").getText());
        // Saving after the delete must write no binding for the alpha package.
        opened.call("saveHotkeyConfig");
        assertFalse(read("hotkey.xml").contains("com.example.alpha"));

        // A file without a section clears what the window showed of it.
        withChooser(opened.controller::onMenuOpenClick, dat).get(20, TimeUnit.SECONDS);
        // The .dat with content is opened first, so the empty one has something to clear.
        withChooser(opened.controller::onMenuOpenClick, empty).get(20, TimeUnit.SECONDS);
        assertEquals("", opened.<TextField>field("devNameTextField").getText());
        assertNull(opened.<ImageView>field("logoImageView").getImage());
        assertNull(opened.<ImageView>field("animImageView").getImage());
        assertEquals(STRINGS.getString("click_to_set"), cellText(opened.field("hotkeyGridPane"), 1));
        assertEquals(STRINGS.getString("click_to_select"), opened.<Label>field("launcherLabel").getText());
    }

    @Test
    void openingAFileThatIsNoDatShowsAnErrorAndKeepsTheWindow() throws Exception {
        MainWindow w = new MainWindow();
        fx(() -> w.<TextField>field("devNameTextField").setText("Kept"));
        // A png is not a .dat. The open_error alert is closed, and then the handler's future is
        // awaited before checking that the field kept its text.
        var opened = withChooser(w.controller::onMenuOpenClick, new File(DATA, "logo43.png"));
        assertEquals(STRINGS.getString("open_error"), closeAlert());
        opened.get(20, TimeUnit.SECONDS);
        assertEquals("Kept", w.<TextField>field("devNameTextField").getText());
    }
}
