/*
 * Holds one shared set of servo settings, a bitmask saying which settings are variable rather than
 * constant, and the CfgServo children that use them. Each setter acts only when the value really
 * changes, then calls makeDirty, which notifies listeners and then the owning CfgConfig. The RAM
 * cost is computed from the same flags and settings. All public methods lock the instance, so
 * listener callbacks run while that lock is held.
 */
package com.altavio.usbor.config;

import com.altavio.usbor.ServoProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used solely to represent servo settings which can be stored and
 * shared by one or more servos.
 */
public class CfgAbstractServo implements CfgOutput, CfgServoIF {
    
    private boolean absiEnabled;
    private int accel;
    /**
     * Stays null until the first addChild, so every reader treats null as an empty list.
     */
    private List children = null;
    private CfgConfig config;
    private int decel;
    private boolean decelTracksAccel;
    private int initpos;
    private ArrayList listeners = new ArrayList();
    private int maxpos;
    private int maxspd;
    private int minpos;
    private String name;
    private int p0pos;
    /**
     * One bit per property, chosen by ServoProperty.getRamFlag; a set bit means variable. It
     * starts at 127, the low seven bits set.
     */
    private byte ramFlags;
    /**
     * Set to true only by the two factory methods.
     */
    private boolean systemDefined = false;

    public CfgAbstractServo(CfgConfig parent, String entryName) {
	super();
	
	ramFlags = 127;
	config = parent;
	name = (entryName == null) ? "" : entryName;
	
	// Set some reasonable default values.
	minpos = -1400;
	maxpos = 1400;
	initpos = 0;
	p0pos = 3000;
	maxspd = 100;
	accel = 10;
	decel = 10;
	decelTracksAccel = false;
	absiEnabled = true;
    }
    
    /**
     * With no parent CfgConfig, makeDirty only notifies listeners and setName sends no name-change
     * notice.
     */
    public CfgAbstractServo() {
	this(null, null);
    }
    
    public synchronized void addChangeListener(CfgChangeListener listen) {
	if (!listeners.contains(listen)) {
	    listeners.add(listen);
	}
    }
    
    /**
     * A null child throws. Adding a child already present is ignored and does not mark anything
     * dirty.
     */
    synchronized void addChild(CfgServo aChild) {
	if (aChild == null) {
	    throw new NullPointerException("Null child");
	}
	if (children == null) {
	    children = new ArrayList();
	}
	if (!children.contains(aChild)) {
	    children.add(aChild);
	    makeDirty();
	}
	return;
    }
    
    public static CfgAbstractServo createAllConstInstance(CfgConfig parent) {
	CfgAbstractServo ret = new CfgAbstractServo(parent, "System_All_Const");
	// From here on isPropertyVar(DECEL) reads ACCEL's bit.
	ret.setDecelTracksAccel(true);
	ret.setPropertyType(ServoProperty.MINPOS, false);
	ret.setPropertyType(ServoProperty.MAXPOS, false);
	ret.setPropertyType(ServoProperty.P0POS, false);
	ret.setPropertyType(ServoProperty.INITPOS, false);
	ret.setPropertyType(ServoProperty.MAXSPD, false);
	ret.setPropertyType(ServoProperty.ACCEL, false);
	ret.setPropertyType(ServoProperty.DECEL, false);
	ret.systemDefined = true;
	return ret;
    }
    
    public static CfgAbstractServo createAllVarInstance(CfgConfig parent) {
	CfgAbstractServo ret = new CfgAbstractServo(parent, "System_All_Var");
	ret.systemDefined = true;
	return ret;
    }

    private void fireChangeEvent() {
	int ndx;
	CfgChangeListener listen;
	int max = listeners.size();
	for (ndx = 0; ndx < max; ndx++) {
	    listen = (CfgChangeListener)listeners.get(ndx);
	    listen.dataChanged(this);
	}
    }

