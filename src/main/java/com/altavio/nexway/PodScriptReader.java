/*
 * Parses a pod script from XML into a PodScript. Two root forms are accepted: a podScript element
 * with optional name and text children, and a java-rooted legacy layout whose text sits in the
 * string element after a void element with property="text". The private read picks the branch from
 * the root element and rethrows parse failures as RbxIOException carrying only the message. The
 * path-based read closes the file and, when the legacy branch ran, takes the script name from the
 * last path segment.
 */
package com.altavio.nexway;

import com.altavio.internal.ParseError;
import com.altavio.internal.RbxFileNotFoundException;
import com.altavio.internal.RbxFileReader;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxReader;
import com.altavio.internal.Token;
import com.altavio.internal.xml.AbstractXmlParser;

class PodScriptReader extends AbstractXmlParser
{
	/**
	 * Set only by the legacy branch; the path-based read checks it after parsing to decide whether
	 * to derive a name.
	 */
	private boolean deprecatedVer = false;

 // CTOR
	private PodScriptReader(RbxReader theRdr)
	{
		super(theRdr);
		// Lets the input contain XML comments, such as the header comment PodScriptWriter emits.
		this.setCommentsAllowed(true);
	}

	private PodScript parseJavaEncodedScript_deprecated
		() throws RbxIOException, RbxParseException
	{
		Token ELEM_VOID = new Token("void");
		Token ELEM_STRING = new Token("string");
		Token ATTR_PROPERTY = new Token("property");

		String scriptText = null;

		deprecatedVer = true;

		// read all <void property="text">...strings...
		while(true)
		{
			// Any element other than void, and any void element whose property is missing or not
			// "text", is skipped until the wanted one appears.
			lexer.dumpTilChar('<');

			Token nextElem = parseGetNextToken();
			if (!nextElem.matches(ELEM_VOID)) {
				continue;
			}

			String attr = parseGetOptionalAttrStr(ATTR_PROPERTY);
			if ("text".equals(attr)) {
				break;
			}
		}

		// <void property="text">
		parseDemandEndOpenElem();
		
		// <string>
		parseDemandOpenElem(ELEM_STRING);
		scriptText = parseDemandPCDataStr();

		// The legacy format stores no name, so it stays null unless the path-based read fills it
		// in.
		return new PodScript(scriptText, null);
	}


	private PodScript parseRbxScript
		() throws RbxIOException, RbxParseException
	{
		// <podScript>
		parseGetOptionalAttrStr(PodScript.ATTR_version);
		// The version attribute is read only to get past it; its value is ignored.
		parseDemandEndOpenElem();

		String scriptName = null;
		String scriptText = null;

		while (true) {
			Token elem = parseDemandInnerElemOrClose(PodScript.ELEM_podScript);
			
			// closing </podScript> reached
			if (elem == null) {
				break;
			}

			// Children may come in any order; a repeated child overwrites the earlier value, and a
			// missing one leaves null.
			if (elem.matches(PodScript.ELEM_name)) {
				parseDemandEndOpenElem();
				scriptName = parseDemandPCDataStr();
				parseDemandCloseElem(PodScript.ELEM_name);
			} else if (elem.matches(PodScript.ELEM_text)) {
				parseDemandEndOpenElem();
				scriptText = parseDemandPCDataStr();
				parseDemandCloseElem(PodScript.ELEM_text);
			} else {
				throwError(ParseError.XML_UNEXPECTED_ELEMENT, elem);
			}
		}

		return new PodScript(scriptText, scriptName);
	}


	static PodScript read
		(RbxFileReader theRdr) throws RbxIOException
	{
		// The reader is not closed here; the caller owns it.
		PodScriptReader parser = new PodScriptReader(theRdr);
		return parser.read();
	}


	static PodScript read
		(String theFilePath)
			throws RbxFileNotFoundException, RbxIOException
	{
		RbxFileReader fr = new RbxFileReader(theFilePath);
		PodScriptReader rdr = new PodScriptReader(fr);
		PodScript script;
		try {
			script = rdr.read();
		} finally {
			fr.close();
		}

		// If the file was in the deprecated format, we've got to set the script name
		// because the deprecated file format didn't store the name.
		// We'll use the name part of the pathname as the script name
		if (rdr.deprecatedVer) {
			// The later of the two separator kinds wins: for "C:\scripts\run.xml", bNdx is 10,
			// sNdx is -1, so the name is "run.xml".
			int sNdx = theFilePath.lastIndexOf('/');
			int bNdx = theFilePath.lastIndexOf('\\');

			if (bNdx > sNdx) {
				sNdx = bNdx;
			}

			// With no separator, or one only at index 0, the name is left as parsed.
			if (sNdx > 0) {
				script.setName(theFilePath.substring(sNdx+1));
			}
		}

		return script;
	}


	private PodScript read
		() throws RbxIOException
	{
		try {
			PodScript rbxScript = null;
			Token rootElem = parseBeginDocSkipProlog();
			if (rootElem.matches(PodScript.ELEM_podScript)) {
				rbxScript = parseRbxScript();
			} else if (rootElem.matches("java")) {
				rbxScript = parseJavaEncodedScript_deprecated();
			} else {
				throwError(ParseError.XML_INVALID_ROOT_ELEMENT, rootElem);
			}
			return rbxScript;
		}
		catch (RbxParseException ex) {
			// Note that we're squashing the parse exception here
			throw new RbxIOException(ex.getMessage());
		}
	}
}
