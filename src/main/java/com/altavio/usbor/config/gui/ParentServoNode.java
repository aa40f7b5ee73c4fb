/*
 * Tree node for a CfgAbstractServo that uses the shared ConfigTreePanel.pnlParentServo as its
 * detail panel and shows system-defined servos in bold.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgAbstractServo;

class ParentServoNode extends RbxNode {

    //==============
    // Constructor:
    //==============

    ParentServoNode(CfgAbstractServo absServo) {
	super(absServo);
	setDetailPanel(ConfigTreePanel.pnlParentServo.getClass().getName(),
		       ConfigTreePanel.pnlParentServo);
	if(absServo.isSystemDefined()) setBold(true);
    }

    CfgAbstractServo getParentServo() {
	return (CfgAbstractServo)getConfigObject();
    }

    ParentServoPanel getParentServoPanel() {
	return (ParentServoPanel)getDetailPanel();
    }
}