    /**
     * @return the number of servo children.
     */
    public synchronized int getChildCount() {
	return (children == null) ? 0 : children.size();
    }
    
    /**
     * @return an array of the child servos associated with this abstract servo.
     */
    public synchronized CfgServo[] getChildren() {
	return getChildren(null);
    }
    
    /**
     * @param ret an optional pre-allocated array that will be used, if large enough,
     * for the return value.
     * @return an array of the child servos associated with this abstract servo.
     * If the specified array is null or too small, a new array will be returned.
     */
    public synchronized CfgServo[] getChildren(CfgServo[] ret) {
	// With no children, a caller array gets slot 0 set to null as an end marker, following the
	// toArray convention used below.
	if (children == null) {
	    if (ret != null) {
		if (ret.length > 0)
		    ret[0] = null;
		return ret;
	    }
	    return new CfgServo[0];
	}

	if (ret == null) {
	    ret = new CfgServo[children.size()];
	}
	// toArray reuses ret when it is long enough, or else allocates a new array. If ret is longer,
	// the slot after the last child is nulled: with ret of length 5 and 2 children, slots 0 and 1
	// are filled and slot 2 is null.
	return (CfgServo[])children.toArray(ret);
    }
    
    public synchronized boolean getDecelTracksAccel() {
	return (decelTracksAccel);
    }
    
    public synchronized String getName() {
	return (name);
    }
    
    public synchronized int getPropertyValue(ServoProperty prop) {
	return getPropertyValue(prop, false);
    }

    /**
     * While decelTracksAccel is set, DECEL reads back accel unless noAccDecCheck is true.
     */
    public synchronized int getPropertyValue(ServoProperty prop, boolean noAccDecCheck) {
	if (prop == ServoProperty.MINPOS)
	    return (minpos);
	if (prop == ServoProperty.MAXPOS)
	    return (maxpos);
	if (prop == ServoProperty.INITPOS)
	    return (initpos);
	if (prop == ServoProperty.P0POS)
	    return (p0pos);
	if (prop == ServoProperty.MAXSPD)
	    return (maxspd);
	if (prop == ServoProperty.ACCEL)
	    return (accel);
	if (prop == ServoProperty.DECEL) {
	    if (noAccDecCheck)
		return decel;
	    return (decelTracksAccel ? accel : decel);
	}

	// A null prop fails every comparison and then throws a NullPointerException from
	// prop.getName().
	throw new ConfigException("Invalid servo property: " + prop.getName());
    }
    
    public synchronized int getRamCost() {
	// Base of 38, plus 2 for absi and 2 per variable property; an independent decel adds 2 if
	// variable, plus 4. For System_All_Const (absi on, tracking on, ACCEL const) the cost is 38 +
	// 2 = 40.
	int ret = 19 * 2;
	if (isAbsiEnabled())
	    ret += 2;
	if (isPropertyVar(ServoProperty.MINPOS))
	    ret += 2;
	if (isPropertyVar(ServoProperty.MAXPOS))
	    ret += 2;
	if (isPropertyVar(ServoProperty.INITPOS))
	    ret += 2;
	if (isPropertyVar(ServoProperty.P0POS))
	    ret += 2;
	if (isPropertyVar(ServoProperty.MAXSPD))
	    ret += 2;
	if (isPropertyVar(ServoProperty.ACCEL))
	    ret += 2;
	if (isPropertyVar(ServoProperty.DECEL) && !getDecelTracksAccel())
	    ret += 2;
	if (!getDecelTracksAccel())
	    ret += 4;
	return ret;
    }
    
    public synchronized byte getRamFlags() {
	return (ramFlags);
    }
    
    public synchronized int getRomCost() {
	return (13 * 2);
    }
    
    public synchronized boolean isAbsiEnabled() {
	return (absiEnabled);
    }
    
    public synchronized boolean isPropertyConst(ServoProperty prop) {
	return (!isPropertyVar(prop));
    }
    
