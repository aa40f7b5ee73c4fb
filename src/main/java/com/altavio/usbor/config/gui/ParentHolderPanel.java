/*
 * Placeholder detail panel with no config object: its setters and refresh() do nothing, and it
 * labels itself "abstract servos" through toString().
 */
package com.altavio.usbor.config.gui;

import javax.swing.JPanel;

public class ParentHolderPanel extends JPanel implements RbxDetailPanel {
    public Object getConfigObject() { return null; }
    public void refresh() {}
    public void setConfigObject(Object ignoredObj) {
    }
    public void setNameConflict(boolean conflict) {}

    public void setPortConflict(boolean conflict) {}

    public String toString() { return "abstract servos"; }
}
