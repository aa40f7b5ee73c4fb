/*
 * Runs AbstractParser over the text 7 300 abc. A bounded int read must report an out-of-range
 * token with its code, its text and its zero-based offset: 300 starts at offset 2. The rejected
 * token is still consumed, so abc comes next, and throwError then reports offset 6, where abc
 * begins.
 */
package com.altavio.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AbstractParserTest {

	@Test
	public void boundedIntAndPlainErrorsReportTheToken() throws Exception {
		AbstractParser p = new AbstractParser(new RbxStringReader("7 300 abc\n"));
		assertEquals(7, p.parseDemandIntBounded(0, 255));
		try {
			p.parseDemandIntBounded(0, 255);
			fail("out of range number accepted");
		}
		catch (RbxParseException ex) {
			assertEquals(ParseError.OUT_OF_RANGE_NUMBER, ex.getParseError());
			assertEquals(2, ex.getPos());
			assertEquals("300", ex.getToken());
		}
		assertTrue(p.parseGetNextToken().matches("abc"));
		try {
			p.throwError(ParseError.UNKNOWN_COMMAND);
			fail("throwError returned");
		}
		catch (RbxParseException ex) {
			assertEquals(ParseError.UNKNOWN_COMMAND, ex.getParseError());
			assertEquals(6, ex.getPos());
		}
	}
}
