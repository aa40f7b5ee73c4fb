/*
 * Checked exception that carries at most a message, thrown by the file wrappers when a file cannot
 * be opened.
 */
package com.altavio.internal;

import java.io.FileNotFoundException;

/**
 * FileNotFoundException used by the file wrappers.
 */
public class RbxFileNotFoundException extends FileNotFoundException {
    public RbxFileNotFoundException(String s) {
        super(s);
    }

    public RbxFileNotFoundException() {
        super();
    }
}
