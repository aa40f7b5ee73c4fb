package com.altavio.internal;

import com.altavio.RbxException;

/**
 * Generated when the lexical analyzer or parser cannot continue processing the
 * source.
 */
public class RbxParseException extends RbxException {

    private final ParseError perr;

    private final int pos;

    private final String token;

    /**
     * This constructor sets no ParseError, and its token is empty.
     */
    public RbxParseException(String errMsg, int ptr) {
        super(errMsg);
        perr = null;
        pos = ptr;
        token = "";
    }

    public RbxParseException(ParseError err) {
        // A position of -1 means no position is known.
        this(err, -1, null);
    }

    public RbxParseException(ParseError err, String tokenStr) {
        this(err, -1, tokenStr);
    }

    public RbxParseException(ParseError err, int ptr) {
        this(err, ptr, null);
    }

    public RbxParseException(ParseError err, Token tok) {
        // tok must be non-null, because its position and text are read here.
        this(err, tok.getPos(), tok.toString());
    }

    public RbxParseException(ParseError err, int ptr, String tokenStr) {
        // tokenStr is used as given, so a null shows as "null" in the message while getToken
        // returns "".
        super( (err == null ? "" : err.toString()) + " - " + tokenStr );
        perr = err;
        pos = ptr;
        token = tokenStr == null ? "" : tokenStr;
    }

    public ParseError getParseError() {
        return perr;
    }

    public int getPos() {
        return pos;
    }

    /**
     * Returns the string representation of the token where the error occurred in
     * the input stream.  Returns empty string if no token was applicable.
     * The exception message will contain this token string too.
     */
    public String getToken() {
        return token;
    }
}
