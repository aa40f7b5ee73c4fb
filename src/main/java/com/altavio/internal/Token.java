package com.altavio.internal;

/**
 * Token is a container for a sequence of chars.
 *
 */
public class Token
{
    //##########################
    //#  Constants and Enums   #
    //##########################

    /**
     * Maximum token length.
     */
    public static final int MAX_TOKEN_LEN = 1024;

    /**
     * Initial token length.
     */
    public static final int DEFAULT_TOKEN_LEN = 32;

    /**
     * The 0-length token.
     */
    public static final Token Empty_Token = new Token("");



    //###############################
    //#   Instance Data Members     #
    //###############################

    // The array may have a length greater than this.len.
    private char[] buf;

    // Current used length.
    private int len;

    // Stream position of this token.
    private int pos;



    //##############################
    //#  Instance Methods (Ctors)  #
    //##############################

    /**
     * Creates a new instance, copying the specified range of characters.
     */
    public Token(char[] chars,
                 int offset,
                 int length)
    {
        // The new buffer is exactly length long, so the first addTo will grow it.
        this.len = length;
        this.buf = new char[length];
        System.arraycopy(chars, offset,  // src, srcPos,
                         buf, 0,  // dest, destPos
                         length);
        pos = 0;
    }



    /**
     * Creates a new instance, specifying initial content.
     */
    public Token(String s)
    {
        // Capacity equals the string length, so a token made from "" has a zero-length buffer.
        this.buf = s.toCharArray();
        this.len = buf.length;
        pos = 0;
    }



    /**
     * Creates a new instance.
     */
    public Token()
    {
        this.buf = new char[DEFAULT_TOKEN_LEN];
        len = 0;
        pos = 0;
    }



    //##################################
    //#  Instance Methods (Primitives) #
    //##################################

    /**
     * Appends a char, enlarging the internal buffer as needed.
     */
    void addTo(char c)
    {
        // Invariant: len <= buf.length. Chars past len are stale and are never read as content.
        if (len >= buf.length)
        {
            int oldLen = buf.length;
            // Growth examples: a capacity of 32 becomes 66, and a zero-capacity buffer becomes 2.
            int newLen = (oldLen + 1) * 2;

            // Handle integer overflow.
            if (newLen < 0)
            {
                // Clamped so that a negative size never reaches new char[].
                newLen = Integer.MAX_VALUE;
            }

            char[] newBuf = new char[newLen];
            System.arraycopy(buf, 0,
                             newBuf, 0,
                             oldLen);
            buf = newBuf;
        }
        buf[len++] = c;
    }



    /**
     * Appends all my contents into the specified string buffer.
     */
    public void appendInto(StringBuffer sb)
    {
        // Only the first len chars are appended; spare capacity never is.
        sb.append(buf, 0, len);
    }



    /**
     * Returns the character at the specified index.
     */
    public char charAt(int ndx)
    {
        return buf[ndx];
    }



    /**
     * Clears the token.
     */
    void clear()
    {
        // The buffer is kept, so its capacity is reused.
        len = 0;
        pos = 0;
    }



    /**
     * Overrides Object.clone().
     */
    public Object clone()
    {
        // The copy gets a buffer trimmed to len and the same stream position.
        Token t = new Token(buf, 0, len);
        t.setPos(pos);
        return t;
    }



    /**
     * Demands that my contents be a compact notation digout specification.
     * Returns its id, without the leading 'd'.
     *
     * @throws RbxParseException if my contents are not of the correct format,
     *                           or if the value is not recognized.
     */
    public int demandCompactDigoutId()
            throws RbxParseException
    {
        // Only the first char is checked; the rest is parsed, so "d12" gives 12.
        if (buf[0] != 'd')
            throw new RbxParseException(ParseError.INVALID_DIGOUT_LIST,
                                        pos,
                                        this.toString());

        try
        {
            return RbxUtil.parseInt(buf,
                                    1,
                                    len - 1);
        }
        catch (NumberFormatException ex)
        {
            // Errors report this token's stream position and full text.
            throw new RbxParseException(ParseError.INVALID_NUMBER,
                                        pos,
                                        this.toString());
        }
    }



