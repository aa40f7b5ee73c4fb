package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgPart;

/**
 * Tree node for robot parts.
 */
class PartNode extends RbxNode {

    //==============
    // Constructor:
    //==============

    PartNode(Object cfgObj) { super(cfgObj); }

    /**
     * Update the display index of the CfgPart object associated with
     * this node to its index within the parent node.
     */
    void updateDisplayIndex() {
	// The node's config object must be a CfgPart, or the cast throws.
	CfgPart part = (CfgPart)getConfigObject();
	// The node must be attached to a parent. The index is its zero-based position among its
	// siblings.
	int ndxInParent = getParent().getIndex(this);
	part.setDisplayIndex(ndxInParent);
    }
}
