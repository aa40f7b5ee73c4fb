package com.altavio.internal;

/**
 * Base of the project's recursive-descent parsers: reads tokens from a Lexer and demands or
 * accepts punctuation, tokens, literals and numbers, throwing RbxParseException with the
 * ParseError and the token's position (relative to the lexer's last mark()) when the input
 * does not fit.
 * <p>
 * Punctuation is read one character at a time, so nothing past it is consumed; a peek puts the
 * token back with the lexer's one token of pushback.
 */
public class AbstractParser
{
	protected final Lexer lexer;

	private boolean caseSensitive = true;

	public AbstractParser(Lexer inLexer)
	{
		lexer = inLexer;
	}

	public AbstractParser(RbxReader inReader)
	{
		this( new Lexer(inReader) );
	}

	/**
	 * Whether tokens and literals must match in case.
	 */
	public void setCaseSensitive(boolean sensitive)
	{
		caseSensitive = sensitive;
	}

	/**
	 * Returns the next token. It is the lexer's own, reused by the next read.
	 */
	protected Token parseGetNextToken()
		throws RbxIOException
	{
		return lexer.getNextToken();
	}

	/**
	 * Consumes the next token and returns true if it is the punctuation c; otherwise leaves
	 * it for the next read and returns false.
	 */
	protected boolean parseAcceptPunct(char c)
		throws RbxIOException
	{
		Token tkn = lexer.getNextToken();
		if ( tkn.matches(c) )
			return true;
		lexer.ungetToken();
		return false;
	}

	/**
	 * Returns whether the next token matches tkn, leaving it for the next read.
	 */
	protected boolean isNextToken(Token tkn)
		throws RbxIOException
	{
		boolean matched = tokenMatches( lexer.getNextToken(), tkn );
		lexer.ungetToken();
		return matched;
	}

	protected void parseDemandPunct(char c)
		throws RbxIOException, RbxParseException
	{
		Token tkn = lexer.getNextToken();
		if ( !tkn.matches(c) )
			throwError(punctError(c), tkn);
	}

	protected void parseDemandToken(Token expected)
		throws RbxIOException, RbxParseException
	{
		Token tkn = lexer.getNextToken();
		if ( !tokenMatches(tkn, expected) )
			throwError(ParseError.LITERAL_EXPECTED, tkn);
	}

	protected void parseDemandLiteral(String literal)
		throws RbxIOException, RbxParseException
	{
		parseDemandToken( new Token(literal) );
	}

	protected int parseDemandInt()
		throws RbxIOException, RbxParseException
	{
		return lexer.getNextToken().demandInt();
	}

	/**
	 * Demands an int from min to max inclusive.
	 */
	protected int parseDemandIntBounded(int min, int max)
		throws RbxIOException, RbxParseException
	{
		Token tkn = lexer.getNextToken();
		int value = tkn.demandInt();
		if (value < min  ||  value > max)
			throwError(ParseError.OUT_OF_RANGE_NUMBER, tkn);
		return value;
	}

	/**
	 * Always throws, at the position of the last token read.
	 */
	protected void throwError(ParseError err)
		throws RbxParseException
	{
		throw new RbxParseException(err, lexer.getTokenPos());
	}

	protected void throwError(ParseError err, Token tkn)
		throws RbxParseException
	{
		throw new RbxParseException(err, tkn);
	}

	protected void throwError(ParseError err, String tokenStr)
		throws RbxParseException
	{
		throw new RbxParseException(err, lexer.getTokenPos(), tokenStr);
	}

	/**
	 * The XML punctuation has errors of its own; other symbols give SYMBOL_EXPECTED.
	 */
	private static ParseError punctError(char c)
	{
		switch (c)
		{
			case '=':	return ParseError.XML_EQUALS_EXPECTED;
			case '"':	return ParseError.XML_QUOTES_EXPECTED;
			case '>':	return ParseError.XML_GREATER_THAN_EXPECTED;
			default:	return ParseError.SYMBOL_EXPECTED;
		}
	}

	private boolean tokenMatches(Token tkn, Token expected)
	{
		return caseSensitive ? tkn.matches(expected) : tkn.matchesIgnoreCase(expected);
	}
}
