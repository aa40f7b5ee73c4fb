/*
 * Adds no fields or behaviour to UnknownHostException; its constructors pass an optional message
 * straight to the superclass.
 */
package com.altavio.internal;

import java.net.UnknownHostException;

/**
 * UnknownHostException subclass used by the utilities.
 */
public class RbxUnknownHostException extends UnknownHostException {
    public RbxUnknownHostException(String s) {
        super(s);
    }

    public RbxUnknownHostException() {
        super();
    }
}
