/*
 * Checked exception declared by the native vision calls, with the three standard Exception
 * constructors.
 */
package com.altavio.vision;

public class VisionException extends Exception {

    public VisionException(String s, Throwable thr) {
        super(s, thr);
    }

    public VisionException(String s) {
        super(s);
    }

    public VisionException() {
        super();
    }

}
