/*
 * Creates or truncates a named file and writes characters to it as UTF-8, serving the RbxWriter
 * operations by delegating to an OutputStreamWriter. IOExceptions from opening, writing and
 * flushing are rethrown as RbxIOException with only the message kept, while close swallows its
 * failures.
 */
package com.altavio.internal;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a UTF-8 file through the RbxWriter interface.
 */
public class RbxFileWriter implements RbxWriter {

    private final Writer writer;

    public RbxFileWriter(String name) throws RbxIOException {
        try {
            // FileOutputStream truncates an existing file, and written text may stay in the
            // encoder's buffer until flush or close is called.
            writer = new OutputStreamWriter(new FileOutputStream(name), "UTF-8");
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public void close() {
        try {
            // Closing flushes pending characters first, and a failure there is dropped, so call
            // flush beforehand to see write errors.
            writer.close();
        } catch (IOException ex) {}
    }

    public void flush() throws RbxIOException {
        try {
            writer.flush();
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public void write(String str, int off, int len) throws RbxIOException {
        try {
            writer.write(str, off, len);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public void write(String str) throws RbxIOException {
        try {
            writer.write(str);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public void write(char[] cbuf, int off, int len) throws RbxIOException {
        try {
            writer.write(cbuf, off, len);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public void write(char[] cbuf) throws RbxIOException {
        try {
            writer.write(cbuf);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

    public void write(int c) throws RbxIOException {
        try {
            // Writes the single character held in the low 16 bits of c.
            writer.write(c);
        } catch (IOException ex) {
            throw new RbxIOException(ex.getMessage());
        }
    }

}
