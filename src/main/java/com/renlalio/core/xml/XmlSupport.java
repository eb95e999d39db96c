/*
 * XML support that the start loads on a thread of its own: loading it readies the XML parser
 * factories, so the first file read later does not wait for them.
 */
package com.renlalio.core.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

public class XmlSupport {

    static {
        DocumentBuilderFactory.newInstance();
        SAXParserFactory.newInstance();
    }
}
