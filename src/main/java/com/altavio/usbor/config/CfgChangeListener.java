package com.altavio.usbor.config;

/**
 * This interface is used to notify any object that has registered itself with a
 * CfgPart (or the derived classes of CfgPart) that it has been changed.
 */
public interface CfgChangeListener {
    /**
     * src is the object whose makeDirty fired the notification.
     */
    public void dataChanged(Object src);
}
