package com.altavio.internal.xml;

import com.altavio.internal.AbstractParser;
import com.altavio.internal.Lexer;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxReader;
import com.altavio.internal.Token;

/**
 * <code>AbstractXmlParser</code> is an extension of the standard parser
 * (<code>AbstractParser</code>) that adds the ability to grab and parse XML
 * elements and attributes. It was designed to ease the implementation of
 * application-specific protocols that use XML (such as descriptors and messages).
 *
 * It is intentionally <b>not</b> a generic XML parser.
 */
public class AbstractXmlParser extends AbstractParser {
    /** Whether comments are allowed. */
    private boolean allowComments;

    /** Whether or not escapes are enabled. */
    private boolean escapesEnabled;

    /** Unescapes the symbols, if needed. */
    private XmlSymbolUnescaper unescaper;

    /**
     * Constructor. Constructs an <code>AbstractXmlParser</code> on the specified
     * lexer.
     *
     * @param  inLexer  The lexer to parse.
     */
    public AbstractXmlParser(Lexer inLexer) {
        // setDefaults runs after super so the lexer it adjusts already exists.
        super(inLexer);
        setDefaults();
    }

    /**
     * Constructor. Constructs an <code>AbstractXmlParser</code> on the specified
     * reader.
     *
     * @param  inReader  The reader to parse.
     */
    public AbstractXmlParser(RbxReader inReader) {
        // Same setup as the Lexer constructor.
        super(inReader);
        setDefaults();
    }
    
    public boolean getEscapesEnabled() {
    	return escapesEnabled;
    }

    /**
     * Used to indicate the begining of an XML document. Skips the XML
     * declaration (and leading comments, if allowed) and returns the
     * first token of the first element.
     */
    protected Token parseBeginDocSkipProlog() throws RbxIOException, RbxParseException {
        // XML Prolog or declaration. Ends up looking something like:
        //      | ws | "<?xml" {ws attr}* ws "?>" | ws | comment | ...
        //
        // This is probably too simplistic and may be more restrictive
        // than legal XML.

        parseDemandPunct('<');

        // The declaration is optional; without '?' the '<' just consumed already belongs to the
        // first element.
        if (parseAcceptPunct('?')) {
            // Only the literal "xml" is checked here.
            parseDemandLiteral("xml");

            // The rest of the declaration is skipped without being verified.
            lexer.dumpTilChar('?');

            parseDemandPunct('>');
            // The '<' of the first element is taken here, so both paths leave the parser just past
            // a '<'.
            parseDemandPunct('<');
        }

        // Comments are only recognised between a '<' and a tag, which is why each caller consumes
        // the '<' first.
        if (allowComments) parseSkipComments();
        // Returns the root element's tag; its attributes and its '>' are left to the caller.
        return parseGetNextToken();
    }

    /**
     * Parses an attribute with a floating point value. The caller-specified
     * token must exactly match the token obtained from the xml.
     *
     * @param   attrTag     the tag to look for
     *
     * @return  the value
     *
     * @exception  RbxIOException       on I/O error
     * @exception  RbxParseException    if an unexpected token was encountered
     */
    protected float parseDemandAttrFloat(Token attrTag) throws RbxIOException, RbxParseException {
        // Parse the attribute
        parseDemandToken(attrTag);
        parseDemandPunct('=');
        parseDemandPunct('"');

        // Everything up to the closing quote becomes one token, so spaces inside the value are
        // kept.
        Token tkn = lexer.getDelimString('"');

        // Unescaping comes before numeric conversion, so the number is read from the unescaped
        // text.
        if (escapesEnabled) tkn = unescaper.unescapeSymbols(tkn);

        float value = tkn.demandFloat();

        // The closing quote is consumed separately from the value.
        parseDemandPunct('"');

        return value;
    }

    /**
     * Parses an attribute with an integer value. The caller-specified
     * token must exactly match the token obtained from the xml.
     *
     * @param   attrTag     the tag to look for
     *
     * @return  the value
     *
     * @exception  RbxIOException       on I/O error
     * @exception  RbxParseException    if an unexpected token was encountered
     */
    protected int parseDemandAttrInt(Token attrTag) throws RbxIOException, RbxParseException {
        // Parse the attribute
        parseDemandToken(attrTag);
        // Same sequence as parseDemandAttrFloat, ending in an int conversion.
        parseDemandPunct('=');
        parseDemandPunct('"');

        Token tkn = lexer.getDelimString('"');

        if (escapesEnabled) tkn = unescaper.unescapeSymbols(tkn);

        int value = tkn.demandInt();

        parseDemandPunct('"');

        return value;
    }

