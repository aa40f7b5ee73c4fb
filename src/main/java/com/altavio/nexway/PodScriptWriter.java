/*
 * Writes a PodScript as XML: a header comment, then a podScript root with version 1.0.0 holding
 * name and text children, the layout PodScriptReader parses. The path variant closes its file
 * writer in a finally block even if writing fails. The RbxFileWriter variant leaves closing to the
 * caller.
 */
package com.altavio.nexway;

import com.altavio.internal.RbxFileWriter;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxWriter;
import com.altavio.internal.xml.AbstractXmlWriter;

class PodScriptWriter extends AbstractXmlWriter
{
 // CTOR
	private PodScriptWriter(RbxWriter theWriter)
	{
		super(theWriter);
	}

	static void write
		(PodScript theScript, RbxFileWriter theFile) throws RbxIOException
	{
		PodScriptWriter writer = new PodScriptWriter(theFile);
		writer.write(theScript);
	}

	static void write
		(PodScript theScript, String theFilePath) throws RbxIOException
	{
		RbxFileWriter fw = new RbxFileWriter(theFilePath);
		try
		{
			write(theScript, fw);
		}
		finally
		{
			fw.close();
		}
	}

	private void write
		(PodScript theScript) throws RbxIOException
	{
		comment("Altavio Pod Script");
		newLine();
		beginOpenElem(PodScript.ELEM_podScript);
		attr(PodScript.ATTR_version, "1.0.0");
		endOpenElem();
		newLine();
		incIndent();
			openElem(PodScript.ELEM_name);
				pcdata(theScript.getName());
			closeElem(PodScript.ELEM_name, false);
			newLine();
			openElem(PodScript.ELEM_text);
				pcdata(theScript.getText());
			closeElem(PodScript.ELEM_text, false);
		decIndent();
		closeElem(PodScript.ELEM_podScript, true);
		// Pushes buffered output out before the caller closes the writer.
		flush();
	}
}
