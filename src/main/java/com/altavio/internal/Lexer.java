/*
 * Splits characters from an RbxReader into tokens. A token is a word of letters, digits and
 * allowed symbols, a single other character, or text up to a delimiter. Whitespace is skipped
 * before a token, and both character sets can be edited between reads. One character and one token
 * can be pushed back, flagged by chReady and tokenReady. chPos counts consumed characters, and
 * each token stores the position of its first one.
 */
package com.altavio.internal;

public class Lexer
{
	private final RbxReader reader;
	/**
	 * The single Token that every reading method fills and returns, so a returned token is
	 * overwritten by the next call.
	 */
	private final Token token = new Token();

	private char chGot;
	private int chPos;
	private boolean chReady;
	private boolean tokenReady;
	private char[] allowedSymbols = new char[0];
	private char[] whitespaceChars = new char[0];

	public Lexer(RbxReader inReader)
	{
		reader = inReader;
		allowSymbolInTokens('_');
		addWhitespaceChar(' ');
		addWhitespaceChar('\t');

		reset();
	}

	public void addWhitespaceChar(char c)
	{
		if ( !arrayContains(whitespaceChars, c) )
			whitespaceChars = addCharToArray(whitespaceChars, c);
	}

	public void allowSymbolInTokens(char c)
	{
		if ( !arrayContains(allowedSymbols, c) )
			allowedSymbols = addCharToArray(allowedSymbols, c);
	}

	public void closeInput()
	{
		reader.close();
	}

	public void disallowSymbolInTokens(char c)
	{
		allowedSymbols = removeCharFromArray(allowedSymbols, c);
	}

	/**
	 * A pushed-back token is searched first: token "ab:cd" at position 10 with target ':' leaves
	 * "cd" pushed back at position 13. If the target is absent there, the token is dropped and
	 * input is read through the target.
	 */
	public void dumpTilChar(char targetChar)
		throws RbxIOException
	{
		if (tokenReady)
		{
			Token copy = (Token)token.clone();
			int len = copy.length();
			token.clear();
			tokenReady = false;

			for (int ii = 0; ii < len; ii++)
			{
				if (copy.charAt(ii) == targetChar)
				{
					for (int jj = ii + 1; jj < len; jj++)
						token.addTo(copy.charAt(jj));

					if (token.length() > 0)
					{
						tokenReady = true;
						token.setPos(copy.getPos() + ii + 1);
					}
					return;
				}
			}
		}

		while ( getNextChar() != targetChar);
	}

	public Token getDelimString(char delimChar)
		throws RbxIOException
	{
		if (tokenReady)
			tokenReady = false;
		else
			token.startNew( getNextChar(), chPos );

		// A token whose first character is the delimiter stays pushed back and an empty token is
		// returned. Otherwise characters are collected up to the delimiter, which is pushed back
		// for the next read.
		if ( (token.length() > 0) && (token.charAt(0) == delimChar) )
		{
			tokenReady = true;
			return Token.Empty_Token;
		}
		
		while (true)
		{
			char c = getNextChar();
			if (c == delimChar)
				break;
			else
				token.addTo(c);
		}
		ungetChar();
		return token;
	}

	private char getNextChar()
		throws RbxIOException
	{
		if (chReady)
			chReady = false;
		else
		{
			int c = reader.read();
			// End of input always throws, so a token running to the very end of input raises
			// instead of being returned.
			if (c == -1)
				throw new RbxIOException("End of file encountered.");
			else
				chGot = (char)c;
		}

		chPos++;
		return chGot;
	}

	public Token getNextToken()
		throws RbxIOException
	{
		char c;
		if (tokenReady)
			tokenReady = false;
		else
		{
			c = startToken();
			// Words start with a letter, digit, '-' or '+'. After reset, input "ab_1 x" yields
			// "ab_1" at position 0 with the space pushed back. Any other first character is
			// returned alone.
			if ( Character.isLetterOrDigit(c) || (c == '-') || (c == '+') )
			{
				final char[] symbols = allowedSymbols;
				
				while (true)
				{
					c = getNextChar();
					if ( Character.isLetterOrDigit(c) || arrayContains(symbols, c) )
						token.addTo(c);
					else
						break;
				}
				ungetChar();
			}
		}
		return token;
	}

	public int getTokenPos()
	{
		return token.getPos();
	}

	/**
	 * The next character read gets position 0. With a pushed-back token, the token gets 0 and the
	 * next character gets its length.
	 */
	public void mark()
	{
		if (tokenReady)
		{
			token.setPos(0);
			chPos = token.length() - 1;
		}
		else
			chPos = -1;
	}

	public void markPlusOne()
	{
		if (tokenReady)
		{
			token.setPos(1);
			chPos = token.length();
		}
		else
			chPos = 0;
	}

	public void removeWhitespaceChar(char c)
	{
		whitespaceChars = removeCharFromArray(whitespaceChars, c);
	}

	public void reset()
	{
		chGot = 0;
		chPos = -1;
		chReady = false;
		token.clear();
		token.setPos( -1 );
		tokenReady = false;
	}

	private char startToken()
		throws RbxIOException
	{
		while ( true )
		{
			char c = getNextChar();
			if ( !arrayContains(whitespaceChars, c) )
			{
				token.startNew(c, chPos);
				return c;
			}
		}
	}

	/**
	 * Allows one character of pushback; the increment in getNextChar cancels this decrement when
	 * the character is replayed.
	 */
	private void ungetChar()
	{
		if (chReady)
			throw new RbxRuntimeException("Multiple ungetChar()");
		chReady = true;
		chPos--;
	}

	public void ungetToken()
	{
		if (tokenReady)
			throw new RbxRuntimeException("Multiple ungetToken()");
		tokenReady = true;
	}

	private static char[] addCharToArray(char[] oldArray, char newChar)
	{
		int oldSize = oldArray.length;
		char[] newArray = new char[ oldSize + 1 ];
		System.arraycopy(oldArray, 0, newArray, 0, oldSize);
		newArray[oldSize] = newChar;
		return newArray;
	}

	private static boolean arrayContains(char[] charArray, char testChar)
	{
		for (int ii = 0; ii < charArray.length; ii++)
		{
			if (charArray[ii] == testChar)
				return true;
		}
		return false;
	}

	private static char[] removeCharFromArray(char[] oldArray, char oldChar)
	{
		boolean charFound = false;
		int oldSize = oldArray.length;
		if (oldSize == 0)
			return oldArray;
		char[] newArray = new char[ oldSize - 1 ];
		for (int ii = 0; ii < oldSize; ii++)
		{
			if (oldArray[ii] == oldChar)
			{
				System.arraycopy(oldArray, 0, newArray, 0, ii);
				System.arraycopy(oldArray, ii + 1, newArray, ii, oldSize - ii - 1);
				charFound = true;
				break;
			}
		}

		return ( charFound ? newArray : oldArray );
	}
}