    /**
     * Demands that my contents be a compact notation sensor specification.
     * Returns its id, without the leading 's'.
     *
     * @throws RbxParseException if my contents are not of the correct format,
     *                           or if the value is not recognized.
     */
    public int demandCompactSensorId()
            throws RbxParseException
    {
        // Works like demandCompactDigoutId but with the prefix 's'.
        if (buf[0] != 's')
            throw new RbxParseException(ParseError.INVALID_SENSOR_LIST,
                                        pos,
                                        this.toString());

        try
        {
            return RbxUtil.parseInt(buf,
                                    1,
                                    len - 1);
        }
        catch (NumberFormatException ex)
        {
            throw new RbxParseException(ParseError.INVALID_NUMBER,
                                        pos,
                                        this.toString());
        }
    }



    /**
     * Demands that my contents be a compact notation servo specification.
     * Returns its id, without the leading 's'.
     *
     * @throws RbxParseException if my contents are not of the correct format,
     *                           or if the value is not recognized.
     */
    public int demandCompactServoId()
            throws RbxParseException
    {
        // Uses the same prefix as demandCompactSensorId; only the error code for a wrong prefix
        // differs.
        if (buf[0] != 's')
            throw new RbxParseException(ParseError.INVALID_SERVO_LIST,
                                        pos,
                                        this.toString());

        try
        {
            return RbxUtil.parseInt(buf,
                                    1,
                                    len - 1);
        }
        catch (NumberFormatException ex)
        {
            throw new RbxParseException(ParseError.INVALID_NUMBER,
                                        pos,
                                        this.toString());
        }
    }



    /**
     * Demands that my contents be a float number.
     *
     * @throws RbxParseException if my contents are not of the correct format,
     *                           or if the value is not recognized.
     */
    public float demandFloat()
            throws RbxParseException
    {
        try
        {
            return RbxUtil.parseFloat(buf,
                                      0,
                                      len);
        }
        catch (NumberFormatException ex)
        {
            throw new RbxParseException(ParseError.INVALID_NUMBER,
                                        pos,
                                        this.toString());
        }
    }



    /**
     * Demands that my contents be an integer number.
     *
     * @throws RbxParseException if my contents are not of the correct format,
     *                           or if the value is not recognized.
     */
    public int demandInt()
            throws RbxParseException
    {
        try
        {
            return RbxUtil.parseInt(buf,
                                    0,
                                    len);
        }
        catch (NumberFormatException ex)
        {
            throw new RbxParseException(ParseError.INVALID_NUMBER,
                                        pos,
                                        this.toString());
        }
    }



    /**
     * Demands that my contents be a long integer number.
     *
     * @throws RbxParseException if my contents are not of the correct format,
     *                           or if the value is not recognized.
     */
    public long demandLong()
            throws RbxParseException
    {
        try
        {
            return RbxUtil.parseLong(buf,
                                     0,
                                     len);
        }
        catch (NumberFormatException ex)
        {
            throw new RbxParseException(ParseError.INVALID_NUMBER,
                                        pos,
                                        this.toString());
        }
    }



    /**
     * Overrides Object.equals().
     */
    public boolean equals(Object obj)
    {
        // Equality depends on length and content only, not on buffer capacity or stream position.
        if (obj == this)
            return true;

        if (obj instanceof Token)
        {
            Token t = (Token) obj;
            return matches(t);
        }

        return false;
    }



    /**
     * Returns stream position of this token.
     */
    int getPos()
    {
        return pos;
    }



    /**
     * Overrides Object.hashCode().
     */
    public int hashCode()
    {
        // Only the first len chars are read, so spare capacity never affects the hash and equal
        // tokens hash alike.
        char[] chars = buf;
        int h = 0;

        int bufLen = len;
        for (int ii = 0; ii < bufLen; ++ii)
            h = 31 * h + chars[ii++];

        return h;
    }



