package com.altavio.internal;

/**
 * An instance of RbxWriter is a Altavio interface for writing data to
 * certain destinations.
 *
 */
public interface RbxWriter
{
    /**
     * Closes my output.
     */
    public void close();

    /**
     * Flushes my output.
     */
    public void flush()
            throws RbxIOException;

    /**
     * Writes a string.
     */
    public void write(String str,
                      int off,
                      int len)
            throws RbxIOException;

    /**
     * Writes a string.
     */
    public void write(String s)
            throws RbxIOException;

    /**
     * Writes chars.
     */
    public void write(char[] buf,
                      int off,
                      int len)
            throws RbxIOException;

    /**
     * Writes chars.
     */
    public void write(char[] buf)
            throws RbxIOException;

    /**
     * Writes a char.
     */
    public void write(int val)
            throws RbxIOException;
}
