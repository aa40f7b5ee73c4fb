package com.altavio.internal.xml;

/**
 * The buffer and index are reused across calls, so an instance must not be shared between threads.
 */
public class XmlSymbolEscaper {
    //~ Static/instance fields ................................................................................................

    private StringBuffer sb;
    private int startAppendNdx = 0;

    //~ Constructors ..........................................................................................................

    public XmlSymbolEscaper() {
        sb = null;
    }

    //~ Methods ...............................................................................................................

    private void escape(final String src, final int symNdx, final String escSeq) {
        if (sb == null) {
            // Allocate enough space for src string plus a few char entities;
            // there is no way to predict how many it will take
            sb = new StringBuffer(src.length() + 32);
        }
        sb.append(src.substring(startAppendNdx, symNdx));
        sb.append(escSeq);
        // This skips past the replaced symbol, so the next copied run starts after it.
        startAppendNdx = symNdx + 1;
    }

    /**
     @param src string to check for XML escapables; SHOULD BE AN ATTRIBUTE VALUE
     (not an element's PCDATA, for example)
     @return same string or copy with escapes added as appropriate
     */
    public String escapeForAttr(final String src) {
        return escapeSymbol(src, '"', "&quot;");
    }

    /**
     @param src string to check for XML escapables; SHOULD BE AN ELEMENT'S PCDATA
     (not an attribute value, for example)
     @return same string or copy with escapes added as appropriate
     */
    public String escapeForPcData(final String src) {
        return escapeSymbol(src, '<', "&lt;");
    }

    /**
     * For example, escapeForAttr("a\"b&") returns a&quot;b&amp;.
     */
    private String escapeSymbol(final String src, final char sym, final String escaped) {
        if (src == null) {
            return null;
        }
        reset();

        final int len = src.length();
        for (int ii = 0; ii < len; ++ii) {
            final char c = src.charAt(ii);
            if (c == '&') {
                escape(src, ii, "&amp;");
            } else if (c == sym) {
                escape(src, ii, escaped);
            }
        }

        // If nothing was escaped, the same instance comes back and nothing is allocated. Any
        // escape leaves the index at 1 or more.
        if (startAppendNdx == 0) {
            return src;
        }

        sb.append(src.substring(startAppendNdx, len));
        return sb.toString();
    }

    private void reset() {
        startAppendNdx = 0;
        if (sb != null) {
            sb.setLength(0);
        }
    }
}
