/*
 * A quick-script panel whose pod component id is the class name of QuickScriptPanel, loaded by
 * reflection on first use and then cached in a static field.
 */
package com.altavio.nexway.gui;

public class AdhocPanel extends QuickScriptPanel {

    static Class quickScriptPanelClass;

    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

    public String getPodComponentId() {
	return (quickScriptPanelClass == null ? 
		   (quickScriptPanelClass = classForName("com.altavio.nexway.gui.QuickScriptPanel")) : 
		   quickScriptPanelClass).getName();
    }
}
