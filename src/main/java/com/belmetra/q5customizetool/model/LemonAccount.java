/*
 * Holds the IPTV account settings as public fields and round-trips them through a flat JSON
 * object. saveToFile writes every field under a snake_case key. loadFromFile keeps a field's
 * current value whenever its key is absent or cannot be converted, so a partial file overrides
 * only what it names.
 */
package com.belmetra.q5customizetool.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The IPTV account, saved as iptvaccount.json. protocol indexes PROTOCOL_NAMES; the two type
 * fields index the MAC combos, where 3 means the matching extra text is used.
 */
public class LemonAccount {
    /**
     * The position of each name is the value stored in protocol, so reordering this array changes
     * what saved files mean.
     */
    public static String[] PROTOCOL_NAMES = {"None", "Stalker", "Xtream", "Playlist"};

    public int protocol;
    public String serverName = "";
    public String url = "";
    public int userNameType;
    public String userNameExtra = "";
    public int passwordType;
    public String passwordExtra = "";

    public void saveToFile(File file) {
        JSONObject json = new JSONObject();
        json.put("protocol", protocol);
        json.put("server_name", serverName);
        json.put("url", url);
        json.put("user_name_type", userNameType);
        json.put("user_name_extra", userNameExtra);
        json.put("password_type", passwordType);
        json.put("password_extra", passwordExtra);
        try {
            // Creates or overwrites the whole file; an I/O failure is rethrown unchecked.
            Files.writeString(file.toPath(), json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void loadFromFile(File file) {
        JSONObject json;
        try {
            // Only I/O errors are wrapped here. Malformed JSON surfaces as the library's own
            // JSONException.
            json = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Each opt call passes the current value as the fallback, e.g. a file holding only
        // {"url":"x"} changes url and leaves protocol as it was.
        protocol = json.optInt("protocol", protocol);
        serverName = json.optString("server_name", serverName);
        url = json.optString("url", url);
        userNameType = json.optInt("user_name_type", userNameType);
        userNameExtra = json.optString("user_name_extra", userNameExtra);
        passwordType = json.optInt("password_type", passwordType);
        passwordExtra = json.optString("password_extra", passwordExtra);
    }
}
