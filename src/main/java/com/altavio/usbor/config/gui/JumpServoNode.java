/*
 * Tree node for a CfgJumpServo that registers the shared ConfigTreePanel.pnlJumpServo as its
 * detail panel, keyed by that panel's class name, and casts both back through typed getters.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgJumpServo;

/**
 * class JumpServoNode -- tree node for JumpServo parts.
 */
class JumpServoNode extends PartNode implements ServoNode {

    JumpServoNode(CfgJumpServo jserv) {
	super(jserv);
	setDetailPanel(ConfigTreePanel.pnlJumpServo.getClass().getName(),
		       ConfigTreePanel.pnlJumpServo);
    }

    CfgJumpServo getJumpServo() {
	return (CfgJumpServo)getConfigObject();
    }

    JumpServoPanel getJumpServoPanel() {
	return (JumpServoPanel)getDetailPanel();
    }
}
