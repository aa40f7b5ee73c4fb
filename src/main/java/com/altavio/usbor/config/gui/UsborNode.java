/*
 * Tree node wrapping a CfgConfig. Every such node shares the single static
 * ConfigTreePanel.pnlUsbor as its detail panel, registered under that panel's class name.
 * setConfig pushes a new config to both the node and that panel.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgConfig;

/**
 * A tree node representing an entire Usbor configuration.
 *
 * @see PartNode
 *
 */

class UsborNode extends RbxNode {

    UsborNode(CfgConfig cfgObj) {
        super(cfgObj);
        setDetailPanel(
                ConfigTreePanel.pnlUsbor.getClass().getName(),
                ConfigTreePanel.pnlUsbor
            );
    }

    CfgConfig getConfig() {
        return (CfgConfig)cfgObject;
    }

    UsborPanel getUsborPanel() {
        return (UsborPanel)getDetailPanel();
    }

    void setConfig(CfgConfig cfg) {
        cfgObject = cfg;
        getUsborPanel().setConfigObject(cfg);
    }

    // override
    public String toString() {
        // The label pluralises the pod count: 1 gives "(1 Pod)" and 3 gives "(3 Pods)". A null
        // config counts as 0, giving "(0 Pods)".
        CfgConfig cfg = getConfig();
        int numPods = 0;
        if (cfg != null) numPods = cfg.getPodCount();
        String s = (numPods == 1 ? "" : "s");
        return "Usbor Configuration "
                + '('
                + numPods
                + " Pod"
                + s
                + ')';
    }

}
