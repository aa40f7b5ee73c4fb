package com.altavio.internal;

import java.io.IOException;

/**
 * IOException subclass used by the stream wrappers.
 */
public class RbxIOException extends IOException {
    /**
     * The wrappers pass only the message of the original IOException and keep no cause.
     */
    public RbxIOException(String s) {
        super(s);
    }

    public RbxIOException() {
        super();
    }
}
