package com.altavio.internal;

/**
 * Unchecked exception, so callers are not forced to catch it.
 */
public class RbxRuntimeException extends RuntimeException {
    public RbxRuntimeException(String s) {
        super(s);
    }

    /**
     * Keeps the cause so its stack trace is reported with this exception.
     */
    public RbxRuntimeException(String s, Throwable cause) {
        super(s, cause);
    }

    public RbxRuntimeException(Throwable cause) {
        super(cause);
    }

    public RbxRuntimeException() {
        super();
    }
}
