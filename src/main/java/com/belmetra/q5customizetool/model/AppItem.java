/*
 * Holds one Android app's label, icon, package and launcher class, built either from given values
 * or by reading an apk. The apk constructor takes the label and package from the manifest
 * metadata, decodes the icon unless it is an XML drawable, falls back to the bundled app.png, and
 * finds the launcher activity by parsing the manifest XML with DOM. Identity rests on package and
 * class only, so sets and list lookups match apps whatever their label or icon.
 */
package com.belmetra.q5customizetool.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Objects;

import javafx.scene.image.Image;
import javax.xml.parsers.DocumentBuilderFactory;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;
import net.dongliu.apk.parser.bean.Icon;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An app that can be preinstalled, made a favourite, bound to a hotkey or launched at start-up.
 * Two items are equal when package and class name are, whatever their labels.
 */
public class AppItem {
    private String label;
    private Image icon;
    private String packageName;
    private String className;

    public AppItem(String label, Image icon, String packageName, String className) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.className = className;
    }

    /**
     * Reads label, package, icon and launcher activity from an apk.
     */
    public AppItem(File apk) throws IOException {
        try (ApkFile apkFile = new ApkFile(apk)) {
            ApkMeta meta = apkFile.getApkMeta();
            label = meta.getLabel();
            packageName = meta.getPackageName();
            Icon apkIcon = apkFile.getIconFile();
            // XML icons are drawables that JavaFX Image cannot decode, so only bitmap icon data is
            // used.
            if (apkIcon != null && apkIcon.getData() != null && !apkIcon.getPath().endsWith(".xml")) {
                icon = new Image(new ByteArrayInputStream(apkIcon.getData()));
            }
            // Covers both a missing icon and bitmap data that failed to decode.
            if (icon == null || icon.isError()) {
                icon = new Image("/app.png");
            }
            // packageName must already be set here, because relative activity names are resolved
            // against it.
            className = findLauncherClass(apkFile.getManifestXml());
        }
    }

    /**
     * The activity (or alias) whose intent filter has action MAIN and a launcher category.
     */
    private String findLauncherClass(String manifestXml) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(manifestXml)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        // getElementsByTagName searches the whole document, so the first matching intent filter in
        // document order wins, whatever element declares it.
        NodeList filters = doc.getElementsByTagName("intent-filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            if (hasName(filter, "action", "android.intent.action.MAIN")
                    && (hasName(filter, "category", "android.intent.category.LAUNCHER")
                    || hasName(filter, "category", "android.intent.category.LEANBACK_LAUNCHER"))) {
                // The filter's parent is the component that declares it. getAttribute returns an
                // empty string when that component has no android:name.
                String name = ((Element) filter.getParentNode()).getAttribute("android:name");
                // A leading dot marks a name relative to the package, e.g. package com.example
                // with .MainActivity gives com.example.MainActivity.
                return name.startsWith(".") ? packageName + name : name;
            }
        }
        // With no launcher entry, className stays null, and equality then compares a null class.
        return null;
    }

    private static boolean hasName(Element parent, String tag, String name) {
        // Searches all descendants, not only direct children, and matches the attribute by its
        // literal prefixed name android:name.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name.equals(((Element) nodes.item(i)).getAttribute("android:name"))) {
                return true;
            }
        }
        return false;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Image getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public AppItem clone() {
        // The new item shares the same Image object; only its fields are separate, so changing its
        // label does not affect this item.
        return new AppItem(label, icon, packageName, className);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppItem)) {
            return false;
        }
        AppItem other = (AppItem) o;
        return Objects.equals(packageName, other.packageName)
                && Objects.equals(className, other.className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, className);
    }
}
