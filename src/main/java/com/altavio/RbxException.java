package com.altavio;

/**
 * RbxException and its subclasses are for handling obscure error conditions in
 *   the Altavio Java API.
 */
public class RbxException extends Exception {
    /**
     * Exception's cause-only constructor takes its message from cause.toString(), or null when the
     * cause is null.
     */
    public RbxException(Throwable cause) {
        super(cause);
    }
    public RbxException(String msg, Throwable cause) {
        super(msg, cause);
    }
    public RbxException(String msg) {
        super(msg);
    }
    public RbxException() {}
}
