package com.altavio.nexway.gui;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Opens the XMLDecoder documents of the Nexway, pod layouts and sessions. An XMLDecoder document
 * can create any class and call any method, so each document is first checked to hold only the
 * elements, classes and methods that the Nexway's own encoders write.
 */
class NexwayXmlDecoder {

    private static final String PACKAGE = "com.altavio.nexway.gui.";

    private static final Set ELEMENTS = new HashSet(Arrays.asList(new String[] {
            "java", "object", "void", "array", "null", "string", "char", "boolean", "int", "double"
    }));

    /** Classes outside this package that the layouts and sessions hold. */
    private static final Set CLASSES = new HashSet(Arrays.asList(new String[] {
            "java.beans.XMLDecoder", "java.lang.Object", "java.lang.String",
            "java.awt.Dimension", "java.awt.Point", "int"
    }));

    /** The methods besides the setters and adders: getField is how the encoder sets a public field. */
    private static final Set METHODS = new HashSet(Arrays.asList(new String[] {
            "getField", "loadPodGui", "restoreSession"
    }));

    static XMLDecoder newDecoder(InputStream inStream) throws IOException {
        final byte[] doc = inStream.readAllBytes();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new ByteArrayInputStream(doc), new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes atts)
                        throws SAXException {
                    String cls = atts.getValue("class");
                    String method = atts.getValue("method");
                    if (!ELEMENTS.contains(qName)
                            || cls != null && !CLASSES.contains(cls)
                                    && !(cls.startsWith(PACKAGE) && cls.indexOf('.', PACKAGE.length()) < 0)
                            || method != null && !METHODS.contains(method)
                                    && !method.startsWith("set") && !method.startsWith("add")
                            || "class".equals(atts.getValue("property"))) {
                        throw new SAXException("Not allowed in a Nexway file: <" + qName + "> "
                                + (cls != null ? cls + " " : "") + (method != null ? method : ""));
                    }
                }
            });
        } catch (SAXException ex) {
            throw new IOException(ex.getMessage());
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex.getMessage());
        }
        return new XMLDecoder(new ByteArrayInputStream(doc));
    }
}
