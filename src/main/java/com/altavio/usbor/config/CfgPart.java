/*
 * Base for configuration parts, holding name, port, id, display slot, owning pod and
 * configuration, plus a listener list. Setters act only on a real change and then call makeDirty,
 * which notifies listeners and forwards to the pod. Name and port changes also notify the
 * configuration. Subclasses supply conflict checks, costs and validation, and validatePort gives
 * them a shared port-range check.
 */
package com.altavio.usbor.config;

import java.util.ArrayList;

/**
 * This class is the base class for all configuration parts.
 */
public abstract class CfgPart {
    private CfgConfig config;
    private int displayNdx;
    private int id;
    private ArrayList listeners = new ArrayList();
    private String name;
    private CfgPod pod;
    private int port;

    protected CfgPart(String entryName, int entryPort) {
        name = (entryName == null) ? "" : entryName;
        port = entryPort;
        pod = null;
        id = 0;
        // -1 marks a part with no sub-display.
        displayNdx = -1; // Not in display.
        return;
    }

    protected CfgPart() {
        this(null, 0);
    }

    public synchronized void addChangeListener(CfgChangeListener listen) {
        if (!listeners.contains(listen)) {
            listeners.add(listen);
        }
    }

    private void fireChangeEvent() {
        int ndx;
        CfgChangeListener listen;
        int max = listeners.size();
        for (ndx = 0; ndx < max; ndx++) {
            listen = (CfgChangeListener) listeners.get(ndx);
            listen.dataChanged(this);
        }
    }

    public synchronized CfgConfig getConfig() {
        return (config);
    }

    /**
     * @return the display index at which this parts sub-display is located.
     */
    public synchronized int getDisplayIndex() {
        return (displayNdx);
    }

    public synchronized int getId() {
        return (id);
    }

    public synchronized String getName() {
        return (name);
    }
    
    public abstract CfgPart[] getNameConflicts();

    public synchronized CfgPod getPod() {
        return (pod);
    }

    public synchronized int getPort() {
        return (port);
    }

    public abstract CfgPart[] getPortConflicts();
    
    public abstract int getRamCost();
    
    public abstract int getRomCost();

    public abstract boolean hasNameConflict();
    
    public abstract boolean hasPortConflict();

    public synchronized boolean isAssigned() {
        return (pod != null);
    }

    /**
     * Dirtiness is forwarded to the owning pod, not straight to the configuration.
     */
    public synchronized void makeDirty() {
        fireChangeEvent();
        if (pod != null)
            pod.makeDirty();
        return;
    }

    public synchronized void removeChangeListener(CfgChangeListener listen) {
        listeners.remove(listen);
    }

    synchronized void setConfig(CfgConfig newConfig) {
        if (config != newConfig) {
            config = newConfig;
            makeDirty();
        }
    }

    /**
     * @param newNdx the index at which the sub-display for this part is located.
     */
    public synchronized void setDisplayIndex(int newNdx) {
	// Display moves never call makeDirty, so no listeners fire.
	if (displayNdx != newNdx) {
	    displayNdx = newNdx;
	}
    }

    synchronized void setId(int newId) {
        if (id != newId) {
            id = newId;
            makeDirty();
        }
    }

    public synchronized void setName(String newName) {
        if (newName == null)
            newName = "";
        if (!newName.equals(name)) {
            name = newName;
            makeDirty();
            if (config != null)
                config.notifyNameChanged();
        }
    }

    /**
     * The pod is set first, so a dirty event from the id change reaches the new pod.
     */
    synchronized void setPod(CfgPod newPod, int newId) {
        setPod(newPod);
        setId(newId);
    }

    synchronized void setPod(CfgPod newPod) {
        if (pod != newPod) {
            pod = newPod;
            makeDirty();
        }
    }

    /**
     * Listeners and the pod hear of the change before the configuration's port-change notice.
     */
    public synchronized void setPort(int newPort) {
        if (port != newPort) {
            port = newPort;
            makeDirty();
            if (config != null)
                config.notifyPortChanged();
        }
    }

    public synchronized String toString() {
        return (name);
    }

    public abstract void validateConfig() throws ConfigException;

    protected synchronized void validatePort(String partType)
	    throws ConfigException {
        int port = getPort();
        // Accepts ports 1 to 32 inclusive; a Digout on port 0 fails with "Digout sensor port out
        // of range. Port: 0 Min: 1 Max: 32".
        if (port < 1 || port > 32) {
            StringBuffer sb = new StringBuffer();
            sb.append(partType);
            sb.append(" port out of range. Port: ");
            sb.append(port);
            sb.append(" Min: ");
            sb.append(1);
            sb.append(" Max: ");
            sb.append(32);
            throw new ConfigException(sb.toString());
        }
    }

}
