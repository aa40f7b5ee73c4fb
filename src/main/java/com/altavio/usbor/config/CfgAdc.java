package com.altavio.usbor.config;

/**
 * This class represents an Adc sensor.
 */
public class CfgAdc extends CfgSensor {

    public CfgAdc(String entryName, int entryPort) {
        super(entryName, entryPort);
    }

    public CfgAdc() {
    }

    /**
     * The config's Adc list for this port includes this sensor, so the result is one shorter.
     * Example: three Adcs on port 4 return the other two.
     */
    public synchronized CfgPart[] getPortConflicts() {
        CfgPod pod = getPod();
        if (pod == null)
            return new CfgPart[0];

        CfgAdc[] matches = pod.getConfig().getAdcs(getPort());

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
    
    public int getRamCost() {
	return 0;
    }
    
    public int getRomCost() {
	return 5;
    }
    
    /**
     * A count above one means another Adc shares the port.
     */
    public boolean hasPortConflict() {
	CfgPod pod = getPod();
	if (pod == null)
	    return false;
	
	CfgAdc[] matches = pod.getConfig().getAdcs(getPort());
	return (matches.length > 1);
    }

    public synchronized void validateConfig() throws ConfigException {
        validatePort("Adc sensor");
    }

}
