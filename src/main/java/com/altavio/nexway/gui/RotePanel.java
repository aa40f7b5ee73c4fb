package com.altavio.nexway.gui;

public class RotePanel extends MainScriptPanel {

    static java.lang.Class mainScriptPanelClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, an unchecked Error.
     */
    static java.lang.Class loadClass(java.lang.String className) {

        try {

            return java.lang.Class.forName(className);
        }

        catch (java.lang.ClassNotFoundException ex) {

            throw new java.lang.NoClassDefFoundError(ex.getMessage());

        }
    }

    /**
	 * Returns the class name of MainScriptPanel as the pod component id.
	 */
    public String getPodComponentId() {
        // Loads and caches the class on first call. The result is always
        // "com.altavio.nexway.gui.MainScriptPanel".
        return (mainScriptPanelClass != null ? mainScriptPanelClass : (mainScriptPanelClass = RotePanel
            .loadClass("com.altavio.nexway.gui.MainScriptPanel"))).getName();
    }

}
