/*
 * Thin wrapper over Android's pull parser for the app's reply parsers, exposing only the calls
 * they use. Parsers call next to advance, require to assert where they stand, and readText to take
 * an element's content.
 */
package com.jalvoria.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

/**
 * A pull parser over the server's XML replies. next() passes over text that is only white
 * space, so the parsers see tags directly after tags.
 */
public class XmlReader {
    private final XmlPullParser parser;

    public XmlReader(Reader reader) {
        parser = Xml.newPullParser();
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            // Turned into an unchecked exception so that building a reader needs no
            // checked-exception handling.
            throw new IllegalArgumentException(e);
        }
    }

    public int next() throws XmlPullParserException, IOException {
        int type = parser.next();
        // Stops at the first event that is not blank text, so text such as " 12 " still comes back
        // with its spaces.
        while (type == XmlPullParser.TEXT && parser.isWhitespace()) {
            type = parser.next();
        }
        return type;
    }

    public void require(int type, String name) throws XmlPullParserException, IOException {
        // The null namespace lets any namespace match, so only the type and name are checked.
        parser.require(type, null, name);
    }

    public String getName() {
        return parser.getName();
    }

    public String getText() {
        return parser.getText();
    }

    /**
     * Returns the current text and moves past it, or "" when the element is empty.
     */
    public String readText() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.TEXT) {
            return "";
        }
        String text = parser.getText();
        // Afterwards the parser stands on the next event that is not blank text, usually the
        // element's end tag.
        next();
        return text;
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }
}
