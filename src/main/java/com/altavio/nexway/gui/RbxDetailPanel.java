package com.altavio.nexway.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * <b>RbxDetailPanel</b> is the base class for Panels holding
 * information about <b>Rbx</b> objects that are not suitable
 * as tree nodes.
 *
 */
public class RbxDetailPanel extends JPanel {

    /**
     * One constraints object is reused for every add. It is set to null by finishDetailItems to
     * mark the panel finished.
     */
    private GridBagConstraints gbc = new GridBagConstraints();
    private TitledBorder titledBorder =
        new TitledBorder(BorderFactory.createEtchedBorder());

    
    /**
     * Constructs a new <b>RbxDetailPanel</b> with no 
     * detail elements.
     */
    RbxDetailPanel() {
	gbc.insets = new Insets(0,4,1,0);
	gbc.anchor = GridBagConstraints.WEST;
	// With RELATIVE, each add goes below the last one in its column. Items must therefore be added
	// as label/value pairs to stay aligned.
	gbc.gridy = GridBagConstraints.RELATIVE;
	setLayout(new GridBagLayout());
	setBorder(titledBorder);
    }


    /**
     * Adds a detail item to the 
     * <b>RbxDetailPanel</b>.
     *
     * @param propName the label String for the detail
     * item.
     * @param comp the <b>JComponent</b> to display
     * for the item.
     */
    protected void addDetailItem(String propName, JComponent comp) {

	// After finishDetailItems no more items can be added.
	if (gbc == null) {
	    throw new RuntimeException("Detail Items already finished. No more can be added.");
	}
	
	// Add label
	gbc.gridx = 0;
	gbc.weightx = 0;
	add(new JLabel(propName), gbc); 

	// Add value
	gbc.gridx = 1;
	// The value column takes all extra width, while labels keep their preferred width.
	gbc.weightx = 1;
	add(comp, gbc);
    }


    /**
     * Prevents further items from being added.
     * Adds two pieces of glue to the layout.
     */
    protected void finishDetailItems() {
	gbc.weightx = 0;
	// This glue row takes all extra height, keeping the items at the top.
	gbc.weighty = 1;

	gbc.gridx = 0;
	add(new JLabel(), gbc);

	gbc.gridx = 1;
	add(new JLabel(), gbc);

	gbc = null;
    }


    /**
     * Notifies the RbxDetailPanel that it is 
     * being displayed and should refresh its detail
     * items. Does nothing by default.
     */
    public void refresh() {
    }


    /**
     * Sets the title for the detail panel.
     *
     * @param title the new title String.
     */
    protected void setTitle(String title) {
	titledBorder.setTitle(title);
    }

}
