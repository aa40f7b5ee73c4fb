/*
 * Replaces the five predefined XML entity references in a Token with their characters.
 * unescapeSymbols scans for '&', resolves the text up to the next ';' and passes each match to
 * unescape, which appends the untouched run before it plus the decoded character to a
 * StringBuffer. The buffer and the copy index are instance state shared across calls and cleared
 * by reset at the start of each call.
 */
package com.altavio.internal.xml;

import com.altavio.internal.ParseError;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.Token;

public class XmlSymbolUnescaper
{
	/**
	 * Position in the source where the next untouched run begins; it stays 0 until a replacement
	 * happens.
	 */
	private int startAppendNdx = 0;
	private StringBuffer sb;

	public XmlSymbolUnescaper()
	{
		this.sb = null;
	}
	
	
	private void reset()
	{
		this.startAppendNdx = 0;
		if (this.sb != null) { sb.setLength(0); }
	}
	

	/**
	 * Example: for "a&lt;b", ampNdx is 1 and semNdx is 4. This appends "a" and '<', then the next
	 * copy starts at 5.
	 */
	private void unescape(Token src, int ampNdx, int semNdx, char escChar)
	{
		if (this.sb == null) { sb = new StringBuffer(src.length()+32); }
		
		this.sb.append(src.substring(startAppendNdx, ampNdx));
		this.sb.append(escChar);
		startAppendNdx = semNdx+1;
	}
	
	
	
	public Token unescapeSymbols(Token src) throws RbxParseException
	{
		if (src == null) { return null; }
		this.reset();
		
		int len = src.length();
		for (int ii=0; ii<len; ii++)
		{
			if (src.charAt(ii) == '&')
			{
				int semiNdx = src.indexOf(';', ii+1);
				// With no later ';' the sequence runs to the end of the token; every known entity
				// ends in ';', so this case is rejected with XML_ESCAPE_INVALID.
				if (semiNdx == -1) { semiNdx = len - 1; }
				
				String escSeq = src.substring(ii, semiNdx+1);
				char   escChar;
				
				if (escSeq.equals("&amp;"))
					escChar = '&';
				else if (escSeq.equals("&lt;"))
					escChar = '<';
				else if (escSeq.equals("&gt;"))
					escChar = '>';
				else if (escSeq.equals("&quot;"))
					escChar = '\"';
				else if (escSeq.equals("&apos;"))
					escChar = '\'';
				else
					throw new RbxParseException(ParseError.XML_ESCAPE_INVALID, escSeq);
				
				unescape(src, ii, semiNdx, escChar);
			}
		}
		
		// Every replacement moves the index past a ';', so zero means nothing was replaced and the
		// original token is returned without copying.
		if (this.startAppendNdx == 0)
		{
			return src;
		}

		this.sb.append(src.substring(startAppendNdx, len));
		return new Token(sb.toString());
	}

}
