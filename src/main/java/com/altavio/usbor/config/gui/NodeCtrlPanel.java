/*
 * Builds a column of four buttons: up and down arrows, then New and Del. No listeners are attached
 * here, so callers reach the package-visible button fields to wire up actions.
 */
package com.altavio.usbor.config.gui;

import com.altavio.image.RbxImages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class NodeCtrlPanel extends JPanel {
    JButton btnDown;
    JButton btnNew;
    JButton btnRemove;
    JButton btnUp = new JButton();

    public NodeCtrlPanel() {
	btnDown = new JButton();
	btnNew = new JButton();
	btnRemove = new JButton();
	try { jbInit(); }
	catch(Exception e) { e.printStackTrace(); }
    }

    private void jbInit() throws Exception {
	//----- Initialize:


	btnUp.setIcon(RbxImages.icnUpRecord);
	btnDown.setIcon(RbxImages.icnDownRecord);
	btnNew.setText("New");
	btnRemove.setText("Del");

	setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.HORIZONTAL;
	// A fixed gridx with the default relative gridy places each button below the one before, and
	// HORIZONTAL fill stretches them all to the widest.
	gbc.gridx = 0;
	add(btnUp, gbc);
	add(btnDown, gbc);
	add(btnNew, gbc);
	add(btnRemove, gbc);
    }
}
