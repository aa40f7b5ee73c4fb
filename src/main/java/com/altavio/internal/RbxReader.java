/*
 * Character-input contract mirroring java.io.Reader, except that close throws nothing and the
 * other I/O methods signal failure with RbxIOException; RbxFileReader and RbxStringReader
 * implement it.
 */
package com.altavio.internal;

/**
 * Character reader interface used by the utilities.
 */
public interface RbxReader {
    public void close();

    public void mark(int readAheadLimit) throws RbxIOException;

    public boolean markSupported();

    public int read(char[] cbuf, int off, int len) throws RbxIOException;

    public int read(char[] cbuf) throws RbxIOException;

    public int read() throws RbxIOException;

    public boolean ready() throws RbxIOException;

    public void reset() throws RbxIOException;

    public long skip(long n) throws RbxIOException;
}
