/*
 * Event that holds a servo id, a ServoProperty index and that property's value. The
 * package-private constructor zeroes all three, so PodEventGen can keep one instance and refill it
 * through setServoPropData for each changed property. Every field access synchronizes on the
 * event.
 */
package com.altavio.nexway.event;

import com.altavio.nexway.Pod;

public class ServoEvent extends PodEvent {
    // -----------------------------
    // Private members
    private transient int prop;
    private transient int servoId;
    private transient int value;

    // -----------------------------
    // Package-private constructors
    ServoEvent(Pod pod) {
        this(pod, 0, 0, 0);
    }

    // -----------------------------
    // Public constructors
    public ServoEvent(Pod pod, int servoId, int prop, int value) {

        super(pod);
        setServoPropData(servoId, prop, value);
    }

    // -----------------------------
    // Public methods
    public synchronized int getProperty() { return prop; }

    public synchronized int getPropertyValue() { return value; }

    public synchronized int getServoId() { return servoId; }

    // -----------------------------
    // Package-private methods
    synchronized void setServoPropData(int servoId, int prop, int value) {
        // All three fields are written under one lock.
        this.servoId = servoId;
        this.prop = prop;
        this.value = value;
    }
}
