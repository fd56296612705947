package com.belmetra.q5customizetool.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The remote's hotkey events and the app each one starts. The config file and a saved file share
 * one format: hotkey elements with a name and, when bound, package and class attributes.
 */
public class Hotkey {
    public static class HotkeyEvent {
        public String name;
        public String packageName;
        public String className;
    }

    private final List<HotkeyEvent> hotkeyList = new ArrayList<>();

    public Hotkey(File file) {
        for (Element element : readEvents(file)) {
            HotkeyEvent event = new HotkeyEvent();
            event.name = element.getAttribute("name");
            hotkeyList.add(event);
        }
    }

    public List<HotkeyEvent> getHotkeyList() {
        return hotkeyList;
    }

    /**
     * Binds the event at position, or unbinds it when packageName is null.
     */
    public void setHotkeyApp(int position, String packageName, String className) {
        HotkeyEvent event = hotkeyList.get(position);
        event.packageName = packageName;
        event.className = className;
    }

    public void saveToFile(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("hotkeys");
            for (HotkeyEvent event : hotkeyList) {
                writer.writeEmptyElement("hotkey");
                writer.writeAttribute("name", event.name);
                if (event.packageName != null) {
                    writer.writeAttribute("package", event.packageName);
                    writer.writeAttribute("class", event.className == null ? "" : event.className);
                }
            }
            writer.writeEndDocument();
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes each event's binding from the saved event of the same name; events the file does not
     * bind are left unbound.
     */
    public void loadFromFile(File file) {
        List<Element> saved = readEvents(file);
        for (HotkeyEvent event : hotkeyList) {
            event.packageName = null;
            event.className = null;
            for (Element element : saved) {
                if (event.name.equals(element.getAttribute("name")) && element.hasAttribute("package")) {
                    event.packageName = element.getAttribute("package");
                    event.className = element.getAttribute("class");
                }
            }
        }
    }

    private static List<Element> readEvents(File file) {
        List<Element> list = new ArrayList<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getElementsByTagName("hotkey");
            for (int i = 0; i < nodes.getLength(); i++) {
                list.add((Element) nodes.item(i));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
