package com.altavio.nexway;

import java.util.Arrays;

/** For internal use only. */

class ServoImage implements Servo {
    // -----------------------------
    // Private static constant members

    private static final byte CFG_FLG_DECEL_ACCEL_DIFFER_BMSK =
	(byte) (1 << 6);
    private static final byte CFG_FLG_ENABLE_ABSI_BMSK =
	(byte) (1 << 7);

    private static final byte RAM_ACCEL_BMSK =
	(byte) (1 << 5);

    private static final byte RAM_DECEL_BMSK =
	(byte) (1 << 6);

    private static final byte RAM_MAXPOS_BMSK =
	(byte) (1 << 1);

    private static final byte RAM_MINPOS_BMSK =
	(byte) (1 << 0);

    private static final byte RAM_INITPOS_BMSK =
	(byte) (1 << 2);

    private static final byte RAM_MAXSPD_BMSK =
	(byte) (1 << 4);

    private static final byte RAM_P0POS_BMSK =
	(byte) (1 << 3);

    // -----------------------------
    // Private members

    private int allPropsMod;
    private final int cfgFlags;
    private final int id;
    private final PodImage pod;
    private final int physMax;
    private final int physMin;
    private final int port;
    private int prevAbsiTime = Integer.MAX_VALUE;
    private final boolean[] propFixed = new boolean[ServoProperty.getCount()];
    private final int[] propMods = new int[ServoProperty.getCount()];
    private final int[] propValues = new int[ServoProperty.getCount()];
    private final int ramFlags;
    private final int type;

    // -----------------------------
    // Package-private constructor

    ServoImage(PodImage parentPod,
	    int type,
	    int servoId,
	    int port,
	    int cfgFlags,
	    int ramFlags,
	    int physMin,
	    int physMax)
    {
	allPropsMod = 1;
	pod = parentPod;
	id = servoId;
	this.type = type;
	this.port = port;
	this.cfgFlags = cfgFlags;
	this.ramFlags = ramFlags;
	this.physMin = physMin;
	this.physMax = physMax;
	Arrays.fill(propMods, 1);
	precomputeFixedProps();
     }

    // -----------------------------
    // Package-private methods

    int fillCheckList(int[] checkPropNdxs, int[] checkMods,
            int[] resultTbl, int resNdx)
    {
        int len = checkPropNdxs.length;
        for (int ii = 0;  ii < len;  ++ii) {
            int propNdx = checkPropNdxs[ii];
            int currMod = propMods[propNdx];
            if (checkMods[ii] != currMod) {
                resultTbl[resNdx++] = id;
                resultTbl[resNdx++] = propNdx;
                resultTbl[resNdx++] = propValues[propNdx];
                checkMods[ii] = currMod;
            }
        }
        return resNdx;
    }

    // -----------------------------
    // Public methods

    public boolean getDecelTracksAccel() {
	return (cfgFlags & CFG_FLG_DECEL_ACCEL_DIFFER_BMSK) == 0;
    }

    public int getId() { return id; }

    public int getMod() {
	synchronized (pod.outputsLock) {
	    return allPropsMod;
	}
    }

    public Pod getPod() { return pod; }

    public int getPort() { return port; }

    public int getPropertyMod(int servoProp) {
	if (servoProp >= 0  && servoProp < ServoProperty.getCount()) {
	    synchronized (pod.outputsLock) {
		return propMods[servoProp];
	    }
	}
	else {
	    throw
		new IllegalArgumentException(
		    "Invalid ServoProperty: " + servoProp);
	}
    }

    public int getPropertyValue(int propId) {
	if (propId >= 0  && propId < ServoProperty.getCount()) {
	    synchronized (pod.outputsLock) {
		return propValues[propId];
	    }
	}
	else {
	    throw
		new IllegalArgumentException("Invalid ServoProperty: " + propId);
	}
    }

    public boolean isAbsiEnabled() {
	return (cfgFlags & CFG_FLG_ENABLE_ABSI_BMSK) != 0;
    }

    public boolean isConstProperty(int propId) {
	if (propId >= 0  && propId < ServoProperty.getCount()) {
	    return propFixed[propId];
	}
	else {
	    throw
		new IllegalArgumentException("Invalid ServoProperty: " + propId);
	}
    }

    private void precomputeFixedProps() {
	//Note: if a bit in a ramFlag (the unmasked portion of whatever's
	//provided) returns '0', that property is a const value and
	//is fixed (isConstProperty returns true, indicating that no
	//changes will be forthcoming for this property) The only
	//exceptions to this are ABSI (absolute encoder position)
	//portion.  This is a dynamic Sensor property of the Servo and
	//its property will be fixed unless it's ABSI Sensor data is
	//enabled.
	byte flags = (byte) (ramFlags & 0x00FF);
	propFixed[ServoProperty.MINPOS]   =
	    (flags & RAM_MINPOS_BMSK) == 0;
	propFixed[ServoProperty.MAXPOS]   =
	    (flags & RAM_MAXPOS_BMSK) == 0;
	propFixed[ServoProperty.INITPOS]  =
	    (flags & RAM_INITPOS_BMSK) == 0;
	propFixed[ServoProperty.P0POS]    =
	    (flags & RAM_P0POS_BMSK) == 0;
	propFixed[ServoProperty.MAXSPD]   =
	    (flags & RAM_MAXSPD_BMSK) == 0;
	propFixed[ServoProperty.ACCEL]    =
	    (flags & RAM_ACCEL_BMSK) == 0;
	propFixed[ServoProperty.DECEL]    =
	    (flags & RAM_DECEL_BMSK) == 0;
	propFixed[ServoProperty.ABSI]  =
	    !isAbsiEnabled();

	//Hard-code as false; these properties are never constant.
	propFixed[ServoProperty.POS]    = false;
	propFixed[ServoProperty.INVERT] = false;
	propFixed[ServoProperty.PINNED] = false;
	propFixed[ServoProperty.POWER]  = false;
    }

    public String toString() {
	return "Servo" + id;
    }

    boolean updateAbsi(int newValue, int usborTime) {
	final int absiNdx = ServoProperty.ABSI;

	// Movement per elapsed usbor time, scaled into ABSI units.
	final float scaleFactor = 71.55F;
	int newAbsi;

	int interval = usborTime - prevAbsiTime;
	if (interval > 0)
	    newAbsi = (int) ((float) newValue * scaleFactor / (float) interval);
	else // no elapsed time: keep old value
	    newAbsi = propValues[absiNdx];

	prevAbsiTime = usborTime;
	
	if (propValues[absiNdx] != newAbsi) {
	    propValues[absiNdx] = newAbsi;
	    if (++propMods[absiNdx] == 0) propMods[absiNdx] = 1;
	    if (++allPropsMod == 0) allPropsMod = 1;
	    return true;
	} else {
	    return false;
	}
    }

    boolean updatePropertyValue(int propNdx, int newValue) {
	if (propValues[propNdx] != newValue) {
	    propValues[propNdx] = newValue;
	    if (++propMods[propNdx] == 0) propMods[propNdx] = 1;
	    if (++allPropsMod == 0) allPropsMod = 1;
	    return true;
	} else { //no updated value to publish
	    return false;
	}
    }
}
