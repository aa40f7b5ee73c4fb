package com.altavio.nexway;

/** For internal use only. */

class SensorImage implements Sensor {
    // -----------------------------
    // Private static constant members

    private static final int QUAD_ERR_BAD_TRANSITION = 127;
    private static final int QUAD_ERR_OVERFLOW = -128;

    // -----------------------------
    // Private members

    private final int id;
    private final PodImage pod;
    private final int port;
    private final int type;
    private int mod = 1;        // an update counter
    private int value;

    // -----------------------------
    // Package-private constructor

    SensorImage(PodImage parentPod,
	    int type,
	    int sensorId,
	    int port)
    {
	pod = parentPod;
	this.type = type;
	id = sensorId;
	this.port = port;
	value = 0;
    }

    // -----------------------------
    // Package-private methods

    int fillCheckList(int[] checkMods, int modNdx,
            int[] resultTbl, int resNdx)
    {
        if (checkMods[modNdx] != mod) {
            resultTbl[resNdx++] = id;
            resultTbl[resNdx++] = value;
            checkMods[modNdx] = mod;
        }
        return resNdx;
    }

    // -----------------------------
    // Public methods

    public int getId() { return id; }

    public int getMod() {
	synchronized (pod.sensorsLock) //protect primitive and reference
	{
	    return mod;
	}
    }

    public Pod getPod() {
	return pod;
    }


    public int getPort() { return port; }

    public int getType() { return type; }

    public int getValue() {
        synchronized (pod.sensorsLock) //protect primitive and reference
        {
            return value;
        }
    }

    boolean updateValue(int newValue) {
	// Sensor type 5 reports increments that accumulate into the value
	if (type == TYPE_QUADRATURE) {
	    if (newValue == QUAD_ERR_BAD_TRANSITION) {
		return false;
	    } else if (newValue == QUAD_ERR_OVERFLOW) {
		return false;
	    } else {
		newValue += value;
	    }
	}
	if (value != newValue) {
	    value = newValue;
	    if (++mod == 0) mod = 1;
	    return true;
	} else { //no updated value to publish
	    return false;
	}
    }
}
