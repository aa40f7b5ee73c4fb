/*
 * Tree cell renderer that applies each RbxNode's red-alert color, custom color, icon and bold flag
 * on top of the default rendering.
 */
package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.UiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class RbxRenderer extends DefaultTreeCellRenderer {

	// Constructors:

	public RbxRenderer() {
	}

	// Overrides of DefaultTreeCellRenderer:

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
				hasFocus);
		if (value instanceof RbxNode) {
			RbxNode node = (RbxNode) value;
			// A conflict overrides the node's own color; a null color or icon keeps what the
			// default renderer set.
			if (node.isRedAlert()) {
				setForeground(UiUtils.RED_ALERT);
			} else {
				Color fgColor = node.getForeground();
				if (fgColor != null) {
					setForeground(fgColor);
				}
			}
			ImageIcon icon = node.getIcon();
			if (icon != null) {
				setIcon(icon);
			}
			// The same renderer component draws every cell, so bold must be switched off again for
			// plain nodes, or one bold row would carry over into the next.
			Font font = getFont();
			int style = font.getStyle();
			if (node.isBold()) {
				if ((style & Font.BOLD) == 0) {
					setFont(font.deriveFont(Font.BOLD));
				}
			} else {
				if ((style & Font.BOLD) != 0) {
					setFont(font.deriveFont(Font.PLAIN));
				}
			}
		}
		return this;
	}

}
