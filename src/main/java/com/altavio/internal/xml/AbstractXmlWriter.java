package com.altavio.internal.xml;

import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxWriter;
import com.altavio.internal.Token;

/**
 * A generic XML writer. Specific writers can be built by sub-classing it and
 * calling its generic methods.
 */
public class AbstractXmlWriter {
	/** Escapes strings for XML output. */
	private XmlSymbolEscaper escaper;

	/** The current indentation, defined by the number of spaces out. */
	protected int indent;

	/** The character(s) which separate output lines. */
	protected String lineSep;
	
	/** The writer to use for output. */
	protected RbxWriter writer;

	/**
	 * Constructs an <code>AbstractXmlWriter</code> on the specified writer. To 
	 * start writing, call one of the other methods (which represent various 
	 * bits of the XML document).
	 * 
	 * @param rbxWriter The writer to use for output.
	 */
	public AbstractXmlWriter(RbxWriter rbxWriter) {
		writer = rbxWriter;
		escaper = new XmlSymbolEscaper();
		// Line ends follow the platform separator, with "\n" as the fallback if the property is
		// unset.
		lineSep = System.getProperty("line.separator", "\n");
		indent = 0;
	}

	/**
	 * Writes an attribute out. An example of a valid attribute is:
	 * 
	 * <pre>
	 *    <tt> my_attr="value"</tt>
	 * </pre>
	 * 
	 * @param attrTag The tag naming the attribute.
	 * @param attrVal The value of the attribute.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void attr(String attrTag, int attrVal) throws RbxIOException {
		// The int is written in decimal through String.valueOf and escaped like any other string
		// value.
		attr(attrTag, String.valueOf(attrVal));
	}

	/**
	 * Writes an attribute out. An example of a valid attribute is:
	 * 
	 * <pre>
	 *    <tt> my_attr="value"</tt>
	 * </pre>
	 * 
	 * @param attrTag The tag naming the attribute.
	 * @param attrVal The value for the attribute.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void attr(Token attrTag, int attrVal) throws RbxIOException {
		attr(attrTag, String.valueOf(attrVal));
	}

	/**
	 * Writes an attribute out. An example of a valid attribute is:
	 * 
	 * <pre>
	 *    <tt> my_attr="value"</tt>
	 * </pre>
	 * 
	 * @param attrTag The tag naming the attribute.
	 * @param attrVal The value of the attribute.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void attr(String attrTag, String attrVal) throws RbxIOException {
		// The leading space separates the attribute from the tag or the previous attribute, so
		// calls can follow beginOpenElem directly.
		writer.write(' ');
		writer.write(attrTag);
		writer.write("=\"");
		// The value is escaped for a double-quoted attribute; the tag name is written as is.
		writer.write(escaper.escapeForAttr(attrVal));
		writer.write('"');
	}

	/**
	 * Writes an attribute out. An example of a valid attribute is:
	 * 
	 * <pre>
	 *    <tt> my_attr="value"</tt>
	 * </pre>
	 * 
	 * @param attrTag The tag naming the attribute.
	 * @param attrVal The value of the attribute.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void attr(Token attrTag, String attrVal) throws RbxIOException {
		writer.write(' ');
		// A Token writes itself straight into the writer, with no escaping.
		write(attrTag);
		writer.write("=\"");
		writer.write(escaper.escapeForAttr(attrVal));
		writer.write('"');
	}

	/**
	 * Writes the begining of an open tag, to be followed by the tag's attributes.
	 * An example of an open tag followed by attributes follows:
	 * 
	 * <pre>
	 *   <tt> &lt;outer_elem inner_elem1_attr=&quot;understated&quot; inner_elem2_attr=&quot;goodness&quot;</tt>
	 * </pre>
	 * 
	 * After writing zero or more attributes, either <code>endOpenElem</code> or 
	 * <code>endEmptyElem</code> should be called.
	 * 
	 * @param elemTag the tag for this element
	 *
	 * @exception RbxIOException If there is an I/O error.
	 *
	 * @see #endOpenElem()
	 * @see #endEmptyElem()
	 * @see #attr(java.lang.String,java.lang.String)
	 * @see #attr(java.lang.String,int)
	 * @see #attr(Token,java.lang.String)
	 * @see #attr(Token,int)
	 * @see #closeElem
	 */
	public void beginOpenElem(String elemTag) throws RbxIOException {
		// No newline here; endOpenElem leaves the line open for PC data, while endEmptyElem and
		// closeElem end it.
		indent();
		writer.write('<');
		writer.write(elemTag);
	}
	
	
	public void beginOpenElem(Token elemTag) throws RbxIOException {
		indent();
		writer.write('<');
		write(elemTag);
	}	

	/**
	 * Closes the specified element. Optionally indents (by the current <code>indent</code>
	 * amount), writes a "&lt;/" and the tag. Then it finishes the element and writes out an end-line.
	 * 
	 * @param elemTag The tag to close
	 * @param doIndent Whether to indent before printing 
	 *
	 * @exception RbxIOException If there is an I/O error.
	 *
	 * @see #indent()
	 */
	public void closeElem(String elemTag, boolean doIndent) throws RbxIOException {
		// Pass false when closing right after inline PC data, so no spaces land inside the text.
		if (doIndent) {
			indent();
		}
		
		writer.write("</");
		writer.write(elemTag);
		writer.write('>');
		newLine();
	}

	
	public void closeElem(Token elemTag, boolean doIndent) throws RbxIOException {
		if (doIndent) {
			indent();
		}
		
		writer.write("</");
		write(elemTag);
		writer.write('>');
		newLine();
	}