    /**
     * Parses an attribute with a long value. The caller-specified
     * token must exactly match the token obtained from the xml.
     *
     * @param   attrTag     the tag to look for
     *
     * @return  the value
     *
     * @exception  RbxIOException       on I/O error
     * @exception  RbxParseException    if an unexpected token was encountered
     */
    protected long parseDemandAttrLong(Token attrTag) throws RbxIOException, RbxParseException {
        // Parse the attribute
        parseDemandToken(attrTag);
        // Same sequence as parseDemandAttrFloat, ending in a long conversion.
        parseDemandPunct('=');
        parseDemandPunct('"');

        Token tkn = lexer.getDelimString('"');

        if (escapesEnabled) tkn = unescaper.unescapeSymbols(tkn);

        long value = tkn.demandLong();

        parseDemandPunct('"');

        return value;
    }

    /**
     * Parses an attribute with a string value. The caller-specified
     * token must exactly match the token obtained from the xml.
     *
     * @param   attrTag     the tag to look for
     *
     * @return  the value
     *
     * @exception  RbxIOException       on I/O error
     * @exception  RbxParseException    if an unexpected token was encountered
     */
    protected String parseDemandAttrStr(Token attrTag) throws RbxIOException, RbxParseException {
        // Parse the attribute
        parseDemandToken(attrTag);
        parseDemandPunct('=');
        parseDemandPunct('"');

        Token tkn = lexer.getDelimString('"');

        if (escapesEnabled) tkn = unescaper.unescapeSymbols(tkn);

        // Unlike the numeric variants, the text is returned with no conversion.
        String value = tkn.toString();

        parseDemandPunct('"');

        return value;
    }

    /**
     * Demands an open element start (I.e.: begin the open element...get the
     * '&lt;' and then grab the token and then stop). The caller may then
     * either grab attributes or use parseDemandEndOpenElem to go to the
     * next element.
     *
     * @param   elemTag         the name of the element
     *
     * @exception   RbxIOException       On I/O error.
     * @exception   RbxParseException    If a required token was not encountered.
     */
    protected void parseDemandBeginOpenElem(Token elemTag) throws RbxIOException, RbxParseException {
        // Leaves the parser just after the tag, ready for attributes and then
        // parseDemandEndOpenElem or parseDemandEndEmptyElem.
        parseDemandPunct('<');
        if (allowComments) parseSkipComments();
        parseDemandToken(elemTag);
    }

    /**
     * Parses a close element with the specified tag.
     *
     * @param    elemTag    the element tag
     *
     * @exception   RbxIOException       on I/O error
     * @exception   RbxParseException    if the next token was not the one expected
     */
    protected void parseDemandCloseElem(Token elemTag) throws RbxIOException, RbxParseException {
        // Expects "</tag>" with no attributes; comments are skipped between '<' and '/'.
        parseDemandPunct('<');
        if (allowComments) parseSkipComments();
        parseDemandPunct('/');
        parseDemandToken(elemTag);
        parseDemandPunct('>');
    }

    /**
     * Parses an entire element and returns the value found in
     * the PC data.
     *
     * @param    elemTag    the element tag
     *
     * @exception   RbxIOException       on I/O error
     * @exception   RbxParseException    if the next token was not the one expected
     */
    protected float parseDemandElemFloat(Token elemTag) throws RbxIOException, RbxParseException {
        // Only for an element with no attributes and text-only content; any nested '<' ends the PC
        // data early.
        parseDemandOpenElem(elemTag);

        float value = parseDemandPCDataFloat();

        parseDemandCloseElem(elemTag);

        return value;
    }

    /**
     * Parses an entire element and returns the value found in
     * the PC data.
     *
     * @param    elemTag    the element tag
     *
     * @exception   RbxIOException       on I/O error
     * @exception   RbxParseException    if the next token was not the one expected
     */
    protected int parseDemandElemInt(Token elemTag) throws RbxIOException, RbxParseException {
        parseDemandOpenElem(elemTag);

        int value = parseDemandPCDataInt();

        parseDemandCloseElem(elemTag);

        return value;
    }

