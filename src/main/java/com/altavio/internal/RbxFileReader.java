/*
 * Opens a named file as a buffered UTF-8 character stream and serves the RbxReader operations by
 * delegating each one to that stream. The IOExceptions of the constructor, mark, the read methods,
 * ready, reset and skip are rethrown as RbxFileNotFoundException or RbxIOException, keeping only
 * the original message. close swallows its failures instead.
 */
package com.altavio.internal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reads a UTF-8 file through the RbxReader interface.
 */
public class RbxFileReader implements RbxReader {

    private final Reader reader;

    public RbxFileReader(String name) throws RbxFileNotFoundException, RbxIOException {
        try {
            // The BufferedReader is what makes markSupported true and lets mark and reset work;
            // bytes are decoded as UTF-8 whatever the platform default charset is.
            reader = new BufferedReader(
                         new InputStreamReader(new FileInputStream(name), "UTF-8"));
        } catch (FileNotFoundException ex) {
            // FileInputStream also reports a path that is a directory or cannot be opened this
            // way; only the message is kept.
            throw new RbxFileNotFoundException(ex.getMessage());
        } catch (UnsupportedEncodingException ex) {
            //UTF-8 should always work
            throw new RbxIOException("Unsupported Encoding: UTF-8");
        }
    }

    public void close() {
        try {
            // A failure on close is ignored, so callers cannot tell whether closing succeeded.
            reader.close();
        } catch (IOException ex) {}
    }

    /**
     * This allows mark interaction, subclass if necessary
     */
    public void mark(int readAheadLimit) throws RbxIOException {
        try {
            // With a BufferedReader, a later reset fails with an RbxIOException if more than
            // readAheadLimit characters were read after this mark.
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
            // Returns the number of characters read, or -1 at end of file, as java.io.Reader does.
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
            // May skip fewer than n characters near end of file; a negative n makes BufferedReader
            // throw IllegalArgumentException, which is not converted.
            return reader.skip(n);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

}
