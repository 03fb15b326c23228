/*
 * One parsed name/value pair from CgiParser or XmlParser; attributes starts empty, and CgiParser
 * never fills it.
 */
package com.zenlavik.util;

import java.util.HashMap;

/**
 * One named value of a camera reply: for XML an element with no child element, named by the
 * element names from the root joined by "."; for a CGI reply one "Name=Value" line.
 */
public class XmlEntry {
    public String name;
    public String value;
    public HashMap<String, String> attributes = new HashMap<>();

    public XmlEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