    /**
     * Parses an entire element and returns the value found in
     * the PC data.
     *
     * @param    elemTag    the element tag
     *
     * @exception   RbxIOException       on I/O error
     * @exception   RbxParseException    if the next token was not the one expected
     */
    protected String parseDemandElemStr(Token elemTag) throws RbxIOException, RbxParseException {
        parseDemandOpenElem(elemTag);

        String value = parseDemandPCDataStr();

        parseDemandCloseElem(elemTag);

        return value;
    }

    /**
     * Ends parsing a self-closing element.
     *
     * @exception  RbxIOException     on I/O error
     * @exception  RbxParseException  if an unexpected token was encountered
     * @see        #parseDemandBeginOpenElem
     */
    protected void parseDemandEndEmptyElem() throws RbxIOException, RbxParseException {
        // Pairs with parseDemandBeginOpenElem when the element has no body, so no close element
        // follows.
        parseDemandPunct('/');
        parseDemandPunct('>');
    }

    /**
     * Ends parsing an open element that was started with
     * {@link #parseDemandBeginOpenElem}(). Usually called after
     * the desired attributes have been obtained. Subsequent
     * text is taken to be inner PC data.
     *
     * @exception  RbxIOException     On I/O error.
     * @exception  RbxParseException  If a required token was not encountered.
     * @see        #parseDemandBeginOpenElem
     */
    protected void parseDemandEndOpenElem() throws RbxIOException, RbxParseException {
        parseDemandPunct('>');
    }

    /**
     * Demands the next inner element or the outer element's close (a close
     * that starts with '&lt;/'). This method tells you which
     * was encountered. If it's an inner element, you get the
     * first token of the inner element back.
     *
     * @param    outerElemTag    the tag of the parent element
     *
     * @return  The tag of the sub-element, or <i>null</i> if it was the parent's
     *          close.
     *
     * @exception   RbxIOException       on I/O error
     * @exception   RbxParseException    if something other than a close of the parent or
     *                                   an open of a new element was encountered
     */
    protected Token parseDemandInnerElemOrClose(Token outerElemTag) throws RbxIOException, RbxParseException {
        // Null is the signal for the parent's close, so callers loop until it comes back null.
        Token retVal = null;

        // Anything but '<' here is text between elements, which this parser rejects.
        if (parseAcceptPunct('<')) {
            if (allowComments) parseSkipComments();

            if (parseAcceptPunct('/')) {
                // tag may be different depending on case-sensitivity
                parseDemandToken(outerElemTag);

                parseDemandPunct('>');
            }
            else retVal = parseGetNextToken();
        }
        else throwError(ParseError.XML_UNEXPECTED_PCDATA);

        return retVal;
    }

    /**
     * Parses an open element tag without attributes, i.e.:
     *      &lt;elemTag&gt;
     *
     * @param   elemTag         the name of the element
     *
     * @exception   RbxIOException       On I/O error.
     * @exception   RbxParseException    If a required token was not encountered.
     */
    protected void parseDemandOpenElem(Token elemTag) throws RbxIOException, RbxParseException {
        parseDemandPunct('<');
        if (allowComments) parseSkipComments();
        parseDemandToken(elemTag);
        parseDemandPunct('>');
    }

    /**
     * Parses the inner pc-data of an element and returns a float.
     *
     * @return  The floating point value.
     */
    protected float parseDemandPCDataFloat() throws RbxIOException, RbxParseException {
        // Reads up to the next '<' and leaves it in place, because the close element that follows
        // demands that '<'.
        Token tkn = lexer.getDelimString('<');

        if (escapesEnabled) tkn = unescaper.unescapeSymbols(tkn);

        return tkn.demandFloat();
    }

    /**
     * Parses the inner pc-data of an element and returns an int.
     *
     * @return  The integer value.
     */
    protected int parseDemandPCDataInt() throws RbxIOException, RbxParseException {
        Token tkn = lexer.getDelimString('<');

        if (escapesEnabled) tkn = unescaper.unescapeSymbols(tkn);

        return tkn.demandInt();
    }

