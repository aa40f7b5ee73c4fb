/*
 * Tree node labelled "Parent Servos" that uses the shared parent-holder detail panel and ignores
 * conflict flags.
 */
package com.altavio.usbor.config.gui;

class AbstractHolderNode extends RbxNode {
	
	AbstractHolderNode() {
		super();
		setDetailPanel(ConfigTreePanel.pnlParentHolder.getClass().getName(), ConfigTreePanel.pnlParentHolder);
	}
	
	public String toString() {
		return "Parent Servos";
	}

	public void setNameConflict(boolean nconf) { }
	public void setPortConflict(boolean pconf) { }
	
}
