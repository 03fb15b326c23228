/*
 * Flattens an XML string into its leaf elements with Android's pull parser and names each leaf by
 * the dotted path from the root. Three stacks are kept in step and hold the open elements. A start
 * tag pushes onto all three and marks its parent as having a child, and text goes to the innermost
 * buffer. An end tag pops all three and keeps the entry only when no element opened inside it.
 */
package com.zenlavik.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class XmlParser {

    /**
     * Returns one entry per element that has no child element, in document order, with its text
     * trimmed and its attributes; null when text is not well-formed XML. For example
     * "&lt;Function&gt;&lt;Status&gt;0&lt;/Status&gt;&lt;/Function&gt;" gives "Function.Status" = "0".
     */
    public static ArrayList<XmlEntry> parse(String text) {
        ArrayList<XmlEntry> entries = new ArrayList<>();
        // One open element each: its entry, its text so far, and whether a child element opened.
        ArrayList<XmlEntry> open = new ArrayList<>();
        ArrayList<StringBuilder> texts = new ArrayList<>();
        ArrayList<Boolean> parents = new ArrayList<>();
        // Stays false when the input ends without any start tag, so that case returns null like a
        // parse error instead of an empty list.
        boolean rootSeen = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    int depth = open.size();
                    String name = parser.getName();
                    if (depth > 0) {
                        // The depth is read before this element is pushed, so the name builds on
                        // the parent's full path: Cmd inside Function becomes Function.Cmd, and
                        // Status inside that would become Function.Cmd.Status.
                        name = open.get(depth - 1).name + "." + name;
                        // A parent marked here is dropped when it closes, so any text that sits
                        // beside child elements never reaches the result.
                        parents.set(depth - 1, true);
                    }
                    XmlEntry entry = new XmlEntry(name, "");
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        entry.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    open.add(entry);
                    texts.add(new StringBuilder());
                    parents.add(false);
                    rootSeen = true;
                } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    // Text outside every element is skipped. An element whose text arrives in
                    // several TEXT events gets all of them joined before the trim at its end tag.
                    texts.get(texts.size() - 1).append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    // The three stacks always have the same size, so one index reaches the same
                    // element's entry, text and child flag.
                    int last = open.size() - 1;
                    XmlEntry entry = open.remove(last);
                    String value = texts.remove(last).toString().trim();
                    // The value is set only here because a leaf's whole text is known only at its
                    // end tag.
                    if (!parents.remove(last)) {
                        entry.value = value;
                        entries.add(entry);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return rootSeen ? entries : null;
    }
}
