package com.altavio.nexway.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the RbxNodes of the connections tree with their own
 * foreground color and icon, where they have one.
 */
class RbxRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The superclass sets the text and the foreground for the selection state first. The
		// node's own styling below then overrides it.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
				hasFocus);
		if (value instanceof RbxNode) {
			RbxNode node = (RbxNode) value;
			Color fgColor = node.getForeground();
			if (fgColor != null) {
				setForeground(fgColor);
			}
			ImageIcon icon = node.getIcon();
			if (icon != null) {
				setIcon(icon);
			}
		}
		return this;
	}
}
