package com.altavio.usbor.config.gui;

/**
 * Optimally, this would be an abstract class; however, JPanel is a concrete
 * class, so we can't derive from it and from a new abstract at the same time.
 * Therefore more of the responsibility for maintaining consistent data models
 * and event handling lies with the subclasses of this interface.
 */
public interface RbxDetailPanel {
	/**
	 * One panel instance serves many tree nodes. setConfigObject() rebinds it to the selected
	 * node's object.
	 */
	public Object getConfigObject();

	public void refresh();

	public void setConfigObject(Object cfgObj);

	public void setNameConflict(boolean conflict);

	public void setPortConflict(boolean conflict);
}
