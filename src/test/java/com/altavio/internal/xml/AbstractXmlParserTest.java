/*
 * Exercises AbstractXmlParser, a pull parser whose calls must follow the document in order. The
 * caller begins an open element, reads its attributes, ends the open element, reads the character
 * data and then closes the element. parseMsg runs that sequence over a snippet and returns the
 * RbxParseException it must raise, so each error case can check its code, token and position.
 */
package com.altavio.internal.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altavio.internal.Lexer;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxStringReader;
import com.altavio.internal.Token;

import org.junit.Test;

public class AbstractXmlParserTest {

	private static final Token ELEM_msg = new Token("msg");
	private static final Token ATTR_id = new Token("id");
	private static final Token ATTR_name = new Token("name");

	private static AbstractXmlParser parser(String text) {
		return new AbstractXmlParser(new RbxStringReader(text));
	}

	private static RbxParseException parseMsg(String text) throws Exception {
		AbstractXmlParser p = parser(text);
		try {
			p.parseDemandBeginOpenElem(ELEM_msg);
			p.parseDemandAttrInt(ATTR_id);
			p.parseDemandEndOpenElem();
			p.parseDemandPCDataStr();
			p.parseDemandCloseElem(ELEM_msg);
		}
		catch (RbxParseException ex) {
			return ex;
		}
		fail("no parse error");
		return null;
	}

	@Test
	public void wellFormedMessageIsParsed() throws Exception {
		AbstractXmlParser p = parser("<msg id=\"-12\" name=\"a &amp; b\">text</msg><next/>");
		p.parseDemandBeginOpenElem(ELEM_msg);
		assertEquals(-12, p.parseDemandAttrInt(ATTR_id));
		// The next attribute is name, not id, so the optional int read finds no match and returns
		// Integer.MIN_VALUE without consuming anything; the name read then gets the value with
		// &amp; decoded.
		assertEquals(Integer.MIN_VALUE, p.parseGetOptionalAttrInt(ATTR_id));
		assertEquals("a & b", p.parseGetOptionalAttrStr(ATTR_name));
		p.parseDemandEndOpenElem();
		assertEquals("text", p.parseDemandPCDataStr());
		p.parseDemandCloseElem(ELEM_msg);
		assertTrue(p.parseGetNextElem().matches("next"));
		p.parseDemandEndEmptyElem();
	}

	@Test
	public void errorsCarryTheirCodeTokenAndPosition() throws Exception {
		RbxParseException ex = parseMsg("<msg id=12>");
		assertEquals(ParseError.XML_QUOTES_EXPECTED, ex.getParseError());
		// Positions are zero-based offsets into the text: the unquoted 12 starts at 8, the stray x
		// below at 12, and the misspelt msh at 15.
		assertEquals(8, ex.getPos());
		assertEquals("12", ex.getToken());

		ex = parseMsg("<msg id=\"1\" x>");
		assertEquals(ParseError.XML_GREATER_THAN_EXPECTED, ex.getParseError());
		assertEquals(12, ex.getPos());

		ex = parseMsg("<msg id=\"x1\">");
		assertEquals(ParseError.INVALID_NUMBER, ex.getParseError());

		ex = parseMsg("<msg id=\"1\">t</msh>");
		assertEquals(ParseError.LITERAL_EXPECTED, ex.getParseError());
		assertEquals("msh", ex.getToken());
		assertEquals(15, ex.getPos());

		// Element names are case sensitive unless setCaseSensitive(false) is called, so Msg does
		// not match msg.
		ex = parseMsg("<Msg id=\"1\">");
		assertEquals(ParseError.LITERAL_EXPECTED, ex.getParseError());
	}

	@Test
	public void caseInsensitiveParserAcceptsOtherCase() throws Exception {
		AbstractXmlParser p = parser("<MSG ID=\"3\"/>");
		p.setCaseSensitive(false);
		p.parseDemandBeginOpenElem(ELEM_msg);
		assertEquals(3, p.parseDemandAttrInt(ATTR_id));
		p.parseDemandEndEmptyElem();
	}

	@Test
	public void positionsCountFromTheMark() throws Exception {
		Lexer lexer = new Lexer(new RbxStringReader("<a/>\n<msg id=\"1\"\n/x\n"));
		AbstractXmlParser p = new AbstractXmlParser(lexer);
		p.parseDemandBeginOpenElem(new Token("a"));
		p.parseDemandEndEmptyElem();
		// The mark falls right after <a/>, at offset 4; the stray x sits at offset 18, so the
		// reported position is 18 minus 4, which is 14.
		lexer.mark();
		p.parseDemandBeginOpenElem(ELEM_msg);
		p.parseDemandAttrInt(ATTR_id);
		try {
			p.parseDemandEndEmptyElem();
			fail("no parse error");
		}
		catch (RbxParseException ex) {
			assertEquals(ParseError.XML_GREATER_THAN_EXPECTED, ex.getParseError());
			assertEquals(14, ex.getPos());
		}
	}
}
