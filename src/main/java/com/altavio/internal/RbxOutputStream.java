package com.altavio.internal;

/**
 * Byte output stream interface used by the utilities.
 */
public interface RbxOutputStream {
    /**
     * Declares no exception, so implementations must handle close failures themselves.
     */
    public void close();

    public void flush() throws RbxIOException;

    public void write(byte[] b, int off, int len) throws RbxIOException;

    public void write(byte[] b) throws RbxIOException;

    public void write(int b) throws RbxIOException;
}
