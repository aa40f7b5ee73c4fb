/*
 * Base event whose source is the pod; getPod casts the EventObject source back to Pod.
 */
package com.altavio.nexway.event;

import com.altavio.nexway.Pod;

import java.util.EventObject;

public class PodEvent extends EventObject {
    // -----------------------------
    // Public constructors

    public PodEvent(Pod pod) {

	super(pod);
    }

    // -----------------------------
    // Public methods

    public Pod getPod() { return (Pod) source; }
}
