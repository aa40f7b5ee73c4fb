/*
 * Builds a CfgConfig from an XML configuration document using a SAX reader. The public parse
 * overloads for a file, a stream and a string all end in the private InputSource overload, which
 * sets up the reader, runs it and turns every SAX or I/O failure into a ConfigException. A fresh
 * CfgXmlContentHandler is installed for each parse and keeps a stack of Elem wrappers. Container
 * elements (root, pod, servos, sensors, digout) create a config object and push a wrapper around
 * it. Leaf elements peek at the top wrapper and set values on its object, and end tags pop only
 * what was pushed. Nesting and required attributes are checked against CfgXmlTags, while unknown
 * attributes are recorded in parseNotes instead of failing the parse.
 */
package com.altavio.usbor.config;

import com.altavio.usbor.ServoProperty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * One instance holds a single reader plus the result and note fields, so each parse call replaces
 * the config and notes left by the previous call.
 */
public class CfgSaxParser {

    /**
     * Assigned by startUsborConfig when the root element opens, then filled in by the handler as
     * child elements arrive; parse(InputSource) returns it once the reader finishes.
     */
    private CfgConfig config = null;
    /**
     * Non-fatal messages, one string per unrecognised attribute, built by noteUnknownAttr and
     * emptied by startDocument at the start of each document.
     */
    private ArrayList parseNotes = new ArrayList();
    /**
     * Created on first use by initXmlReader and kept for later parses; only its content handler is
     * swapped per call.
     */
    private XMLReader xmlReader = null;

    /**
     * Does no work; the XML reader is created lazily by the first parse call, so parser-setup
     * failures surface from parse rather than here.
     */
    public CfgSaxParser() throws ConfigException {}

    /**
     * Builds the reader once and, on every call, attaches a new content handler so each document
     * starts with an empty element stack and an unverified root.
     */
    private void initXmlReader() throws ConfigException {
        if (xmlReader == null) {
            SAXParserFactory saxPsrFactory =
                SAXParserFactory.newInstance();
            // With namespaces off, the handler matches elements and attributes by qName, which
            // carries the name exactly as written in the document.
            saxPsrFactory.setNamespaceAware(false);
            saxPsrFactory.setValidating(false);

            // setFeature throws SAXNotRecognizedException or SAXNotSupportedException, both
            // SAXException subclasses, when the parser cannot honour a feature, so such a parser
            // fails here with a ConfigException instead of reading configs with external entities
            // enabled.
            try {
                // keep external entities out of config files
                saxPsrFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
                saxPsrFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxPsr = saxPsrFactory.newSAXParser();
                xmlReader = saxPsr.getXMLReader();
            }
            catch(SAXException ex) {
                throw new ConfigException("Error creating XML parser: " +
                    ex.getMessage());
            }
            catch (ParserConfigurationException ex) {
                throw new ConfigException("Error creating XML parser: " +
                    ex.getMessage());
            }
        }

        // Runs outside the null check, so reused readers still get a new handler whose stack and
        // rootVerified flag start fresh.
        xmlReader.setContentHandler(new CfgXmlContentHandler());
    }


