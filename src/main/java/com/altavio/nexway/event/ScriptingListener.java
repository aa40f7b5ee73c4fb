/*
 * Callback interface that PodEventGen calls at most once per scripting refresh.
 */
package com.altavio.nexway.event;

public interface ScriptingListener {
    // -----------------------------
    // Public methods

    public void scriptingInfoChanged(ScriptingEvent e);
}
