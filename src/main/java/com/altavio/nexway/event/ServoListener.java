/*
 * Callback interface that PodEventGen calls once per changed servo property.
 */
package com.altavio.nexway.event;

public interface ServoListener {
    // -----------------------------
    // Public methods

    public void servoPropChanged(ServoEvent e);
}
