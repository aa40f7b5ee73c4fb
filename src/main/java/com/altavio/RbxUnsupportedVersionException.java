package com.altavio;

/**
 * Thrown when an operation is attempted that requires a firmware version
 * greater than the RX or TX's current firmware version.
 */
public class RbxUnsupportedVersionException extends RbxException {

    /**
     * As with the other Altavio exceptions, the cause-only form takes its message from the cause's
     * toString(), or null without a cause.
     */
    public RbxUnsupportedVersionException(Throwable cause) {
        super(cause);
    }
    public RbxUnsupportedVersionException(String msg, Throwable cause) {
        super(msg, cause);
    }
    public RbxUnsupportedVersionException(String msg) {
        super(msg);
    }

    public RbxUnsupportedVersionException() {}
}
