package com.altavio.nexway.gui;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>RbxNode</b> is a base class for TreeNodes that
 * display and wrap Nexway objects.  They also have 
 * properties for the color that should be used when
 * a node representing them is rendered and the Icon
 * that should be used as well.
 *
 */
class RbxNode extends DefaultMutableTreeNode {

    protected RbxDetailPanel detailPanel;
    protected String detailPanelKey = null;
    protected Color foregroundColor = null;
    protected ImageIcon icon = null;
    /**
     * One counter is shared by all nodes. getNextId returns the value and then increments it: 1,
     * 2, 3, and so on.
     */
    private static int nextId = 1;
    /**
     * Fixed at construction and may be null.
     */
    protected final Object rbxObject;

    
    /**
     * Constructs a new <b>RbxNode</b> wrapping
     * no object.
     *
     */
    RbxNode() {
	this(null);
    }


    RbxNode(Object rbxObj) {
	rbxObject = rbxObj;
    }


    RbxDetailPanel getDetailPanel() {
	return detailPanel;
    }


    String getDetailPanelKey() {
	return detailPanelKey;
    }


    Color getForeground() {
	return foregroundColor;
    }


    ImageIcon getIcon() {
	return icon;
    }


    protected static int getNextId() {
	return nextId++;
    }


    Object getRbxObject() {
	return rbxObject;
    }


    /**
     * The key and the panel are always set together.
     */
    protected void setDetailPanel(String key, RbxDetailPanel detail) {
	detailPanelKey = key;
	detailPanel = detail;
    }
	

    void setForeground(Color foreground) {
	foregroundColor = foreground;
    }


    void setIcon(ImageIcon newIcon) {
	icon = newIcon;
    }


    public String toString() {
	// A node wrapping no object renders as an empty label.
	return (rbxObject == null) ? "" : rbxObject.toString();
    }

}
