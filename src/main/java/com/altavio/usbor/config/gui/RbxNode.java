/*
 * Tree node that holds a config object and a reference to a detail panel that many nodes share. It
 * keeps name and port conflict flags, which the renderer reads through isRedAlert(). It forwards
 * those flags to the panel only while that panel is showing this node's object. Until setTreeModel
 * has supplied a model, conflict changes do not notify the tree.
 */
package com.altavio.usbor.config.gui;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * {@link DefaultMutableTreeNode} extension which supports attachment of arbitrary
 * application-specific data model objects to tree nodes. Used with
 * {@link ConfigTreePanel}. A "Detail Panel" is associated with each node. Only one of
 * these objects exist, which is reused as tree selection changes.
 */
class RbxNode extends DefaultMutableTreeNode {
	protected boolean bold;
	protected Object cfgObject;
	protected RbxDetailPanel detailPanel;
	protected String detailPanelKey = null;
	protected Color foregroundColor;
	protected ImageIcon icon;
	protected boolean nameConflict;
	/**
	 * Shared by all nodes: getNextUniqueNum returns 1, 2, 3 and so on, one number per call.
	 */
	private static int nextUniqueNum = 1;
	protected boolean portConflict;
	protected JTree tree = null;
	protected DefaultTreeModel treeModel = null;

	// Constructors:

	RbxNode(RbxDetailPanel panel, Object cfgObj) {
		super();

		bold = false;
		foregroundColor = null;
		icon = null;
		nameConflict = false;
		portConflict = false;
		cfgObject = cfgObj;
		detailPanel = panel;
	}

	RbxNode(Object cfgObj) {
		this(null, cfgObj);
	}

	RbxNode() {
		this(null, null);
	}

	// Public methods:

	Object getConfigObject() {
		return cfgObject;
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

	protected static int getNextUniqueNum() {
		return nextUniqueNum++;
	}

	boolean isBold() {
		return bold;
	}

	boolean isRedAlert() {
		return nameConflict || portConflict;
	}

	void refreshDetail() {
		// Because the panel is shared, its state is pushed only when it currently holds this
		// node's config object, compared by identity; otherwise another node's display would be
		// overwritten.
		if ((detailPanel == null) || (detailPanel.getConfigObject() != cfgObject))
			return;
		detailPanel.setNameConflict(nameConflict);
		detailPanel.setPortConflict(portConflict);
		detailPanel.refresh();
	}

	void setBold(boolean isBold) {
		bold = isBold;
	}

	protected void setDetailPanel(String key, RbxDetailPanel detail) {
		detailPanelKey = key;
		detailPanel = detail;
	}

	void setForeground(Color color) {
		foregroundColor = color;
	}

	void setIcon(ImageIcon newIcon) {
		icon = newIcon;
	}

	public void setNameConflict(boolean nconf) {
		boolean prev = isRedAlert();
		nameConflict = nconf;
		if (treeModel != null) {
			treeModel.nodeChanged(this);
		}
		if ((detailPanel != null) && (detailPanel.getConfigObject() == cfgObject)) {
			detailPanel.setNameConflict(nconf);
		}
	}

	public void setPortConflict(boolean pconf) {
		boolean prev = isRedAlert();
		portConflict = pconf;
		// The row is repainted only when the combined red-alert state flips; for example, adding a
		// port conflict to a node that already has a name conflict leaves the row as it is.
		if ((prev != isRedAlert()) && (treeModel != null)) {
			treeModel.nodeChanged(this);
		}
		if ((detailPanel != null) && (detailPanel.getConfigObject() == cfgObject)) {
			detailPanel.setPortConflict(pconf);
		}
	}

	void setTreeModel(JTree tree, DefaultTreeModel model) {
		this.tree = tree;
		treeModel = model;
	}

	// Overrides:

	public String toString() {
		// A null config object gives an empty label rather than "null".
		return (cfgObject == null) ? "" : cfgObject.toString();
	}

}
