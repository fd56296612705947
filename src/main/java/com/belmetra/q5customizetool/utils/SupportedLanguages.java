/*
 * Parses a language list file into label and Locale pairs in document order, one per language
 * element. Any parse or I/O error is rethrown unchecked.
 */
package com.belmetra.q5customizetool.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the languages offered in the combo: language elements with language, country and label.
 */
public class SupportedLanguages {
    /**
     * label is the display text, and locale is the value that the label selects.
     */
    public static class Language {
        public String label;
        public Locale locale;
    }

    public static List<Language> getLocaleList(File file) {
        List<Language> list = new ArrayList<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getElementsByTagName("language");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                Language language = new Language();
                language.label = element.getAttribute("label");
                // A missing attribute reads as an empty string, e.g. language fr with no country
                // gives the plain fr locale.
                language.locale = new Locale(element.getAttribute("language"),
                        element.getAttribute("country"));
                list.add(language);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
