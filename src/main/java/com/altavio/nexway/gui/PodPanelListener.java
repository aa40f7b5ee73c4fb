package com.altavio.nexway.gui;

import java.util.EventListener;

/**
 * Class <b>PodPanelListener</b> defines the callback methods invoked
 * when an event occurs on a PodPanel.
 */
public interface PodPanelListener extends EventListener {
    
    /**
     * There is one callback for each event id defined in PodPanelEvent.
     */
    public void podComponentAdded( PodPanelEvent event );

    public void podComponentRemoved( PodPanelEvent event );

    public void podDesignationChanged( PodPanelEvent event );
}
