/*
 * Builds XML message text by appending fragments to one growing StringBuffer, with each method
 * returning the builder so calls chain. A message starts with openMsg, which clears earlier
 * content, and ends with closeMsg. An element with attributes is written as beginOpenElem, any
 * attr calls, then endOpenElem or endEmptyElem. String values passed to attrStr, pcData and
 * elemStr go through an XmlSymbolEscaper when escapes are on, while names and numbers are appended
 * unchanged.
 */
package com.altavio.internal.xml;

import com.altavio.internal.Token;

/**
 Memory-efficient tool for incremental creation of XML messages.
 */
public class XmlMsgBuilder
{
  private final StringBuffer buf;
  private XmlSymbolEscaper escaper;       // converts built-in symbols to entities
  private boolean escapesEnabled;


  public XmlMsgBuilder()
  {
    this(32, true);
  }

  /**
   @param enableEscapes <b>true</b> to implicitly escape all XML symbols
                        passed to methods expecting element or attribute values
 */
  public XmlMsgBuilder(boolean enableEscapes)
  {
    this(32, enableEscapes);
  }

  /**
   @param initialSize initial size for underlying {@link StringBuffer StringBuffer};
                      larger values reduce memory reallocation but consume more working memory
 */
  public XmlMsgBuilder(int initialSize)
  {
    this(initialSize, true);
  }

  /**
   @param initialSize   initial size for underlying {@link StringBuffer StringBuffer};
                        larger values reduce memory reallocation but consume more working memory
   @param enableEscapes <b>true</b> to implicitly escape all XML symbols
                        passed to methods expecting element or attribute values
 */
  public XmlMsgBuilder(int initialSize, boolean enableEscapes)
  {
    buf = new StringBuffer(initialSize);

    escapesEnabled = enableEscapes;
    // The escaper exists only while escaping is on. attrStr and pcData check escapesEnabled before
    // touching it, and setEscapesEnabled keeps the two in step.
    if (enableEscapes)
      escaper = new XmlSymbolEscaper();
    else
      escaper = null;

  }

  public XmlMsgBuilder append(XmlMsgBuilder xmb)
  {
    if (xmb == null) {
      // A null builder is written as the text null instead of throwing.
      append("null");
      return this;
    }

    // Copies the other builder's text as it stands without escaping it again, since any escaping
    // was done when that text was built.
    buf.append(xmb.buf);
    return this;
  }

  public XmlMsgBuilder append(String s)
  {
    buf.append(s);
    return this;
  }

  public XmlMsgBuilder attrFloat(Token attrTag, float val)
  {
    final StringBuffer sb = buf;
    sb.append(' ');
    attrTag.appendInto(sb);
    sb.append("=\"");
    // StringBuffer.append(float) formats through Float.toString, so 1.5f gives 1.5, 100f gives
    // 100.0 and 1e10f gives 1.0E10.
    sb.append(val);
    sb.append('"');
    return this;
  }

  public XmlMsgBuilder attrInt(String attrTag, int val)
  {
    final StringBuffer sb = buf;
    sb.append(' ');
    sb.append(attrTag);
    sb.append("=\"");
    sb.append(val);
    sb.append('"');
    return this;
  }

  public XmlMsgBuilder attrInt(Token attrTag, int val)
  {
    final StringBuffer sb = buf;
    sb.append(' ');
    attrTag.appendInto(sb);
    sb.append("=\"");
    sb.append(val);
    sb.append('"');
    return this;
  }

  public XmlMsgBuilder attrLong(String attrTag, long val)
  {
    final StringBuffer sb = buf;
    sb.append(' ');
    sb.append(attrTag);
    sb.append("=\"");
    sb.append(val);
    sb.append('"');
    return this;
  }

  public XmlMsgBuilder attrLong(Token attrTag, long val)
  {
    final StringBuffer sb = buf;
    sb.append(' ');
    attrTag.appendInto(sb);
    sb.append("=\"");
    sb.append(val);
    sb.append('"');
    return this;
  }

  public XmlMsgBuilder attrStr(String attrTag, String str)
  {
    // The attribute escaper replaces each ampersand and double quote, so x"y&z becomes
    // x&quot;y&amp;z. A null str stays null, and StringBuffer then writes the text null.
    if (escapesEnabled)
      str = escaper.escapeForAttr(str);
    final StringBuffer sb = buf;
    sb.append(' ');
    sb.append(attrTag);
    sb.append("=\"");
    sb.append(str);
    sb.append('"');
    return this;
  }

  public XmlMsgBuilder attrStr(Token attrTag, String str)
  {
    if (escapesEnabled)
      str = escaper.escapeForAttr(str);
    final StringBuffer sb = buf;
    sb.append(' ');
    attrTag.appendInto(sb);
    sb.append("=\"");
    sb.append(str);
    sb.append('"');
    return this;
  }

  public XmlMsgBuilder beginOpenElem(String elemTag)
  {
    // Leaves the tag open with no closing angle bracket, so the caller must add attributes and
    // then call endOpenElem or endEmptyElem.
    buf.append('<');
    buf.append(elemTag);
    return this;
  }

