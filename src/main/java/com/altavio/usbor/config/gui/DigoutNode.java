/*
 * Tree node for a digital-output part, shown with the shared digout detail panel.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgDigout;

class DigoutNode extends PartNode {
    DigoutNode(CfgDigout digout) {
        super(digout);
        // The card key is the panel's class name, the same key ConfigTreePanel registers.
        setDetailPanel(ConfigTreePanel.pnlDigout.getClass().getName(), ConfigTreePanel.pnlDigout);
    }
    CfgDigout getDigout() {
        return (CfgDigout) getConfigObject();
    }
    DigoutPanel getDigoutPanel() {
        return (DigoutPanel) getDetailPanel();
    }
}