    /**
     * Returns index of specified char.
     */
    public int indexOf(char c)
    {
        return indexOf(c,
                       0);
    }



    /**
     * Returns index of specified char.
     */
    public int indexOf(char c,
                       int fromNdx)
    {
        int ndx = -1;
        // A fromNdx at or past len gives -1.
        for (; fromNdx < len; ++fromNdx)
        {
            if (buf[fromNdx] == c)
            {
                ndx = fromNdx;
                break;
            }
        }
        return ndx;
    }



    /**
     * Returns number of my chars.
     */
    public int length()
    {
        return len;
    }



    /**
     * Returns true if this content matches that of another token.
     */
    public boolean matches(Token that)
    {
        if (this.len != that.len)
            return false;

        // Compares only the first len chars and ignores stream positions.
        for (int ii = len; ii-- > 0; )
        {
            if (buf[ii] != that.buf[ii])
                return false;
        }
        return true;
    }



    /**
     * Returns true if this content matches that of specified string.
     */
    public boolean matches(String literal)
    {
        if (len != literal.length())
            return false;

        for (int ii = len; ii-- > 0; )
        {
            if (buf[ii] != literal.charAt(ii))
                return false;
        }
        return true;
    }



    /**
     * Returns true if this content matches specified char.
     */
    public boolean matches(char c)
    {
        return ((len == 1) &&
                (buf[0] == c));
    }



    /**
     * Returns true if this content matches (ignoring case) that of another token.
     */
    public boolean matchesIgnoreCase(Token that)
    {
        if (this.len != that.len)
            return false;

        for (int ii = len; ii-- > 0; )
        {
            char cThis = buf[ii];
            char cThat = that.buf[ii];
            if (cThis != cThat)
            {
                // Chars are upper-cased only when they differ, so identical chars skip the
                // conversion.
                if (Character.toUpperCase(cThis) != Character.toUpperCase(cThat))
                    return false;
            }
        }
        return true;
    }



    /**
     * Returns true if this content matches (ignoring case) that of specified string.
     */
    public boolean matchesIgnoreCase(String literal)
    {
        if (len != literal.length())
            return false;

        for (int ii = len; ii-- > 0; )
        {
            char cThis = buf[ii];
            char cThat = literal.charAt(ii);
            if (cThis != cThat)
            {
                if (Character.toUpperCase(cThis) != Character.toUpperCase(cThat))
                    return false;
            }
        }
        return true;
    }



    /**
     * Sets the stream position of this token.
     */
    void setPos(int newPos)
    {
        pos = newPos;
    }



    /**
     * Replaces the content with the specified char and sets the stream position.
     */
    void startNew(char firstChar,
                  int newPos)
    {
        // Assumes buffer is long enough.
        buf[0] = firstChar;
        // The old buffer is kept and any prior content is dropped in one step.
        len = 1;
        pos = newPos;
    }



    /**
     * Returns a character substring.
     * <p><b>WARNING:</b> This method is relatively expensive because it creates a new string for each call.</p>
     */
    public String substring(int beginIndex,
                            int endIndex)
        throws IndexOutOfBoundsException
    {
        // Bounds are checked against len, not buf.length, so stale chars past the content are
        // never exposed.
        if ((beginIndex < 0) ||
            (endIndex > len) ||
            (beginIndex > endIndex))
        {
            throw new IndexOutOfBoundsException(
                    "Invalid index. beginIndex: " + beginIndex + " endIndex: " + endIndex);
        }
        return new String(buf,
                          beginIndex,
                          endIndex - beginIndex);
    }



    /**
     * Returns my content as a string.
     * <p><b>WARNING:</b> This method is relatively expensive because it creates a new string for each call.</p>
     */
    public String toString()
    {
        return new String(buf, 0, len);
    }



    /**
     * Writes all my contents into the specified writer.
     */
    public void writeInto(RbxWriter writer)
            throws RbxIOException
    {
        // Only the used part of the buffer is written.
        writer.write(buf, 0, len);
    }
}
