/*
 * A driver-level failure, carried as a NativeUsborException with an optional message.
 */
package com.altavio.usbor;

public class UsborDriverException extends NativeUsborException
{
    public UsborDriverException(String message) { super(message); }
    public UsborDriverException() { super(); }
}
