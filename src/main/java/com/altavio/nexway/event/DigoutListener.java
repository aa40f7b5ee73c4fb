/*
 * Callback interface that PodEventGen calls once per changed digout.
 */
package com.altavio.nexway.event;

public interface DigoutListener {
    // -----------------------------
    // Public methods

    public void digoutChanged(DigoutEvent e);
}
