/*
 * Turns a server XML reply into a flat map of the field names and texts inside its ret element,
 * and decides success from the code field. Failures never throw: they leave the map empty or only
 * partly filled.
 */
package com.jalvoria.tools;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the fields of Root/ret in a server reply for the screens that need only those.
 */
public class RetParser {

    /**
     * The text of each child of ret by tag name; empty when the reply is missing or unreadable.
     */
    public static Map<String, String> parse(String content) {
        Map<String, String> ret = new HashMap<String, String>();
        if (content == null || content.length() == 0) {
            return ret;
        }
        try {
            XmlReader parser = new XmlReader(new StringReader(content));
            parser.next();
            // A reply whose first element is not Root throws here, so the empty map is returned.
            parser.require(XmlPullParser.START_TAG, "Root");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if ("ret".equals(parser.getName())) {
                    // Example: <ret><code>0</code><balance>12</balance></ret> gives code=0 and
                    // balance=12; an empty <msg/> maps to ""; a repeated tag keeps its last text.
                    while (parser.next() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        parser.next();
                        ret.put(name, parser.readText());
                        parser.require(XmlPullParser.END_TAG, name);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** True when the reply's code is "0". */
    public static boolean ok(Map<String, String> ret) {
        return "0".equals(ret.get("code"));
    }
}
