package com.altavio;

/**
 * Thrown when an operation is attempted on an object that is bound to/from
 * a altavio hardware entity that no longer exists.
 */
public class RbxGhostException extends RbxException {

    /**
     * As in RbxException, the cause-only form takes its message from the cause's toString().
     */
    public RbxGhostException(Throwable cause) {
        super(cause);
    }

    public RbxGhostException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public RbxGhostException(String msg) {
        super(msg);
    }

    public RbxGhostException() {}
}
