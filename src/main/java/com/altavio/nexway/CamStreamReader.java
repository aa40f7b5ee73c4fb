/*
 * Adapts an InputStream to RbxReader by decoding one character per read() call with a
 * CharsetDecoder. Bytes are pulled singly, so the stream is never read past the end of the current
 * character. The array reads and skip are built on read(), and mark and reset always throw.
 */
package com.altavio.nexway;

import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

class CamStreamReader implements RbxReader {

	private ByteBuffer byteBuf;
	private final InputStream is;
	private CharBuffer charBuf;
	private CharsetDecoder decoder;

	public CamStreamReader(InputStream inStream, String charsetName)
			throws UnsupportedEncodingException {
		is = inStream;
		// The decoder is kept for the reader's life and is reset at the start of each read().
		decoder = Charset.forName(charsetName).newDecoder();

		// byteBuf holds the bytes of one encoded character, and charBuf has room for up to two
		// decoded units.
		byteBuf = ByteBuffer.allocate(32);
		charBuf = CharBuffer.allocate(2);
	}

	public final void close() {
		try {
			// Any IOException from closing is swallowed, so close never reports failure.
			is.close();
		} catch (IOException ex) {
		}
	}

	public final void mark(int limit) throws RbxIOException {
		throw new RbxIOException("mark not supported");
	}

	public final boolean markSupported() {
		return false;
	}

	public final int read(char[] cbuf, int off, int len) throws RbxIOException {
		int cnt = 0;
		// term keeps writes inside cbuf when off + len runs past its end; for example, with five
		// requested and three characters left, this returns 3, and the next call returns -1.
		int term = Math.min(off + len, cbuf.length);
		for (int ii = off; ii < term; ++ii) {
			int c = this.read();
			if (c == -1) {
				return cnt == 0 ? -1 : cnt;
			} else {
				cbuf[ii] = (char) c;
				++cnt;
			}
		}

		return cnt;
	}

	public final int read(char[] cbuf) throws RbxIOException {
		return this.read(cbuf, 0, cbuf.length);
	}

	/**
	 * Reads bytes one at a time until they decode to a single character.
	 * Returns U+FFFD on a decoding failure and -1 at end of stream.
	 */
	public final int read() throws RbxIOException {
		try {
			// Resetting clears any partial state a previous failed decode left behind.
			decoder.reset();

			byteBuf.clear();
			charBuf.clear();

			int prevPos = 0;

			while (true) {
				int b = is.read();
				if (b == -1) {
					return -1;
				}
				byteBuf.put((byte) (b & 0xff));
				// prevPos records the write position before flip, so an incomplete sequence can
				// resume appending after it.
				prevPos = byteBuf.position();
				byteBuf.flip();

				// With endOfInput false, a partial multi-byte sequence gives underflow and leaves
				// charBuf empty; in UTF-8, 0xC3 alone yields nothing, while 0xC3 0xA9 yields one
				// character.
				CoderResult cr = decoder.decode(byteBuf, charBuf, false);
				if (cr.isError()) {
					return 0xfffd;
				}

				if (cr.isOverflow()) {
					return 0xfffd;
				}

				if (charBuf.position() != 0) {
					// Once a character appears, a final decode with endOfInput true and a flush
					// must both underflow, or U+FFFD is returned.
					cr = decoder.decode(byteBuf, charBuf, true);
					if (cr.isUnderflow()) {
						cr = decoder.flush(charBuf);
						if (cr.isUnderflow()) {
							return charBuf.get(0) & 0xffff;
						} else {
							return 0xfffd;
						}
					} else {
						return 0xfffd;
					}
				} else {
					// Incomplete sequence: reopen the buffer to append the next byte
					byteBuf.limit(byteBuf.capacity());
					byteBuf.position(prevPos);
				}
			}
		} catch (IOException ex) {
			throw new RbxIOException(ex.getMessage());
		}
	}

	public final boolean ready() throws RbxIOException {
		try {
			// A nonzero available() does not promise that a whole character can be decoded without
			// blocking.
			return is.available() != 0;
		} catch (IOException ex) {
			throw new RbxIOException(ex.getMessage());
		}
	}

	public final void reset() throws RbxIOException {
		throw new RbxIOException("reset not supported");
	}

	public final long skip(long n) throws RbxIOException {
		if (n < 0L) {
			throw new IllegalArgumentException("n must be non-negative: " + n);
		}

		// Counts decoded characters, not bytes, and returns fewer than n when the stream ends.
		int cnt = 0;
		for (; cnt < n; ++cnt) {
			if (this.read() == -1) {
				return cnt;
			}
		}

		return cnt;
	}
}
