/*
 * Event that carries one digout id and value for a pod. The package-private constructor starts
 * both at zero, so PodEventGen can keep one instance and refill it through setDigoutData for each
 * change. Every field access synchronizes on the event.
 */
package com.altavio.nexway.event;

import com.altavio.nexway.Pod;

public class DigoutEvent extends PodEvent {
    // -----------------------------
    // Private members
    private transient int digoutId;
    private transient int digoutValue;

    // -----------------------------
    // Package-private constructors
    DigoutEvent(Pod pod) {
        this(pod, 0, 0);
    }

    // -----------------------------
    // Public constructors
    public DigoutEvent(Pod pod, int digoutId, int digoutValue) {

        super(pod);

        setDigoutData(digoutId, digoutValue);
    }

    // -----------------------------
    // Public methods
    public synchronized int getDigoutId() {
        return digoutId;
    }

    public synchronized int getDigoutValue() {
        return digoutValue;
    }

    synchronized void setDigoutData(int id, int value) {
        digoutId = id;
        digoutValue = value;
    }
}
