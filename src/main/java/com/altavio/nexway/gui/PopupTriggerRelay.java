package com.altavio.nexway.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A class which relays right-button mouse release events generated on the
 * source component to the target component.  <b>PopupTriggerRelay</b> is
 * primarily useful in dealing with popup menus, because a child component
 * may relay the event to its container so the container's context menu
 * pops up.
 */
public class PopupTriggerRelay extends MouseAdapter {


    private final Component targetComp;


    /**
     * Constructer to build a new PopupTriggerRelay for the specified
     * <b>targetComponent</b>.
     * @param targetComponent the component to which events are to be relayed.
     */
    public PopupTriggerRelay( Component targetComponent ) {
	targetComp = targetComponent;
    }


    /**
     * Left empty so that only the release reaches the target.
     */
    public void mousePressed(MouseEvent e) {// presses are not relayed
    }


    public void mouseReleased(MouseEvent e) {
	//relay the event to the target component
	relay(e);
    }


    private void relay(MouseEvent e) {
	// Only interested in the right mouse button
	if ( SwingUtilities.isRightMouseButton(e) ) {
	    Component c = targetComp;

	    // Maps the point from the source's coordinates into the target's, so a popup opens under
	    // the pointer. This assumes the event source is a Component.
	    MouseEvent newE = SwingUtilities.convertMouseEvent((Component)e.getSource(), e, c);
	    c.dispatchEvent(newE);
	}
    }
}
