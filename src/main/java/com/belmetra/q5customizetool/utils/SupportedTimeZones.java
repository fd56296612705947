/*
 * Parses a time zone list file into label and TimeZone pairs in document order, one per timezone
 * element. Any parse or I/O error is rethrown unchecked.
 */
package com.belmetra.q5customizetool.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the time zones offered in the combo: timezone elements with an id and a label.
 */
public class SupportedTimeZones {
    public static class NamedTimeZone {
        public String label;
        public TimeZone timeZone;
    }

    public static List<NamedTimeZone> getTimeZoneList(File file) {
        List<NamedTimeZone> list = new ArrayList<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getElementsByTagName("timezone");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                NamedTimeZone tz = new NamedTimeZone();
                tz.label = element.getAttribute("label");
                // TimeZone.getTimeZone does not fail on bad input: an unknown or empty id yields
                // GMT, so a wrong id in the file shows up as GMT rather than as an error.
                tz.timeZone = TimeZone.getTimeZone(element.getAttribute("id"));
                list.add(tz);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