    /**
     * Parses the inner pc-data of an element and returns it as a string.
     *
     * @return  The string.
     */
    protected String parseDemandPCDataStr() throws RbxIOException, RbxParseException {
        Token tkn = lexer.getDelimString('<');

        if (escapesEnabled) tkn = unescaper.unescapeSymbols(tkn);

        return tkn.toString();
    }

    /**
     * Gets the next element. If the next thing is a <code>&lt;</code>, the
     * first token of the element (its tag) is returned; otherwise nothing is
     * consumed and <i>null</i> is returned.
     *
     * @return   the name of the element to parse, or null if none found
     *
     * @exception   RbxIOException       on I/O error
     * @exception   RbxParseException    on a syntax error
     */
    protected Token parseGetNextElem() throws RbxIOException, RbxParseException {
        // Once a '<' is accepted it is consumed even if the tag is not one the caller wants.
        if (parseAcceptPunct('<')) {
            if (allowComments) parseSkipComments();
            return parseGetNextToken();
        }
        else return null;
    }

    /**
     * Tries to look for an optional int attribute.
     *
     * @return  If found, the int value; returns <tt>Integer.MIN_VALUE</tt>
     *          if it wasn't there.
     */
    protected int parseGetOptionalAttrInt(Token attrTag) throws RbxIOException, RbxParseException {
        // Integer.MIN_VALUE stands for "absent", so an attribute whose value is exactly MIN_VALUE
        // reads the same as a missing one.
        if (isNextToken(attrTag)) {
            return parseDemandAttrInt(attrTag);
        }
        else return Integer.MIN_VALUE;
    }

    /**
     * Tries to look for an optional string attribute.
     *
     * @return  If found, the string; returns <i>null</i> if it wasn't
     *          there.
     */
    protected String parseGetOptionalAttrStr(Token attrTag) throws RbxIOException, RbxParseException {
        // Null stands for "absent".
        if (isNextToken(attrTag)) {
            return parseDemandAttrStr(attrTag);
        }
        else return null;
    }

    /**
     * Parses and swallows any comments at the given position.
     *
     * @exception  RbxIOException     On I/O error.
     * @exception  RbxParseException  If a comment is malformed.
     */
    private void parseSkipComments() throws RbxIOException, RbxParseException {
        // Swallow any comments we find.
        while (parseAcceptPunct('!')) {
            // A comment is recognised only as "<!--", and its '<' has already been taken by the
            // caller.
            parseDemandPunct('-');
            parseDemandPunct('-');

            // Skips comment text until the lexer reaches the closing dashes.
            do lexer.dumpTilChar('-'); while (!parseAcceptPunct('-'));
            
            parseDemandPunct('>');
            // After "-->" the next '<' is demanded, so a comment must be followed by markup, and
            // the loop then checks for another comment.
            parseDemandPunct('<');
        }
    }

    /**
     * Sets whether comments are allowed. If they are allowed, they'll be
     * skipped. If they are not allowed, they are not skipped.
     *
     * @param   allow       <i>true</i> to allow comments; <i>false</i> to not
     */
    protected void setCommentsAllowed(boolean allow) {
        allowComments = allow;
    }

    /**
     * Sets the most common settings for parsing of XML.
     */
    protected void setDefaults() { 
        // Line breaks count as whitespace.
        lexer.addWhitespaceChar('\r');
        lexer.addWhitespaceChar('\n');

        // Tags must match in case by default.
        setCaseSensitive(true);
        // With comments off, "<!--" reaches parseDemandToken and fails as an unexpected token.
        setCommentsAllowed(false);
        setEscapesEnabled(true);
    }

    /**
     * Sets whether general escaping is enabled. If it is, symbols will be unescaped
     * in attribute and pc-data values. If not, they'll be left as they are.
     *
     * @param   enabled    <i>true</i> if symbols are to be interpreted; <i>false</i> if not
     */
    protected void setEscapesEnabled(boolean enabled) {
        escapesEnabled = enabled;

        // The unescaper exists exactly when escapes are enabled; the parse methods rely on this
        // and test only escapesEnabled before using it.
        if (enabled) {
            if (unescaper == null)
                unescaper = new XmlSymbolUnescaper();
        }
        else unescaper = null;
    }
}