	/**
	 * Writes a comment out, indented and followed by a newline.
	 * 
	 * <pre>
	 *   &lt;!-- msg --&gt;
	 * </pre>
	 * 
	 * @param msg The message to write in the comment.
	 *
	 * @exception  RbxIOException If there is an I/O error.
	 */
	public void comment(String msg) throws RbxIOException {
		indent();
		writer.write("<!-- ");
		// msg is written unescaped, so the text must not contain "--" if the output is to stay
		// well-formed XML.
		writer.write(msg);
		writer.write(" --> ");
		newLine();
	}

	/**
	 * Decrements the indentation level, never going below zero.
	 *
	 * @see #indent
	 */
	public void decIndent() {
		// Clamps at zero, so an extra decIndent leaves the level at zero.
		if (--indent < 0) {
			indent = 0;
		}
	}

	/**
	 * Ends an otherwise-open tag as an empty element. An example... the tail end of the 
	 * following:  
	 * 
	 * <pre>
	 *   <tt> &lt;outer_elem inner_elem1_attr=&quot;understated&quot; inner_elem2_attr=&quot;goodness&quot;/&gt;</tt>
	 * </pre>
	 *
	 * @exception RbxIOException If there is an I/O error.
	 *
	 * @see #closeElem
	 * @see #endOpenElem()
	 */
	public void endEmptyElem() throws RbxIOException {
		// Ends the line, unlike endOpenElem.
		writer.write("/>");
		newLine();
	}

	/**
	 * Ends an opened tag. When you begin writing an opened tag, you begin it with 
	 * <code>beginOpenElem</code>, then add attributes. After all attributes have
	 * been added, you close the opening tag by calling <code>endOpenElem()</code>.
	 * 
	 * In our below example, only the final ">" is written when this function is 
	 * called:
	 * 
	 * <pre>
	 *   <tt> &lt;outer_elem inner_elem1_attr=&quot;understated&quot; inner_elem2_attr=&quot;goodness&quot;&gt;</tt>
	 * </pre>
	 *
	 * @exception RbxIOException If there is an I/O error.
	 *
	 * @see #beginOpenElem
	 */
	public void endOpenElem() throws RbxIOException {
		// No newline is written, so PC data follows on the same line; nested elements need an
		// explicit newLine first.
		writer.write('>');
	}

	/**
	 * Flushes any unflushed buffers and causes their data to be written.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void flush() throws RbxIOException {
		writer.flush();
	}

	/**
	 * Increments the indentation level.
	 *
	 * Note: Don't forget to decrement.
	 *
	 * @see #indent
	 */
	public void incIndent() {
		indent++;
	}

	/**
	 * Writes one space per indentation level.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 *
	 * @see #incIndent
	 * @see #decIndent
	 * @see #newLine
	 */
	public void indent() throws RbxIOException {
		// One space per level: with indent at 3, three spaces are written.
		for (int ii = 0; ii < indent; ii++)
			writer.write(' ');
	}

	/**
	 * Throws a newline into the output.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void newLine() throws RbxIOException {
		writer.write(lineSep);
	}

	/**
	 * Writes an open element out. Indents (by the current <code>indent</code> amount), then 
	 * writes a "&lt;" character followed by the element tag, and ending the open tag by 
	 * writing a ">" character.
	 * 
	 * <code>openElem</code> is a <i>convienience</i> of:
	 * 
	 * <pre>
	 *   <font color=blue>beginOpenElem()</font>
	 *   <font color=blue>endOpenElem()</font>
	 * </pre>
	 * 
	 * @param elemTag the tag for this element
	 *
	 * @exception RbxIOException If there is an I/O error.
	 *
	 * @see #beginOpenElem
	 */
	public void openElem(String elemTag) throws RbxIOException {
		indent();
		writer.write('<');
		writer.write(elemTag);
		writer.write('>');
	}


	public void openElem(Token elemTag) throws RbxIOException {
		indent();
		writer.write('<');
		write(elemTag);
		writer.write('>');
	}

	/**
	 * Writes out PC data, escaped for use as element content.
	 *
	 * @param text The PC data.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void pcdata(String text) throws RbxIOException {
		// Escaped for element content, unlike comment(), which writes its text raw.
		writer.write(escaper.escapeForPcData(text));
	}

	/**
	 * Writes a space to the output. No translation is done.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void space() throws RbxIOException {
		writer.write(' ');
	}

	/**
	 * Writes out a token. The token itself knows how to write its contents.
	 *
	 * @param token The token to write out.
	 *
	 * @exception  RbxIOException If there is an I/O error.
	 */
	public void write(Token token) throws RbxIOException {
		token.writeInto(writer);
	}

	/**
	 * Writes out the XML version header, followed by two newlines. It takes the form of:
	 * 
	 * <pre>
	 *    <tt> &lt;?xml version="1.0" encoding="utf-8"?></tt>
	 * </pre>
	 * 
	 * @param encoding  The encoding. Pass <code>null</code> or a zero length string
	 *                  if you wish no encoding.
	 *
	 * @exception RbxIOException If there is an I/O error.
	 */
	public void xmlVersionHeader(String encoding) throws RbxIOException {
		writer.write("<?xml version=\"1.0\"");

		// Both null and an empty string leave out the encoding attribute.
		if ((encoding != null) && (encoding.length() != 0)) {
			writer.write(" encoding=\"");
			writer.write(escaper.escapeForAttr(encoding));
			writer.write('"');
		}

		writer.write("?>");
		newLine();
		// Two separators leave a blank line after the declaration.
		newLine();
	}
}
