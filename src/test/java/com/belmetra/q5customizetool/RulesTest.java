/*
 * Checks three rules without the window: a .dat round trip through Crypto, defaults for account
 * fields missing from JSON, and hotkey loading that matches saved entries by event name.
 */
package com.belmetra.q5customizetool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belmetra.q5customizetool.model.Hotkey;
import com.belmetra.q5customizetool.model.LemonAccount;
import com.belmetra.q5customizetool.utils.Crypto;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    File tempDir;

    @Test
    void datDecryptsToTheSameBytesAndAForeignFileFails() throws Exception {
        // An apk serves as arbitrary binary input. Decryption must return identical bytes, and
        // decrypting a file that was never encrypted must throw.
        File plain = new File("src/test/resources/alpha.apk");
        File dat = new File(tempDir, "a.dat");
        File back = new File(tempDir, "a.zip");
        Crypto.encryptFile(plain, dat);
        Crypto.decryptFile(dat, back);
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
        assertThrows(Exception.class, () -> Crypto.decryptFile(plain, back));
    }

    @Test
    void accountFieldsNotSavedLoadAsDefaults() throws Exception {
        File json = new File(tempDir, "iptvaccount.json");
        // Only protocol and url are written; the other fields must load as an empty string and 0.
        Files.writeString(json.toPath(), "{\"protocol\":3,\"url\":\"http://list\"}");
        LemonAccount account = new LemonAccount();
        account.loadFromFile(json);
        assertEquals(3, account.protocol);
        assertEquals("http://list", account.url);
        assertEquals("", account.serverName);
        assertEquals(0, account.passwordType);
    }

    @Test
    void hotkeyBindingsLoadByEventNameAndOthersAreUnbound() throws Exception {
        // Built from the project's config template. Slot 0 is bound first so the load can be seen
        // to reset it.
        Hotkey hotkey = new Hotkey(new File("config/hotkey.xml"));
        hotkey.setHotkeyApp(0, "old.pkg", "old.pkg.Main");
        File saved = new File(tempDir, "hotkey.xml");
        // The saved file names only Blue. It loads into index 3 by name, and slot 0, absent from
        // the file, comes back unbound.
        Files.writeString(saved.toPath(), "<hotkeys><hotkey name=\"Blue\" package=\"p\" class=\"p.Main\"/></hotkeys>");
        hotkey.loadFromFile(saved);
        assertNull(hotkey.getHotkeyList().get(0).packageName);
        assertEquals("Blue", hotkey.getHotkeyList().get(3).name);
        assertEquals("p.Main", hotkey.getHotkeyList().get(3).className);
    }
}
