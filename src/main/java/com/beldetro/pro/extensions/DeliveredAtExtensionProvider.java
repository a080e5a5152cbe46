/*
 * Builds a DeliveredAtExtensionElement from the seconds written as the element's text.
 */
package com.beldetro.pro.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads <deliveredAt>seconds</deliveredAt> back into a DeliveredAtExtensionElement.
 */
public class DeliveredAtExtensionProvider extends ExtensionElementProvider<DeliveredAtExtensionElement> {

    @Override
    public DeliveredAtExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        // Whitespace around the number is trimmed. Empty or non-numeric text makes parseLong throw
        // NumberFormatException, which escapes parse.
        return new DeliveredAtExtensionElement(Long.parseLong(parser.nextText().trim()));
    }
}
