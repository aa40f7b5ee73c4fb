package com.altavio.nexus;

// Used to determine if a panel in the inner tab pane implements this
// interface. Implies that it should have a refreshPanel() method
public interface MaintenancePanel {
    /**
     * May be called repeatedly; it should redraw from the current device state.
     */
    public void refreshPanel();
}
