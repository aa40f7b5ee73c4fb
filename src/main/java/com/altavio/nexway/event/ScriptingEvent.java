/*
 * Event that holds a ScriptingInfo reference. PodEventGen sets it to its own info object and fires
 * the same event on each change, so listeners read the current contents of that shared object
 * rather than a copy. Unlike the other events, access here is not synchronized.
 */
package com.altavio.nexway.event;

import com.altavio.nexway.Pod;
import com.altavio.nexway.ScriptingInfo;

public class ScriptingEvent extends PodEvent {
    // -----------------------------
    // Private members
    private transient ScriptingInfo si;

    // -----------------------------
    // Package-private constructors
    ScriptingEvent(Pod pod) {
        // Starts with no info; PodEventGen attaches its info right after construction.
        this(pod, null);
    }

    // -----------------------------
    // Public constructors
    public ScriptingEvent(Pod pod, ScriptingInfo scriptInfo) {

        super(pod);

        setScriptingData(scriptInfo);
    }

    // -----------------------------
    // Public methods
    public ScriptingInfo getScriptingInfo() { return si; }

    // -----------------------------
    // Package-private methods
    void setScriptingData(ScriptingInfo scriptInfo) { this.si = scriptInfo; }
}
