/*
 * Adapts a java.io.Reader to the RbxReader interface, forwarding each call unchanged to the
 * wrapped reader and returning its result. An IOException thrown by mark, read, ready, reset or
 * skip is rethrown as an RbxIOException holding only the message. Close discards its IOException,
 * and markSupported and toString throw nothing.
 */
package com.altavio.internal;

import java.io.IOException;
import java.io.Reader;

/**
 * Basic wrapper for java input.
 */
public class JavaReader implements RbxReader
{
    /**
     * The wrapped reader, set once; all reading state, such as the mark position and end of input,
     * lives there.
     */
    private final Reader reader;
    
    
    /** One-arg constructor. */
    public JavaReader(Reader theReader)
    {
        this.reader = theReader;
    }

    
    /**
     * Closing failures are dropped, so callers can close without handling an exception.
     */
    public final void close()
    {
        try
        {
            this.reader.close();
        }
        catch (IOException ex)
        {}
    }

    
    public final void mark(int limit) throws RbxIOException
    {
        try
        {
            this.reader.mark(limit);
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    public final boolean markSupported()
    {
        return this.reader.markSupported();
    }

    
    /**
     * Passes through the wrapped reader's count, which is -1 at end of stream under the
     * java.io.Reader contract.
     */
    public final int read(char[] cbuf, int off, int len) throws RbxIOException
    {
        try
        {
            return this.reader.read(cbuf, off, len);
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    public final int read(char[] cbuf) throws RbxIOException
    {
        try
        {
            return this.reader.read(cbuf);
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    /**
     * Returns one char as a value from 0 to 65535, or -1 at end of stream, as java.io.Reader
     * defines.
     */
    public final int read() throws RbxIOException
    {
        try
        {
            return this.reader.read();
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    public final boolean ready() throws RbxIOException
    {
        try
        {
            return this.reader.ready();
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    /**
     * Whether reset succeeds depends on the wrapped reader supporting marks and on an earlier mark
     * still within its limit; otherwise its IOException surfaces here as an RbxIOException.
     */
    public final void reset() throws RbxIOException
    {
        try
        {
            this.reader.reset();
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    public final long skip(long n) throws RbxIOException
    {
        try
        {
            return this.reader.skip(n);
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    public final String toString() { return this.reader.toString(); }

}
