/*
 * Reads characters from an in-memory string through the RbxReader interface by delegating every
 * call to a java.io.StringReader. IOExceptions are rethrown as RbxIOException with only the
 * message kept; with a string source they mainly come from using the reader after close.
 */
package com.altavio.internal;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads a string through the RbxReader interface.
 */
public class RbxStringReader implements RbxReader {

    private final Reader reader;

    public RbxStringReader(String s) {
        // A null string makes StringReader throw NullPointerException here.
        reader = new StringReader(s);
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException ex) {}
    }

    /**
     * This allows mark interaction, subclass if necessary
     */
    public void mark(int readAheadLimit) throws RbxIOException {
        try {
            // StringReader ignores readAheadLimit, and reset returns to the marked position, or to
            // the start if mark was never called.
            reader.mark(readAheadLimit);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public boolean markSupported() {
        return reader.markSupported();
    }

    public int read(char[] cbuf, int off, int len) throws RbxIOException {
        try {
            return reader.read(cbuf, off, len);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public int read(char[] cbuf) throws RbxIOException {
        try {
            return reader.read(cbuf);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public int read() throws RbxIOException {
        try {
            return reader.read();
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public boolean ready() throws RbxIOException {
        try {
            // StringReader reports ready as true until it is closed, even at the end of the
            // string.
            return reader.ready();
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    /**
     * This allows mark interaction, subclass if necessary
     */
    public void reset() throws RbxIOException {
        try {
            reader.reset();
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public long skip(long n) throws RbxIOException {
        try {
            // StringReader.skip also accepts a negative n and moves backwards, but never past the
            // start of the string.
            return reader.skip(n);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

}
