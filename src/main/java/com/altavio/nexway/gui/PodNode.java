package com.altavio.nexway.gui;

import com.altavio.nexway.NexusConnection;
import com.altavio.nexway.Pod;

/**
 * A JTree node representing a Pod, with a PodDetailPanel as its
 * detail panel.
 * 
 */
class PodNode extends RbxNode {
    
    /**
     * Creates a new Pod JTree node.
     */
    PodNode(Pod thePod) {
        super(thePod);
        // Register the detail panel under a key unique to this node
        NexusConnection n = thePod.getUsbor().getNexusConnection();
        String key = n.toString() + thePod.getUsbor().toString() + thePod.toString() + RbxNode.getNextId();
        PodDetailPanel detail = new PodDetailPanel(thePod);
        setDetailPanel(key, detail);
    }
    
    /**
     * Get the Pod we're representing.
     * 
     * @return the Pod wrapped by this node
     */
    Pod getPod() {
        return (Pod) getRbxObject();
    }
}
