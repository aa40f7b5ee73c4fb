/*
 * Contract for outputs whose absi flag can be read and set.
 */
package com.altavio.usbor.config;

public interface CfgOutput {
    public boolean isAbsiEnabled();
    public void setAbsiEnabled(boolean enable);
}
