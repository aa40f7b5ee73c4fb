/*
 * Reads a window of a byte array as characters through RbxReader, turning each byte into the char
 * with the same unsigned code (0-255). setNewBuffer fixes the start position and end limit, and
 * read, skip, mark and reset all move a single position between them. close swaps in an empty
 * array, so later reads return -1.
 */
package com.altavio.usbor;

import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxReader;

class AsciiReader implements RbxReader {

    private byte[] buf;

    private int count;

    /**
     * Where reset returns to. It starts at the window's offset, and the read-ahead limit is
     * ignored.
     */
    private int markedPos;

    private int pos;

    public AsciiReader(byte[] buf, int offset, int len) {
        setNewBuffer(buf, offset, len);
    }

    public AsciiReader(byte[] buf) {
        setNewBuffer(buf, 0, buf.length);
    }

    public AsciiReader() {
        setNewBuffer(new byte[0], 0, 0);
    }

    public final void close() {
        setNewBuffer(new byte[0], 0, 0);
    }

    public final void mark(int readAheadLimit) throws RbxIOException {
        markedPos = pos;
    }

    public final boolean markSupported() {
        return true;
    }

    public final int read(char[] outBuf, int offset, int len) throws RbxIOException {
        if (offset < 0 || offset > outBuf.length || len < 0
                || (offset + len) > outBuf.length || (offset + len) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0)
            return 0;

        if (pos >= count)
            return -1;
        // Clamps the request to what remains; e.g. pos 8, count 10, len 5 copies 2 chars and
        // returns 2.
        if (pos + len > count)
            len = count - pos;
        if (len <= 0)
            return 0;

        for (int p = pos; p < pos + len;) {
            // Masking with 0xFF turns bytes 0x80-0xFF into chars 128-255 rather than negative
            // values.
            outBuf[offset++] = (char)(buf[p++] & 0xFF);
        }
        pos += len;
        return len;
    }

    public final int read(char[] outBuf) throws RbxIOException {
        return read(outBuf, 0, outBuf.length);
    }

    public final int read() throws RbxIOException {
        if (pos >= count)
            return -1;
        return buf[pos++] & 0xFF;
    }

    public final boolean ready() throws RbxIOException {
        return (count - pos) > 0;
    }

    public final void reset() throws RbxIOException {
        pos = markedPos;
    }

    public void setNewBuffer(byte[] buf, int offset, int len) {
        if (offset < 0 || offset > buf.length || len < 0
                || (offset + len) < 0) {
            throw new IllegalArgumentException();
        }
        this.buf = buf;
        pos = offset;
        // A len running past the array shortens the window instead of failing; e.g. offset 2, len
        // 10 on a 6-byte array gives count 6.
        count = Math.min(offset + len, buf.length);
        markedPos = offset;
    }

    public void setNewBuffer(byte[] buf) {
        setNewBuffer(buf, 0, buf.length);
    }

    public final long skip(long n) throws RbxIOException {
        if (pos + n > count) {
            n = count - pos;
        }
        // A negative n skips nothing and returns 0 rather than moving backward.
        if (n < 0) {
            return 0;
        }
        pos += n;
        return n;
    }
}