    /**
     * While decel tracks accel, DECEL is judged by ACCEL's bit and its own bit is ignored.
     */
    public synchronized boolean isPropertyVar(ServoProperty prop) {
	if (prop == ServoProperty.DECEL && decelTracksAccel)
	    prop = ServoProperty.ACCEL;
	return ((ramFlags & prop.getRamFlag()) != 0);
    }
    
    public synchronized boolean isPropertyVarNoAccDec(ServoProperty prop) {
	return ((ramFlags & prop.getRamFlag()) != 0);
    }
    
    public synchronized boolean isSystemDefined() {
	return (systemDefined);
    }
    
    /**
     * Listeners are notified first, then the parent configuration.
     */
    public synchronized void makeDirty() {
	fireChangeEvent();
	if (config != null)
	    config.makeDirty();
	return;
    }
    
    public synchronized void removeChangeListener(CfgChangeListener listen) {
	listeners.remove(listen);
    }
    
    /**
     * Removing an absent child changes nothing and fires no event.
     */
    synchronized void removeChild(CfgServo aChild) {
	if (children != null) {
	    if (children.contains(aChild)) {
		children.remove(aChild);
		makeDirty();
	    }
	}
	return;
    }

    public synchronized void setAbsiEnabled(boolean enable) {
	if (absiEnabled != enable) {
	    absiEnabled = enable;
	    makeDirty();
	}
    }
    
    public synchronized void setDecelTracksAccel(boolean decTracksAcc) {
	if (decelTracksAccel != decTracksAcc) {
	    decelTracksAccel = decTracksAcc;
	    makeDirty();
	}
    }
    
    public synchronized void setName(String newName) {
	if (newName == null)
	    newName = "";
	// makeDirty runs before the config's name-change notice.
	if (!newName.equals(name)) {
	    name = newName;
	    makeDirty();
	    if (config != null)
		config.notifyNameChanged();
	}
    }
    
    /**
     * For DECEL while tracking is on, the guards test ACCEL's bit, so the DECEL bit is written
     * only when that result differs from the request.
     */
    public synchronized void setPropertyType(ServoProperty prop, boolean var) {
	byte propMask = prop.getRamFlag();
	if (var) {
	    if (!isPropertyVar(prop)) {
		ramFlags |= propMask;
		makeDirty();
	    }
	}
	else {
	    if (!isPropertyConst(prop)) {
		// propMask ^ 0xff keeps every low bit except this property's; the compound assignment
		// narrows the result back to a byte.
		ramFlags &= (propMask ^ 0xff);
		makeDirty();
	    }
	}
	return;
    }
    
    /**
     * DECEL is stored raw even while it tracks accel, and it is read back once tracking is off. An
     * unknown property throws before any field changes.
     */
    public synchronized void setPropertyValue(ServoProperty prop, int value) {
	int prevValue = 0;
	if (prop == ServoProperty.MINPOS) {
	    prevValue = minpos;
	    minpos = value;
	}
	else if (prop == ServoProperty.MAXPOS) {
	    prevValue = maxpos;
	    maxpos = value;
	}
	else if (prop == ServoProperty.INITPOS) {
	    prevValue = initpos;
	    initpos = value;
	}
	else if (prop == ServoProperty.P0POS) {
	    prevValue = p0pos;
	    p0pos = value;
	}
	else if (prop == ServoProperty.MAXSPD) {
	    prevValue = maxspd;
	    maxspd = value;
	}
	else if (prop == ServoProperty.ACCEL) {
	    prevValue = accel;
	    accel = value;
	}
	else if (prop == ServoProperty.DECEL) {
	    prevValue = decel;
	    decel = value;
	}
	else {
	    throw new ConfigException("Invalid servo property: " + prop.getName());
	}
	// Writing the same value again fires no event.
	if (prevValue != value)
	    makeDirty();
    }
    
    public synchronized String toString() {
	return name;
    }

}
