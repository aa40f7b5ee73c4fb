/*
 * Callback interface that PodEventGen calls once per changed sensor.
 */
package com.altavio.nexway.event;

public interface SensorListener {
    // -----------------------------
    // Public methods

    public void sensorChanged(SensorEvent e);
}
