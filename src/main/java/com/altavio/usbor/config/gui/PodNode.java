/*
 * Tree node for a CfgPod, bound to the shared pod detail panel with that panel's class name as
 * key; the getters cast back to the concrete types.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgPod;

class PodNode extends RbxNode {

	// Constructors:

	PodNode(CfgPod thePod) {
		super(thePod);
		setDetailPanel(ConfigTreePanel.pnlPod.getClass().getName(), ConfigTreePanel.pnlPod);
	}

	// Public methods:

	CfgPod getPod() {
		return (CfgPod) getConfigObject();
	}

	PodPanel getPodPanel() {
		return (PodPanel) getDetailPanel();
	}

}