  public XmlMsgBuilder beginOpenElem(Token elemTag)
  {
    buf.append('<');
    elemTag.appendInto(buf);
    return this;
  }

  public XmlMsgBuilder clear()
  {
    buf.delete(0, buf.length());
    return this;
  }

  public XmlMsgBuilder closeElem(String elemTag)
  {
    buf.append("</");
    buf.append(elemTag);
    buf.append('>');
    return this;
  }

  public XmlMsgBuilder closeElem(Token elemTag)
  {
    buf.append("</");
    elemTag.appendInto(buf);
    buf.append('>');
    return this;
  }

  public final XmlMsgBuilder closeMsg()
  {
    buf.append("</msg>");
    return this;
  }

  public XmlMsgBuilder elemFloat(Token elemTag, float val)
  {
    openElem(elemTag);
    buf.append(val);
    return closeElem(elemTag);
  }

  public XmlMsgBuilder elemInt(Token elemTag, int val)
  {
    openElem(elemTag);
    buf.append(val);
    return closeElem(elemTag);
  }

  public XmlMsgBuilder elemStr(Token elemTag, String str)
  {
    openElem(elemTag);
    pcData(str);
    return closeElem(elemTag);
  }

  public XmlMsgBuilder emptyElem(String elemTag)
  {
    buf.append('<');
    buf.append(elemTag);
    buf.append("/>");
    return this;
  }

  public XmlMsgBuilder emptyElem(Token elemTag)
  {
    buf.append('<');
    elemTag.appendInto(buf);
    buf.append("/>");
    return this;
  }

  public XmlMsgBuilder endEmptyElem()
  {
    buf.append("/>");
    return this;
  }

  public XmlMsgBuilder endOpenElem()
  {
    buf.append('>');
    return this;
  }

  public final XmlMsgBuilder errorMsg(int msgId,
                                      int errCode,
                                      int errPos,
                                      String errToken,
                                      String errText)
  {
    // openMsg clears the buffer first, so any earlier content is lost. For example, errorMsg(7, 3,
    // 12, "foo", null) yields <msg id="7"><err ern="3" ermp="12" ert="foo"/></msg>; the null text
    // adds no attribute.
    openMsg(msgId).
      beginOpenElem(XmlLits.TAG_error).
      attrInt(XmlLits.ATTR_errorCode, errCode).
      attrInt(XmlLits.ATTR_errorMsgPos, errPos);
    // A null or empty string adds no attribute at all, rather than an empty one.
    if (errToken != null && errToken.length() > 0) {
      attrStr(XmlLits.ATTR_errorToken, errToken);
    }
    if (errText != null && errText.length() > 0) {
      attrStr(XmlLits.ATTR_errorMsg, errText);
    }
    endEmptyElem().closeMsg();
    return this;
  }

  public boolean getEscapesEnabled()
  {
    return escapesEnabled;
  }

  public StringBuffer getStringBuffer()
  {
    // Returns the live buffer rather than a copy, so changes made through it show up in this
    // builder.
    return buf;
  }

  /**
   Get a copy of this builder's contents sized to fit exactly, for efficency.
   */
  public XmlMsgBuilder getTrimmedCopy()
  {
    final int len = buf.length();
    // The single-argument constructor turns escaping on, so the copy escapes later values even
    // when this builder had escapes off. The copied text itself is not escaped again.
    final XmlMsgBuilder xmb = new XmlMsgBuilder(len);
    xmb.buf.append(buf);
    return xmb;
  }

  public boolean isEmpty()
  {
    return buf.length() == 0;
  }

  public int length()
  {
    return buf.length();
  }

  public XmlMsgBuilder openElem(String elemTag)
  {
    buf.append('<');
    buf.append(elemTag);
    buf.append('>');
    return this;
  }

  public XmlMsgBuilder openElem(Token elemTag)
  {
    buf.append('<');
    elemTag.appendInto(buf);
    buf.append('>');
    return this;
  }

  public final XmlMsgBuilder openMsg(int msgId)
  {
    // Clearing here means each message starts in an empty buffer, and anything built before is
    // discarded.
    clear();
    buf.append("<msg id=\"");
    buf.append(msgId);
    buf.append("\">");
    return this;
  }

  public final XmlMsgBuilder openMsg()
  {
    clear();
    buf.append("<msg>");
    return this;
  }

  public XmlMsgBuilder pcData(int i)
  {
    buf.append(i);
    return this;
  }

  public XmlMsgBuilder pcData(String s)
  {
    if (escapesEnabled)
      s = escaper.escapeForPcData(s);
    buf.append(s);
    return this;
  }

  public XmlMsgBuilder replace(int start, int end, String str)
  {
    buf.replace(start, end, str);
    return this;
  }

  public void setEscapesEnabled(boolean enabled)
  {
    // Disabling drops the escaper, and re-enabling creates a new one, so attrStr and pcData never
    // see the flag on with no escaper.
    escapesEnabled = enabled;
    if (enabled) {
      if (escaper == null)
        escaper = new XmlSymbolEscaper();
    } else {
      escaper = null;
    }
  }

  public String toString()
  {
    return buf.toString();
  }
}
