package com.altavio.usbor.config;

/**
 * This class represents a digital output.
 */
public class CfgDigout extends CfgPart implements CfgOutput {

    private boolean absiEnabled = false;

    public CfgDigout(String entryName, int entryPort) {
        super(entryName, entryPort);
    }

    public CfgDigout() {
        this(null, 0);
    }

    /**
     * Name conflicts are looked up only within this digout's pod. An unassigned digout has none.
     */
    public synchronized CfgPart[] getNameConflicts() {
        CfgPod pod = getPod();
        if (pod == null)
            return new CfgPart[0];

        CfgDigout[] matches = pod.getDigouts(getName());

        // Assertion: There is at least 1 match.
        // Resolve out to parts.
        CfgPart[] ret = new CfgPart[matches.length - 1];

        if (ret.length > 0) {
            // We have at least 1 duplicate. Remove the current object
            // from the conflict list.
            int dupNdx = 0;
            for (int ndx = 0; ndx < matches.length; ndx++) {
                if (matches[ndx] != this) {
                    ret[dupNdx++] = matches[ndx];
                }
            }
        }

        return ret;
    }

    public synchronized CfgPart[] getPortConflicts() {
        CfgPod pod = getPod();
        if (pod == null)
            return new CfgPart[0];

        // Port conflicts are looked up across all outputs of the whole config, not only digouts in
        // the pod.
        CfgPart[] matches = pod.getConfig().getOutputs(getPort());

        // Assertion: There is at least 1 match.
        // Resolve out to parts.
        CfgPart[] ret = new CfgPart[matches.length - 1];

        if (ret.length > 0) {
            // We have at least 1 duplicate. Remove the current object
            // from the conflict list.
            int dupNdx = 0;
            for (int ndx = 0; ndx < matches.length; ndx++) {
                if (matches[ndx] != this) {
                    ret[dupNdx++] = matches[ndx];
                }
            }
        }

        return ret;
    }

    /**
     * Costs 1 byte, plus 2 when ABSI is enabled.
     */
    public synchronized int getRamCost() {
        int ret = 1;
        if (isAbsiEnabled())
            ret += 2;
        return ret;
    }

    public synchronized int getRomCost() {
        return 8;
    }

    public boolean hasNameConflict() {
        CfgPod pod = getPod();
        if (pod == null)
            return false;

        CfgDigout[] matches = pod.getDigouts(getName());
        return (matches.length > 1);
    }

    public boolean hasPortConflict() {
        CfgPod pod = getPod();
        if (pod == null)
            return false;

        CfgPart[] matches = pod.getConfig().getOutputs(getPort());
        return (matches.length > 1);
    }

    public synchronized boolean isAbsiEnabled() {
        return (absiEnabled);
    }

    public synchronized void setAbsiEnabled(boolean enable) {
        if (absiEnabled != enable) {
            absiEnabled = enable;
            makeDirty();
        }
    }

    /**
     * Sets the Digout name.
     * 
     * @param newName the new name to be assigned to the CfgDigout.
     * 
     * @throws ConfigException If the pod of this digout enforces name
     * uniqueness and another digout in it already has the new name.
     */
    public synchronized void setName(String newName)
	    throws ConfigException {
	// If another Digout with the new name exists and the Digout's
	// pod enforces name uniqueness, throw an exception.
        CfgPod pod = getPod();
	// The check runs before super.setName, so a rejected name leaves the old one in place. Finding
	// itself under the name is not a duplicate.
	if ((pod != null) && pod.isUniquenessEnforced()) {
	    CfgDigout dup = pod.getDigout(newName);
	    if ((dup != null) && dup != this)
	    	throw new ConfigException("Duplicate Digout name: " + newName);
	}
	super.setName(newName);
    }
    
    public synchronized void validateConfig() throws ConfigException {
        validatePort("Digout sensor");
    }

}
