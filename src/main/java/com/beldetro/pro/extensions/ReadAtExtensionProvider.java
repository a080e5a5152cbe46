/*
 * Builds a ReadAtExtensionElement from the seconds written as the element's text.
 */
package com.beldetro.pro.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads <readAt>seconds</readAt> back into a ReadAtExtensionElement.
 */
public class ReadAtExtensionProvider extends ExtensionElementProvider<ReadAtExtensionElement> {

    @Override
    public ReadAtExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        // Whitespace is trimmed. Empty or non-numeric text throws NumberFormatException out of
        // parse.
        return new ReadAtExtensionElement(Long.parseLong(parser.nextText().trim()));
    }
}
