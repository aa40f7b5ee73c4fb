/*
 * Tree node for a CfgVtServo that shares the static ConfigTreePanel.pnlVtServo detail panel. Its
 * getters cast the stored config object and that panel to their concrete types.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgVtServo;

/**
 * PartNode for a CfgVtServo
 *
 */

class VtServoNode extends PartNode implements ServoNode {

    VtServoNode(CfgVtServo servo) {
        super(servo);
        setDetailPanel(
                ConfigTreePanel.pnlVtServo.getClass().getName(),
                ConfigTreePanel.pnlVtServo
            );
    }

    CfgVtServo getVtServo() {
        return (CfgVtServo)getConfigObject();
    }

    VtServoPanel getVtServoPanel() {
        return (VtServoPanel)getDetailPanel();
    }

}
