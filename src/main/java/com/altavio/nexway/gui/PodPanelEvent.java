package com.altavio.nexway.gui;

import java.util.EventObject;

/**
 * Events fired from class {@link PodPanel PodPanel}.
 *
 */
public class PodPanelEvent extends EventObject {

    /**
     * Ids are distinct ints starting at 900. paramString names each one and prints any other id as
     * "unknown type".
     */
    public static final int POD_COMPONENT_ADDED	      = 900;
    public static final int POD_COMPONENT_REMOVED     = 901;
    public static final int POD_DESIGNATION_CHANGED	  = 902;

    private int id;
    private PodComponent child;


    /**
     * Constructs a new event, based on the id and child
     * that are passed in.
     *
     * @param source the PodPanel that generated this event. 
     * @param id an int describing the specific event.
     * @param child the PodComponent that caused this event.
     */
    public PodPanelEvent( PodPanel source, int id, PodComponent child ) {
	// The constructor only accepts a PodPanel as source, so the cast in getPodPanel holds for
	// events built here.
	super(source);
        this.id     = id;
        this.child = child;
    }

    
    /**
     * Returns the int id corresponding to this event's type.
     *
     * @return an int indicating the event type.
     */
    public int getId() {
        return id;
    }


    /**
     * Returns the <b>PodComponent</b> that caused this event.
     *
     * @return the <b>PodComponent</b> child.
     */
    public PodComponent getPodComponent() {
        return child;
    }


    /**
     * Returns the <b>PodPanel</b> that generated this event.
     *
     * @return the <b>PodPanel</b>.
     */
    public PodPanel getPodPanel() {
        return (PodPanel)source;
    }


    public String paramString() {

        String typeStr;

        switch(id) {
	case POD_COMPONENT_ADDED:		
	    typeStr = "POD_COMPONENT_ADDED";
	    break;
	
	case POD_COMPONENT_REMOVED:		
	    typeStr = "POD_COMPONENT_REMOVED";
	    break;

	case POD_DESIGNATION_CHANGED:		
	    typeStr = "POD_DESIGNATION_CHANGED";
	    break;

        default:
            typeStr = "unknown type";
        }

        // Gives, for example, "POD_COMPONENT_REMOVED,child=" followed by the child's toString, or
        // "child=null" when no child was given.
        return typeStr + ",child=" + child;
    }
}