    /**
     * Opens the file, parses it through the stream overload, and closes the file stream in finally
     * whether parsing succeeded or threw a ConfigException.
     */
    public CfgConfig parse(File configFile)
            throws ConfigException {
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(configFile);
            // The buffered wrapper holds no resource of its own, so closing only the underlying
            // file stream in finally releases the file.
            return parse(new BufferedInputStream(fileStream));
        }
        catch(FileNotFoundException ex) {
            // A missing or unreadable file is reported as a ConfigException with the original
            // exception kept as its cause.
            throw new ConfigException("Error parsing config XML: " + ex.getMessage(),
                ex);
        }
        finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                }
                catch (IOException ex) {
                    // nothing more to do once the file has been read
                }
            }
        }
    }

    /**
     * This overload does not close the stream itself; the caller keeps ownership of it.
     */
    public CfgConfig parse(InputStream configStream)
            throws ConfigException {
        return parse(new InputSource(configStream));
    }

    /**
     * Wraps the text in a character reader, so the parser reads characters directly and no byte
     * decoding takes place.
     */
    public CfgConfig parse(String configXml)
            throws ConfigException {
        return parse(new InputSource(new StringReader(configXml)));
    }


    /**
     * Shared end point of all parse overloads: prepares the reader, runs it synchronously so every
     * handler callback completes before the return, and maps failures to ConfigException.
     */
    private CfgConfig parse(InputSource configXmlSource)
            throws ConfigException {
        initXmlReader();

        try {
            xmlReader.parse(configXmlSource);
            // Returns what startUsborConfig stored; if the root closed normally, endUsborConfig
            // has already applied the id attribute to it.
            return config;
        }
        catch(SAXParseException ex) {
            StringBuffer sb = new StringBuffer(256).
                append("Error parsing config XML.");
            int line = ex.getLineNumber();
            // -1 means the position is unknown, as with DummyLocator, so the Line and Column parts
            // are left out rather than printed as -1.
            if (line != -1) {
                sb.append(" Line: ").append(line);
            }
            int col = ex.getColumnNumber();
            if (col != -1) {
                sb.append(" Column: ").append(col);
            }
            sb.append("\n").append(ex.getMessage());
            throw new ConfigException(sb.toString(), ex);
        }
        catch(SAXException ex) {
            // Covers SAX failures without position data, including those a handler throws as plain
            // SAXException.
            throw new ConfigException("Error parsing config XML: " + ex.getMessage(),
                ex);
        }
        catch(IOException ex) {
            // Read failures from the input source during parsing end up here with the cause
            // attached.
            throw new ConfigException("Error parsing config XML: " + ex.getMessage(),
                ex);
        }
    }


    private static class DummyLocator implements Locator {
        public int getColumnNumber() {
            return -1;
        }

        public int getLineNumber() {
            return -1;
        }

        public String getPublicId() {
            return null;
        }

        public String getSystemId() {
            return null;
        }

    }

    /**
     * Stack entry pairing an element tag with the config object created for it; demandAllowedElem
     * uses the tag to look up which children the element may contain.
     */
    private static abstract class Elem {
        private Object cfgItem;
        private String elemTag;

        Elem(String tag, Object cfgItem) {
            this.elemTag = tag;
            this.cfgItem = cfgItem;
        }

        Object getCfgItem() {
            return cfgItem;
        }

        String getElemTag() {
            return elemTag;
        }
    }

    /**
     * Lets absi and absI handlers reach a CfgOutput without knowing whether the enclosing element
     * is a digout or one of the servo kinds.
     */
    private static interface OutputElem {
        public CfgOutput getOutput();
    }

    /**
     * Pushed for digout so that child elements such as absi can reach its CfgOutput through
     * OutputElem.
     */
    private static class DigoutElem extends Elem implements OutputElem {
        DigoutElem(CfgDigout digout) {
            super("digout", digout);
        }

        CfgDigout getDigout() {
            return (CfgDigout) getCfgItem();
        }

        public CfgOutput getOutput() {
            return (CfgOutput) getCfgItem();
        }
    }

    /**
     * Pushed for adcSensor so nesting under it is checked against the adcSensor tag and its end
     * tag has an entry to pop.
     */
    private static class AdcElem extends Elem {
        AdcElem(CfgAdc adc) {
            super("adcSensor", adc);
        }

        CfgAdc getAdc() {
            return (CfgAdc) getCfgItem();
        }
    }

    /**
     * Pushed for quadSensor; startMaxLow and startMinHigh peek at it to set limits on the wrapped
     * CfgQuadrature.
     */
    private static class QuadElem extends Elem {
        QuadElem(CfgQuadrature quad) {
            super("quadSensor", quad);
        }

        CfgQuadrature getQuad() {
            return (CfgQuadrature) getCfgItem();
        }
    }

    /**
     * Pushed for pod; every device handler (servos, digout, sensors) peeks at it to get the pod
     * that owns the new device.
     */
    private static class PodElem extends Elem {
        PodElem(CfgPod pod) {
            super("pod", pod);
        }

        CfgPod getPod() {
            return (CfgPod) getCfgItem();
        }
    }

    /**
     * Carries the root's id attribute from startUsborConfig until endUsborConfig applies it to the
     * config.
     */
    private static class ConfigElem extends Elem {
        /**
         * Holds the parsed id, or 0 when the root had no id attribute.
         */
        private final int configId;

        ConfigElem(CfgConfig config, int configId) {
            super("usborConfig", config);
            this.configId = configId;
        }

        CfgConfig getConfig() {
            return (CfgConfig) getCfgItem();
        }

        int getConfigId() {
            return configId;
        }
    }

    /**
     * Common wrapper for all servo kinds so the servo-property, decelTracksAccel and
     * accelEqualsDecel handlers can reach a CfgServoIF regardless of tag, and absi can reach it as
     * an output.
     */
    private static abstract class ServoElem extends Elem implements OutputElem {
        ServoElem(String tag, CfgServoIF servo) {
            super(tag, servo);
        }

        public CfgOutput getOutput() {
            return (CfgOutput) getCfgItem();
        }

        CfgServoIF getServo() {
            return (CfgServoIF) getCfgItem();
        }
    }

    /**
     * Wrapper for the parentServo tag; its object is created through createAbstractServo and can
     * later be named as parent by vtServo and jumpServo.
     */
    private static class AbstractServoElem extends ServoElem {
        AbstractServoElem(CfgAbstractServo absServo) {
            super("parentServo", absServo);
        }

        CfgAbstractServo getAbstractServo() {
            return (CfgAbstractServo) getServo();
        }
    }

    private static class VtServoElem extends ServoElem {
        VtServoElem(CfgVtServo vtServo) {
            super("vtServo", vtServo);
        }

        CfgVtServo getVtServo() {
            return (CfgVtServo) getServo();
        }
    }

    private static class JumpServoElem extends ServoElem {
        JumpServoElem(CfgJumpServo jServo) {
            super("jumpServo", jServo);
        }

        CfgJumpServo getJumpServo() {
            return (CfgJumpServo) getServo();
        }
    }

    /**
     * Inner class so its handlers can write the enclosing parser's config and parseNotes; one
     * instance is made per parse by initXmlReader.
     */
    private class CfgXmlContentHandler implements ContentHandler {
        /**
         * Holds Elem wrappers for open container elements only; leaf elements such as minpos or
         * absi never push, so the stack depth matches the count of open containers.
         */
        private Stack elemStack;
        /**
         * False until the root element has been accepted; startElement rejects any first element
         * other than usborConfig while it stays false.
         */
        private boolean rootVerified;
        /**
         * Set by the parser through setDocumentLocator, otherwise replaced by a DummyLocator in
         * startDocument, so later code can call it without a null check.
         */
        private Locator xmlLocator = null;

        private CfgXmlContentHandler() {
            elemStack = new Stack();
        }

        /**
         * Text content is ignored; all configuration data is taken from attributes.
         */
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // do nothing
        }

        /**
         * Pops the wrapper pushed by the matching start handler; callers are only the end tags of
         * elements that push.
         */
        private void commonEndElement() {
            elemStack.pop();
        }

        /**
         * Throws unless CfgXmlTags lists childTag among the children allowed under the parent's
         * tag, using an exact, case-sensitive match.
         */
        private void demandAllowedElem(Elem parent, String childTag)
                throws SAXException {
            String[] allowedElems =
                CfgXmlTags.getAllowedElems(parent.getElemTag());
            for (int ii = 0; ii < allowedElems.length; ii++) {
                if (allowedElems[ii].equals(childTag)) {
                    return;
                }
            }

            throw new SAXParseException("Unexpected element: " + childTag,
                xmlLocator);
        }

        /**
         * Accepts true or false in any letter case, e.g. "TRUE" or "False"; any other value, such
         * as "yes" or "1", fails the parse with the element and attribute named.
         */
        private boolean demandAttrBool(
                String elemTag, String attrName, String attrVal) throws SAXException {
            if (attrVal.equalsIgnoreCase("true")) {
                return true;
            }
            else if (attrVal.equalsIgnoreCase("false")) {
                return false;
            }
            else {
                throw new SAXParseException("Invalid boolean state: " + attrVal +
                    " Element: " + elemTag +
                    " Attribute: " + attrName,
                    xmlLocator);
            }
        }

        /**
         * Uses Integer.parseInt, so "42" gives 42 while "0x10", " 5" or a value beyond the int
         * range fails with a SAXParseException naming the element and attribute.
         */
        private int demandAttrInt(String elemTag, String attrName, String attrVal)
                throws SAXException {
            try {
                return Integer.parseInt(attrVal);
            }
            catch (NumberFormatException ex) {
                throw new SAXParseException("Invalid number: " + attrVal +
                    " Element: " + elemTag +
                    " Attribute: " + attrName,
                    xmlLocator);
            }
        }

        /**
         * Fails on the first required attribute, in CfgXmlTags order, that is absent; getIndex
         * returns -1 for a missing qName, and an empty value still counts as present.
         */
        private void demandRequiredAttrs(String elemTag, Attributes atts)
                throws SAXException {
            String[] reqdAttrs = CfgXmlTags.getRequiredAttrs(elemTag);
            for (int ii = 0; ii < reqdAttrs.length; ii++) {
                if (atts.getIndex(reqdAttrs[ii]) == -1) {
                    throw new SAXParseException(
                        "Required attribute missing.  " +
                        "Element: " + elemTag +
                        " Attribute: " + reqdAttrs[ii],
                        xmlLocator);
                }
            }
        }

        public void endDocument() throws SAXException {
            // do nothing
        }

        /**
         * Pops only for the elements that pushed in startElement, keeping the stack aligned; leaf
         * elements fall through with no action.
         */
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            if (qName.equals("usborConfig")) {
                // The root end gets its own handler because it must also confirm nothing is left
                // open and apply the id.
                endUsborConfig();
            }
            else if (qName.equals("pod")) {
                commonEndElement();
            }
            else if (qName.equals("parentServo")) {
                commonEndElement();
            }
            else if (qName.equals("vtServo")) {
                commonEndElement();
            }
            else if (qName.equals("jumpServo")) {
                commonEndElement();
            }
            else if (qName.equals("digout")) {
                commonEndElement();
            }
            else if (qName.equals("adcSensor")) {
                commonEndElement();
            }
            else if (qName.equals("quadSensor")) {
                commonEndElement();
            }
        }

        public void endPrefixMapping(String prefix){
            // do nothing
        }

        /**
         * Pops the root wrapper and, if anything remains beneath it, reports an unbalanced
         * document; only then is the stored id copied onto the config.
         */
        private void endUsborConfig() throws SAXException {
            ConfigElem cfgElem = (ConfigElem) elemStack.pop();
            if (!elemStack.isEmpty()) {
                throw new SAXParseException("Premature end of element: " +
                    "usborConfig", xmlLocator);
            }
            CfgSaxParser.this.config.setId(cfgElem.getConfigId());
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
            // do nothing
        }

        /**
         * Records an attribute that a start handler does not recognise without stopping the parse,
         * e.g. Unknown attribute: foo="1" Line: 7 Column: 30 Element: pod.
         */
        private void noteUnknownAttr(String elemTag, String attrName, String attrVal) {
            StringBuffer sb = new StringBuffer(256).
                append("Unknown attribute: ").
                append(attrName).
                append("=\"").
                append(attrVal).
                append("\"");

            int line = xmlLocator.getLineNumber();
            if (line != -1) {
                sb.append(" Line: ").append(line);
            }
            int col = xmlLocator.getColumnNumber();
            if (col != -1) {
                sb.append(" Column: ").append(col);
            }
            sb.append(" Element: ").append(elemTag);

            CfgSaxParser.this.parseNotes.add(sb.toString());
        }

        public void processingInstruction(String target, String data) {
            // do nothing
        }

        /**
         * The SAX parser calls this before startDocument when it can supply positions, which keeps
         * startDocument from installing the DummyLocator.
         */
        public void setDocumentLocator(Locator locator) {
            this.xmlLocator = locator;
        }

        public void skippedEntity(String name) throws SAXException {
            // do nothing
        }

        /**
         * Handles the older absI spelling exactly like startAbsi; enabled stays false when the
         * attribute is absent.
         */
        private void startAbsIDeprecated(Attributes atts)
                throws SAXException {
            // attributes
            boolean enabled = false;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("enabled")) {
                    enabled = demandAttrBool("absI",
                        attrName, attrVal);
                }
                else {
                    noteUnknownAttr("absI", attrName, attrVal);
                }
            } // end for

            // Assumes the enclosing element implements OutputElem (a digout or any servo); the
            // nesting check in startElement has already run against CfgXmlTags.
            CfgOutput co = ((OutputElem) elemStack.peek()).getOutput();
            co.setAbsiEnabled(enabled);
        }


        /**
         * Sets the enclosing output's absi flag from the enabled attribute, defaulting to false
         * when it is missing; nothing is pushed, so no pop happens on its end tag.
         */
        private void startAbsi(Attributes atts)
                throws SAXException {
            // attributes
            boolean enabled = false;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("enabled")) {
                    enabled = demandAttrBool("absi",
                        attrName, attrVal);
                }
                else {
                    noteUnknownAttr("absi", attrName, attrVal);
                }
            } // end for

            CfgOutput co = ((OutputElem) elemStack.peek()).getOutput();
            co.setAbsiEnabled(enabled);
        }

        /**
         * Creates a named servo definition in the config and pushes it so nested property elements
         * apply to it; srvName stays null when no name attribute is given.
         */
        private void startAbstractServo(Attributes atts)
                throws SAXException {
            // attributes
            String srvName = null;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("name")) {
                    srvName = attrVal;
                }
                else {
                    noteUnknownAttr("parentServo", attrName, attrVal);
                }
            } // end for

            CfgAbstractServo s =
                CfgSaxParser.this.config.createAbstractServo(srvName);
            elemStack.push(new AbstractServoElem(s));
        }

        /**
         * Older spelling of decelTracksAccel; it sets the same servo flag, with enabled defaulting
         * to false.
         */
        private void startAccelEqualsDecel_deprecated(Attributes atts)
                throws SAXException {

            // attributes
            boolean enabled = false;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("enabled")) {
                    enabled = demandAttrBool("accelEqualsDecel",
                        attrName, attrVal);
                }
                else {
                    noteUnknownAttr("accelEqualsDecel",
                        attrName, attrVal);
                }
            } // end for

            // Expects a ServoElem on top; any servo kind qualifies, including parentServo.
            CfgServoIF s = ((ServoElem) elemStack.peek()).getServo();
            s.setDecelTracksAccel(enabled);
        }

        /**
         * Reads name, port and displayNdx, creates an ADC under the enclosing pod, and pushes it;
         * a missing port gives 0 and a missing displayNdx gives -1.
         */
        private void startAdc(Attributes atts) throws SAXException {
            String adcName = null;
            int port = 0;
            int displayNdx = -1;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);


                if (attrName.equals("name")) {
                    adcName = attrVal;
                }
                else if (attrName.equals("port")) {
                    port = demandAttrInt("adcSensor", attrName, attrVal);
                }
                else if (attrName.equals("displayNdx")) {
                    displayNdx = demandAttrInt("adcSensor",
                        attrName, attrVal);
                }
                else {
                    noteUnknownAttr("adcSensor", attrName, attrVal);
                }
            } // end for

            // add new Adc to config
            CfgPod pod = ((PodElem) elemStack.peek()).getPod();
            // The pod comes from the PodElem on top of the stack, so the element must sit directly
            // inside a pod for the cast to succeed.
            CfgAdc a =
                CfgSaxParser.this.config.createAdc(port, adcName, pod,
                    -1);
            // Applied after creation so the object ends up with the attribute value, or -1 when
            // the attribute was absent.
            a.setDisplayIndex(displayNdx);
            elemStack.push(new AdcElem(a));
        }

        /**
         * Sets whether deceleration follows acceleration on the enclosing servo; enabled defaults
         * to false when the attribute is missing.
         */
        private void startDecelTracksAccel(Attributes atts)
                throws SAXException {

            // attributes
            boolean enabled = false;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("enabled")) {
                    enabled = demandAttrBool("decelTracksAccel",
                        attrName, attrVal);
                }
                else {
                    noteUnknownAttr("decelTracksAccel",
                        attrName, attrVal);
                }
            } // end for

            CfgServoIF s = ((ServoElem) elemStack.peek()).getServo();
            s.setDecelTracksAccel(enabled);
        }

        /**
         * Same flow as startAdc for a digital output: attributes are read first, then the device
         * is created in the enclosing pod and pushed so absi can target it.
         */
        private void startDigout(Attributes atts) throws SAXException {
            String digName = null;
            int port = 0;
            int displayNdx = -1;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);


                if (attrName.equals("name")) {
                    digName = attrVal;
                }
                else if (attrName.equals("port")) {
                    port = demandAttrInt("digout", attrName, attrVal);
                }
                else if (attrName.equals("displayNdx")) {
                    displayNdx =
                        demandAttrInt("digout", attrName, attrVal);
                }
                else {
                    noteUnknownAttr("digout", attrName, attrVal);
                }
            } // end for

            // add new Digout to config
            CfgPod pod = ((PodElem) elemStack.peek()).getPod();
            CfgDigout d =
                CfgSaxParser.this.config.createDigout(port, digName, pod,
                    -1);
            d.setDisplayIndex(displayNdx);
            elemStack.push(new DigoutElem(d));
        }

        /**
         * Resets per-document state before the first element arrives, so notes and stack entries
         * from an earlier parse on the same handler do not carry over.
         */
        public void startDocument() throws SAXException {
            elemStack.clear();
            CfgSaxParser.this.parseNotes.clear();
            rootVerified = false;
            // Only fills the gap when setDocumentLocator was not called, keeping a real parser
            // locator if one was provided.
            if (xmlLocator == null) {
                xmlLocator = new DummyLocator();
            }
        }

        /**
         * For each start tag, in order: check the root, check nesting under the current top, check
         * required attributes, then dispatch by tag name; unknown tags are fatal.
         */
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes atts)
                throws SAXException {
            // check root element
            if (!rootVerified && !"usborConfig".equals(qName)) {
                // Fires only while rootVerified is false, so it checks just the first element; a
                // null qName there also lands here because equals(null) returns false.
                StringBuffer sb = new StringBuffer(128).
                    append("Invalid root element: ").
                    append(qName).
                    append(". (Expecting: ").
                    append("usborConfig").
                    append(")");
                throw new SAXParseException(sb.toString(), xmlLocator);
            }

            // Next the tag must appear in CfgXmlTags under the parent's tag, unless the stack is
            // empty, and must carry every attribute CfgXmlTags marks as required for it.
            if (qName == null) {
                throw new SAXParseException("SAX Parser presented null element",
                    xmlLocator);
            }
            else if (!elemStack.isEmpty()) {
                // check nesting constraints
                demandAllowedElem((Elem) elemStack.peek(), qName);
            }

            // demand required attributes for this element
            demandRequiredAttrs(qName, atts);


            // Dispatch by exact, case-sensitive tag; absi and absI are therefore distinct cases
            // that happen to share behaviour.
            if (qName.equals("usborConfig")) {
                startUsborConfig(atts);
            }
            else if (qName.equals("pod")) {
                startPod(atts);
            }
            else if (qName.equals("parentServo")) {
                startAbstractServo(atts);
            }
            else if (qName.equals("vtServo")) {
                startVtServo(atts);
            }
            else if (qName.equals("jumpServo")) {
                startJumpServo(atts);
            }
            else if (qName.equals("digout")) {
                startDigout(atts);
            }
            else if (qName.equals("adcSensor")) {
                startAdc(atts);
            }
            else if (qName.equals("quadSensor")) {
                startQuad(atts);
            }
            else if (qName.equals("absi")) {
                startAbsi(atts);
            }
            else if (qName.equals("absI")) {
                startAbsIDeprecated(atts);
            }
            else if (qName.equals("decelTracksAccel")) {
                startDecelTracksAccel(atts);
            }
            else if (qName.equals("accelEqualsDecel")) {
                startAccelEqualsDecel_deprecated(atts);
            }
            else if (qName.equals("minpos")) {
                // All seven servo-property tags share one handler, parameterised by the tag text
                // used in error messages and the ServoProperty constant to set.
                startServoProperty(atts, "minpos", ServoProperty.MINPOS);
            }
            else if (qName.equals("maxpos")) {
                startServoProperty(atts, "maxpos", ServoProperty.MAXPOS);
            }
            else if (qName.equals("initpos")) {
                startServoProperty(atts, "initpos", ServoProperty.INITPOS);
            }
            else if (qName.equals("p0pos")) {
                startServoProperty(atts, "p0pos", ServoProperty.P0POS);
            }
            else if (qName.equals("maxspd")) {
                startServoProperty(atts, "maxspd", ServoProperty.MAXSPD);
            }
            else if (qName.equals("accel")) {
                startServoProperty(atts, "accel", ServoProperty.ACCEL);
            }
            else if (qName.equals("decel")) {
                startServoProperty(atts, "decel", ServoProperty.DECEL);
            }
            else if (qName.equals("abcel")) {
                // accepted but ignored
            }
            else if (qName.equals("maxLow")) {
                startMaxLow(atts);
            }
            else if (qName.equals("minHigh")) {
                startMinHigh(atts);
            }
            else {
                // Reached only by a tag that passed the nesting and required-attribute checks but
                // has no handler here.
                throw new SAXParseException("Unknown element: " + qName,
                    xmlLocator);
            }
        }

        /**
         * Reads servo attributes, resolves the parent servo by name, creates a jump servo in the
         * enclosing pod, and pushes it for nested property elements.
         */
        private void startJumpServo(Attributes atts)
                throws SAXException {
            // attributes
            String srvName = null;
            // Defaults used when attributes are absent: port 0, no parent name, display index -1.
            int port = 0;
            String parentName = null;
            int displayNdx = -1;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("name")) {
                    srvName = attrVal;
                }
                else if (attrName.equals("port")) {
                    port = demandAttrInt("jumpServo",
                        attrName, attrVal);
                }
                else if (attrName.equals("parent") ||
                    attrName.equals("inheritFrom")) {
                    // either attribute names the parent servo
                    parentName = attrVal;
                }
                else if (attrName.equals("displayNdx")) {
                    displayNdx =
                        demandAttrInt("jumpServo", attrName, attrVal);
                }
                else {
                    noteUnknownAttr("jumpServo", attrName, attrVal);
                }
            } // end for

            // add new Servo to config
            CfgPod pod = ((PodElem) elemStack.peek()).getPod();
            // parent and inheritFrom are synonyms; if both appear, the one later in attribute
            // order overwrites the other before this lookup runs.
            CfgAbstractServo parent =
                CfgSaxParser.this.config.getAbstractServo(parentName);
            CfgJumpServo s =
                CfgSaxParser.this.config.createJumpServo(port, srvName, pod,
                    -1, parent);
            s.setDisplayIndex(displayNdx);
            elemStack.push(new JumpServoElem(s));
        }

        /**
         * Sets the enclosing quadrature sensor's maxLow, defaulting to 0 when the value attribute
         * is missing; nothing is pushed.
         */
        private void startMaxLow(Attributes atts)
                throws SAXException {
            // attributes
            int maxLow = 0;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("value")) {
                    maxLow =
                        demandAttrInt("maxLow", attrName, attrVal);
                }
                else {
                    noteUnknownAttr("maxLow", attrName, attrVal);
                }
            } // end for

            // Requires the top entry to be a QuadElem, so maxLow is only usable directly inside a
            // quadSensor.
            CfgQuadrature q = ((QuadElem) elemStack.peek()).getQuad();
            q.setMaxLow(maxLow);
        }

        /**
         * Mirror of startMaxLow for the minHigh limit, with the same default of 0 and the same
         * QuadElem requirement.
         */
        private void startMinHigh(Attributes atts)
                throws SAXException {
            // attributes
            int minHigh = 0;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("value")) {
                    minHigh =
                        demandAttrInt("minHigh", attrName, attrVal);
                }
                else {
                    noteUnknownAttr("minHigh", attrName, attrVal);
                }
            } // end for

            CfgQuadrature q = ((QuadElem) elemStack.peek()).getQuad();
            q.setMinHigh(minHigh);
        }

        /**
         * Creates a named pod in the config and pushes it so device elements nested inside attach
         * to this pod.
         */
        private void startPod(Attributes atts) throws SAXException {
            String podName = null;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("name")) {
                    podName = attrVal;
                }
                else {
                    noteUnknownAttr("pod", attrName, attrVal);
                }
            } // end for

            // add new Pod to config
            CfgPod p = CfgSaxParser.this.config.createPod(podName);
            elemStack.push(new PodElem(p));
        }

        public void startPrefixMapping(String prefix, String uri) {
            // do nothing
        }

        /**
         * Same flow as startAdc for a quadrature sensor; the pushed QuadElem is what maxLow and
         * minHigh look for.
         */
        private void startQuad(Attributes atts)
                throws SAXException {
            String quadName = null;
            int port = 0;
            int displayNdx = -1;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);


                if (attrName.equals("name")) {
                    quadName = attrVal;
                }
                else if (attrName.equals("port")) {
                    port = demandAttrInt("quadSensor",
                        attrName, attrVal);
                }
                else if (attrName.equals("displayNdx")) {
                    displayNdx =
                        demandAttrInt("quadSensor", attrName,
                            attrVal);
                }
                else {
                    noteUnknownAttr("quadSensor",
                        attrName, attrVal);
                }
            } // end for

            // add new Quadrature Sensor to config
            CfgPod pod = ((PodElem) elemStack.peek()).getPod();
            CfgQuadrature q =
                CfgSaxParser.this.config.createQuadrature(port, quadName, pod,
                    -1);
            q.setDisplayIndex(displayNdx);
            elemStack.push(new QuadElem(q));
        }

        /**
         * Sets how one servo property is stored and, for fixed properties, its value; e.g. <maxpos
         * type="fixed" value="200"/> sets MAXPOS fixed with 200, while <accel type="var"/> marks
         * ACCEL as in RAM and sets no value.
         */
        private void startServoProperty(Attributes atts, String elemTag,
                ServoProperty prop) throws SAXException {
            // attributes
            boolean inRam = false;
            // Left at 0 unless a value attribute is seen; gotValue tracks whether it was given,
            // since 0 is itself a valid value.
            int value = 0;
            boolean gotValue = false;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                // Without a type attribute the property is treated as fixed; any type other than
                // fixed or var is fatal.
                if (attrName.equals("type")) {
                    if (attrVal.equals("fixed")) {
                        inRam = false;
                    }
                    else if (attrVal.equals("var")) {
                        inRam = true;
                    }
                    else {
                        throw new SAXParseException("Unknown servo property type: " +
                            attrVal, xmlLocator);
                    }
                }
                else if (attrName.equals("value")) {
                    value = demandAttrInt(elemTag, attrName, attrVal);
                    gotValue = true;
                }
                else {
                    noteUnknownAttr(elemTag, attrName, attrVal);
                }
            } // end for

            // Checked after the loop, so attribute order does not matter: type="var" combined with
            // any value fails.
            if (inRam && gotValue) {
                throw new SAXParseException("Cannot specify value when " +
                    "property type is 'var'",
                    xmlLocator);
            }

            CfgServoIF s = ((ServoElem) elemStack.peek()).getServo();
            // The type is always set, even without a value, so a fixed property with no value
            // still gets its storage type recorded.
            s.setPropertyType(prop, inRam);
            if (gotValue) {
                s.setPropertyValue(prop, value);
            }
        }




        /**
         * Handles the root: reads its attributes, creates the config that the whole document
         * fills, and only then marks the root as verified.
         */
        private void startUsborConfig(Attributes atts)
                throws SAXException {
            // The ver attribute is read here but not applied to the config anywhere in this
            // method.
            String cfgVer = null;
            String cfgName = null;
            // Stays 0 when the root has no id attribute; the value is applied only later, in
            // endUsborConfig.
            int cfgId = 0;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("ver")) {
                    cfgVer = attrVal;
                }
                else if (attrName.equals("name")) {
                    cfgName = attrVal;
                }
                else if (attrName.equals("id")) {
                    cfgId =
                        demandAttrInt("usborConfig", attrName, attrVal);
                }
                else {
                    noteUnknownAttr("usborConfig", attrName, attrVal);
                }
            } // end for

            // Replaces any config from an earlier parse, so the result returned by parse belongs
            // to this document only.
            CfgSaxParser.this.config = new CfgConfig();
            CfgSaxParser.this.config.setName(cfgName);
            elemStack.push(new ConfigElem(CfgSaxParser.this.config, cfgId));
            // Set last, so a root that fails attribute checks leaves the flag false.
            rootVerified = true;
        }

        /**
         * Same flow as startJumpServo but creates a vt servo; parent and inheritFrom are again
         * interchangeable, and the later one wins if both are present.
         */
        private void startVtServo(Attributes atts)
                throws SAXException {
            // attributes
            String srvName = null;
            int port = 0;
            String parentName = null;
            int displayNdx = -1;

            // parse the attributes of this element
            for (int ii = 0; ii < atts.getLength(); ii++) {
                String attrName = atts.getQName(ii);
                String attrVal = atts.getValue(ii);

                if (attrName.equals("name")) {
                    srvName = attrVal;
                }
                else if (attrName.equals("port")) {
                    port = demandAttrInt("vtServo",
                        attrName, attrVal);
                }
                else if (attrName.equals("parent") ||
                    attrName.equals("inheritFrom")) {
                    // either attribute names the parent servo
                    parentName = attrVal;
                }
                else if (attrName.equals("displayNdx")) {
                    displayNdx =
                        demandAttrInt("vtServo", attrName, attrVal);
                }
                else {
                    noteUnknownAttr("vtServo", attrName, attrVal);
                }
            } // end for

            // add new Servo to config
            CfgPod pod = ((PodElem) elemStack.peek()).getPod();
            // The parent is looked up by name in the config built so far and passed to
            // createVtServo along with the enclosing pod.
            CfgAbstractServo parent =
                CfgSaxParser.this.config.getAbstractServo(parentName);
            CfgVtServo s =
                CfgSaxParser.this.config.createVtServo(port, srvName, pod,
                    -1, parent);
            s.setDisplayIndex(displayNdx);
            elemStack.push(new VtServoElem(s));
        }

    }


}
