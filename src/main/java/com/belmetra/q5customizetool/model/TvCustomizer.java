/*
 * Collects favourites as label and package pairs in insertion order and writes them with StAX as
 * app elements under a favourites root. Reading back uses two static parsers over the same file:
 * one returns package names in document order, the other maps each package to its label, so
 * callers combine the two to rebuild the list. No class names are stored, so favourites are keyed
 * by package alone.
 */
package com.belmetra.q5customizetool.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The favourite apps in display order, saved as tvcustomizer.xml.
 */
public class TvCustomizer {
    /**
     * Each entry is {label, packageName}. addApp does not check for duplicates, so the same
     * package can be written twice.
     */
    private final List<String[]> appList = new ArrayList<>();

    public void addApp(String label, String packageName) {
        appList.add(new String[] {label, packageName});
    }

    public void saveToFile(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("favourites");
            for (String[] app : appList) {
                writer.writeEmptyElement("app");
                writer.writeAttribute("label", app[0]);
                // The writer escapes attribute values, so labels may contain quotes or ampersands.
                writer.writeAttribute("package", app[1]);
            }
            // writeEndDocument closes the still-open favourites element, so no explicit end tag is
            // written.
            writer.writeEndDocument();
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The favourites' package names in saved order.
     */
    public static List<String> loadFromFile(File file) {
        List<String> packageList = new ArrayList<>();
        try {
            NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getElementsByTagName("app");
            for (int i = 0; i < apps.getLength(); i++) {
                // An app element without a package attribute adds an empty string to the list.
                packageList.add(((Element) apps.item(i)).getAttribute("package"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return packageList;
    }

    /**
     * The favourites' saved labels by package name.
     */
    public static Map<String, String> loadLabels(File file) {
        Map<String, String> labelMap = new HashMap<>();
        try {
            NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getElementsByTagName("app");
            for (int i = 0; i < apps.getLength(); i++) {
                Element app = (Element) apps.item(i);
                // When a package is listed twice, the label of its last occurrence is kept.
                labelMap.put(app.getAttribute("package"), app.getAttribute("label"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return labelMap;
    }
}
