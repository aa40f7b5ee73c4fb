package com.altavio.nexway.gui;

import com.altavio.nexway.NexusConnection;
import com.altavio.nexway.Usbor;

/**
 * A JTree node representing a Usbor.
 * 
 */
@SuppressWarnings({ "serial", "FinalClass" })
class UsborNode extends RbxNode {
    
    /**
     * Creates a new USBOR JTree node.
     */
    UsborNode(Usbor theUsbor) {
        super(theUsbor);
        // theUsbor must not be null; it and its connection are used to build the detail panel key.
        NexusConnection n = theUsbor.getNexusConnection();
        String key = n.toString() + theUsbor.toString() + RbxNode.getNextId();
        UsborDetailPanel detail = new UsborDetailPanel(theUsbor);
        setDetailPanel(key, detail);
    }
    
    /**
     * Get the Usbor we're representing.
     * 
     * @return the USBOR wrapped by this node
     */
    Usbor getUsbor() {
        return (Usbor) getRbxObject();
    }
}
