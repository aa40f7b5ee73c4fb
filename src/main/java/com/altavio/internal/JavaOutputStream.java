/*
 * Adapts a java.io.OutputStream to the RbxOutputStream interface by forwarding each call unchanged
 * to the wrapped stream. Any IOException from flush or write is rethrown as an RbxIOException that
 * carries only the original message, while close discards its IOException.
 */
package com.altavio.internal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Basic wrapper for java output.
 */
public class JavaOutputStream implements RbxOutputStream
{
    /**
     * The wrapped stream, set once at construction; every method here delegates to it.
     */
    private final OutputStream os;
    
    
    public JavaOutputStream(OutputStream outStream)
    {
        this.os = outStream;
    }

    
    /**
     * Declares no checked exception, so a failure while closing is dropped rather than reported to
     * the caller.
     */
    public final void close()
    {
        try
        {
            this.os.close();
        }
        catch (IOException ignored)
        {}
    }

    
    public final void flush() throws RbxIOException
    {
        try
        {
            this.os.flush();
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    /**
     * Returns the wrapped stream's own description, so logs name the underlying stream.
     */
    public final String toString() { return this.os.toString(); }

    
    public final void write(byte[] buf, int off, int len) throws RbxIOException
    {
        try
        {
            this.os.write(buf, off, len);
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    public final void write(byte[] buf) throws RbxIOException
    {
        try
        {
            this.os.write(buf);
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
    public final void write(int b) throws RbxIOException
    {
        try
        {
            this.os.write(b);
        }
        catch (IOException ex)
        {
            throw new RbxIOException( ex.getMessage() );
        }
    }

    
}
