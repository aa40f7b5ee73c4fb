/*
 * Tree node for a CfgQuadrature, marked as a SensorNode and bound to the shared quadrature panel
 * keyed by its class name; the getters cast back.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgQuadrature;

class QuadNode extends PartNode implements SensorNode {

	// Constructors:

	QuadNode(CfgQuadrature theQuad) {
		super(theQuad);
		setDetailPanel(ConfigTreePanel.pnlQuad.getClass().getName(), ConfigTreePanel.pnlQuad);
	}

	// Public methods:

	CfgQuadrature getQuad() {
		return (CfgQuadrature) getConfigObject();
	}

	QuadPanel getQuadPanel() {
		return (QuadPanel) getDetailPanel();
	}

}
