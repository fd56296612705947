/*
 * Parses builtin_apps.xml in the config directory into AppItems, one per app element, read once in
 * the constructor. The getter returns that same mutable list.
 */
package com.belmetra.q5customizetool.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The apps the box already has, from builtin_apps.xml in the config directory. Icon paths there
 * are relative to that directory.
 */
public class BuiltInApp {
    private final List<AppItem> appList = new ArrayList<>();

    public BuiltInApp(File configDir) {
        try {
            NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(configDir, "builtin_apps.xml")).getElementsByTagName("app");
            for (int i = 0; i < apps.getLength(); i++) {
                Element app = (Element) apps.item(i);
                // Icon paths resolve against configDir and are passed as file URIs. A missing file
                // gives an Image in error state rather than an exception.
                Image icon = new Image(new File(configDir, app.getAttribute("icon")).toURI().toString());
                appList.add(new AppItem(app.getAttribute("label"), icon,
                        app.getAttribute("package"), app.getAttribute("class")));
            }
        } catch (Exception e) {
            // Any parse or I/O failure aborts construction with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public List<AppItem> getAppList() {
        return appList;
    }
}
