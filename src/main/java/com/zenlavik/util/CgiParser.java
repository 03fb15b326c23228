/*
 * Turns an AIT reply into a list of XmlEntry values, handing XML to XmlParser and splitting line
 * replies itself.
 */
package com.zenlavik.util;

import java.util.ArrayList;

public class CgiParser {

    /**
     * Parses an AIT reply. A file listing is XML and goes to XmlParser. Any other reply is lines:
     * the camera's error number, a word, then one "Name=Value" line per property. The number
     * becomes the entry "FNCgiErrorCode", each "Name=Value" line (split at the first "=") an entry.
     * Null when the first line is no number.
     */
    public static ArrayList<XmlEntry> parse(String text) {
        // Leading whitespace is ignored when looking for XML.
        if (text.trim().startsWith("<")) {
            return XmlParser.parse(text);
        }
        // Splits on both "\n" and "\r\n"; empty text gives one empty line, which is not a number,
        // so the result is null.
        String[] lines = text.split("\r?\n");
        String errorCode = lines[0].trim();
        try {
            Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            return null;
        }
        ArrayList<XmlEntry> entries = new ArrayList<>();
        entries.add(new XmlEntry("FNCgiErrorCode", errorCode));
        // "0\nOK\nCamera.Menu.EV=+0.3" gives FNCgiErrorCode=0 and Camera.Menu.EV=+0.3; the "OK"
        // line has no "=" and is skipped.
        for (int i = 1; i < lines.length; i++) {
            int index = lines[i].indexOf('=');
            // index > 0 also skips lines that begin with "=", and splitting at the first "=" lets
            // values contain "=".
            if (index > 0) {
                entries.add(new XmlEntry(lines[i].substring(0, index), lines[i].substring(index + 1)));
            }
        }
        return entries;
    }
}
