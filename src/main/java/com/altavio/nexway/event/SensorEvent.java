/*
 * Event that holds one sensor id and value. The package-private constructor starts both at zero,
 * so PodEventGen can keep one instance and refill it through setSensorData for each changed
 * sensor. Every field access synchronizes on the event.
 */
package com.altavio.nexway.event;

import com.altavio.nexway.Pod;

public class SensorEvent extends PodEvent {
    // -----------------------------
    // Private members
    private transient int sensorId;
    private transient int sensorValue;

    // -----------------------------
    // Package-private constructors
    SensorEvent(Pod pod) {
        this(pod, 0, 0);
    }

    // -----------------------------
    // Public constructors
    public SensorEvent(Pod pod, int sensorId, int sensorValue) {

        super(pod);
        setSensorData(sensorId, sensorValue);
    }

    // -----------------------------
    // Public methods
    public synchronized int getSensorId() { return sensorId; }

    public synchronized int getSensorValue() { return sensorValue; }

    // -----------------------------
    // Package-private methods
    synchronized void setSensorData(int sensorId, int sensorValue) {
        this.sensorId = sensorId;
        this.sensorValue = sensorValue;
    }
}
