/*
 * Holds one output servo's configuration. Each setting comes either from this servo's own
 * CfgAbstractServo store or, while its inherit flag is set and a parent exists, from the parent
 * CfgAbstractServo. Getters resolve that choice on each call, and the Raw variants read only the
 * own store. Setters change the own store, clear the matching inherit flag and mark the part dirty
 * only when something actually changed. While decel tracks accel, several DECEL queries (the
 * inherit flag, the Raw getters and the inherited type) use ACCEL instead; the pod supplies
 * conflict checks and validateConfig checks ranges through validateProperty.
 */
package com.altavio.usbor.config;

import com.altavio.usbor.ServoProperty;

import java.util.Arrays;

public abstract class CfgServo extends CfgPart implements CfgOutput, CfgServoIF {
    /**
     * Inherit flags: true means the effective value is read from the parent, when there is one.
     */
    private boolean ihAbsiEnabled;
    private boolean ihDecelTracksAccel;
    /**
     * One inherit flag per ServoProperty, indexed by getIndex() and sized from getPropertyCount(),
     * so every property has a slot.
     */
    private boolean[] ihProperties;
    
    /**
     * Null when the servo has no parent; then every getter falls back to servoData, whatever the
     * inherit flags say.
     */
    private CfgAbstractServo parent;
    /**
     * This servo's own settings, used when not inheriting and always returned by the Raw getters.
     */
    private CfgAbstractServo servoData;

    public CfgServo(String name, int port, CfgAbstractServo absParent) {
        super(name, port);
        servoData = new CfgAbstractServo();
        parent = null;
        ihAbsiEnabled = true;
        ihDecelTracksAccel = true;
        ihProperties = new boolean[ServoProperty.getPropertyCount()];
        
        // All flags start true, so a new servo mirrors its parent fully until a setter clears a
        // flag.
        Arrays.fill(ihProperties, true);
        
        // Registers in the parent's child list only when a parent is given; with null the servo
        // stands alone.
        if (absParent != null) {
            parent = absParent;
            absParent.addChild(this);
        }
    }
    
    public CfgServo(String name, int port) {
        this(name, port, null);
    }
    
    public CfgServo() {
        this(null, 0, null);
    }
    
    /**
     * The tracking flag may itself be inherited, and this effective value is what inheritsProperty
     * and the Raw getters check before redirecting DECEL to ACCEL.
     */
    public synchronized boolean getDecelTracksAccel() {
        if (ihDecelTracksAccel && hasParent())
            return getParent().getDecelTracksAccel();
        else
            return servoData.getDecelTracksAccel();
    }
    
    public synchronized boolean getDecelTracksAccelRaw() {
        return servoData.getDecelTracksAccel();
    }
    
    /**
     * Returns the other servos in the pod with the same name, or an empty array when the servo is
     * in no pod.
     */
    public synchronized CfgPart[] getNameConflicts() {
        CfgPod pod = getPod();
        
        if (pod == null)
            return new CfgPart[] {};
        
        CfgServo[] matches = pod.getServos(getName());
        // Sized one less than the matches because this servo is expected among them and is
        // skipped; for example, three matches give a two-slot result.
        CfgPart[] conflicts = new CfgPart[matches.length - 1];
        
        // With a single match (this servo alone), the zero-length array is returned as is.
        if (conflicts.length > 0) {
            int dupNdx = 0;
            
            for (int ii = 0; ii < matches.length; ++ii) {
                if (matches[ii] == this)
                    continue;
                
                conflicts[dupNdx++] = matches[ii];
            }
            
            return conflicts;
        }
        else
            return conflicts;
    }
    
    public synchronized CfgAbstractServo getParent() {
        return parent;
    }
    
    /**
     * Same scheme as getNameConflicts, but the matches are all outputs of the whole config on this
     * port, not only the pod's servos.
     */
    public synchronized CfgPart[] getPortConflicts() {
        CfgPod pod = getPod();
        
        if (pod == null)
            return new CfgPart[] {};
        
        CfgPart[] matches = pod.getConfig().getOutputs(getPort());
        CfgPart[] conflicts = new CfgPart[matches.length - 1];
        
        if (conflicts.length > 0) {
            int dupNdx = 0;
            
            for (int ii = 0; ii < matches.length; ++ii) {
                if (matches[ii] == this)
                    continue;
                
                conflicts[dupNdx++] = matches[ii];
            }
            
            return conflicts;
        }
        else
            return conflicts;
    }
    
    /**
     * For DECEL the inherit flag is ACCEL's while decel tracks accel, yet DECEL itself is what
     * gets passed on to the parent.
     */
    public synchronized int getPropertyValue(ServoProperty prop) {
        if (inheritsProperty(prop) && hasParent())
            return getParent().getPropertyValue(prop);
        else
            return servoData.getPropertyValue(prop);
    }

    /**
     * Skips the parent; while decel tracks accel (the effective, possibly inherited setting), a
     * DECEL request returns the own ACCEL value.
     */
    public synchronized int getPropertyValueRaw(ServoProperty prop) {
        if (prop == ServoProperty.DECEL && getDecelTracksAccel())
            prop = ServoProperty.ACCEL;
        
        return servoData.getPropertyValue(prop, true);
    }
    
    /**
     * Bytes promote to int with sign extension before the OR, so the 0xFF mask keeps only the low
     * eight bits for the cast back. A bit is set only for properties whose effective type is
     * variable.
     */
    public synchronized byte getRamFlags() {
        return (byte)(0xFF & (
                getRamMask(ServoProperty.MINPOS) |
                getRamMask(ServoProperty.MAXPOS) |
                getRamMask(ServoProperty.INITPOS) |
                getRamMask(ServoProperty.P0POS) |
                getRamMask(ServoProperty.MAXSPD) |
                getRamMask(ServoProperty.ACCEL) |
                getRamMask(ServoProperty.DECEL)));
    }
    
    /**
     * Gives the property's RAM flag bit when its effective type is variable, otherwise zero.
     */
    private byte getRamMask(ServoProperty prop) {
        return isPropertyVar(prop) ? prop.getRamFlag() : 0;
    }
    
    /**
     * True when the pod holds more than one servo with this name; false outside a pod.
     */
    public boolean hasNameConflict() {
        CfgPod pod = getPod();
        
        if (pod == null)
            return false;
        
        CfgServo[] matches = pod.getServos(getName());
        
        return matches.length > 1;
    }
    
    private boolean hasParent() {
        return parent != null;
    }
    
    /**
     * True when more than one output in the config uses this port; false outside a pod.
     */
    public boolean hasPortConflict() {
        CfgPod pod = getPod();
        
        if (pod == null)
            return false;
        
        CfgPart[] matches = pod.getConfig().getOutputs(getPort());
        
        return matches.length > 1;
    }
    
    public synchronized boolean inheritsAbsiEnabled() {
        return ihAbsiEnabled;
    }
    
    public synchronized boolean inheritsDecelTracksAccel() {
        return ihDecelTracksAccel;
    }
    
    /**
     * While decel tracks accel, DECEL is answered with ACCEL's flag, so decel inherits exactly
     * when accel does.
     */
    public synchronized boolean inheritsProperty(ServoProperty prop) {
        if (prop == ServoProperty.DECEL && getDecelTracksAccel())
            prop = ServoProperty.ACCEL;
        
        return ihProperties[prop.getIndex()];
    }
    
    public synchronized boolean isAbsiEnabled() {
        if (ihAbsiEnabled && hasParent())
            return getParent().isAbsiEnabled();
        else
            return servoData.isAbsiEnabled();
    }
    
    public synchronized boolean isAbsiEnabledRaw() {
        return servoData.isAbsiEnabled();
    }
    
    public synchronized boolean isPropertyConst(ServoProperty prop) {
        return !isPropertyVar(prop);
    }

    public synchronized boolean isPropertyConstRaw(ServoProperty prop) {
        return !isPropertyVarRaw(prop);
    }

    /**
     * The inherited path redirects DECEL to ACCEL before asking the parent; the own path passes
     * the property to servoData unchanged.
     */
    public synchronized boolean isPropertyVar(ServoProperty prop) {
        if (inheritsProperty(prop) && hasParent()) {
            if (prop == ServoProperty.DECEL && getDecelTracksAccel())
                prop = ServoProperty.ACCEL;
            
            return getParent().isPropertyVar(prop);
        }
        else {
            return servoData.isPropertyVar(prop);
        }
    }

    /**
     * Reads the own store only, with DECEL redirected while tracking, through
     * isPropertyVarNoAccDec.
     */
    public synchronized boolean isPropertyVarRaw(ServoProperty prop) {
        if (prop == ServoProperty.DECEL && getDecelTracksAccel())
            prop = ServoProperty.ACCEL;
        
        return servoData.isPropertyVarNoAccDec(prop);
    }
    
    /**
     * Setting a value detaches this setting from the parent even when the stored value is
     * unchanged; either step marks the part dirty only on a real change.
     */
    public synchronized void setAbsiEnabled(boolean enabled) {
        if (servoData.isAbsiEnabled() != enabled) {
            servoData.setAbsiEnabled(enabled);
            makeDirty();
        }
        
        setInheritsAbsiEnabled(false);
    }
    
    /**
     * Same pattern as setAbsiEnabled: store the value, then stop inheriting the tracking flag.
     */
    public synchronized void setDecelTracksAccel(boolean decTracksAcc) {
        if (servoData.getDecelTracksAccel() != decTracksAcc) {
            servoData.setDecelTracksAccel(decTracksAcc);
            makeDirty();
        }
        
        setInheritsDecelTracksAccel(false);
    }
    
    /**
     * Like the other inheritance setters, this one marks the part dirty on a change.
     */
    public synchronized void setInheritsAbsiEnabled(boolean inherit) {
        if (ihAbsiEnabled != inherit) {
            ihAbsiEnabled = inherit;
            makeDirty();
        }
    }
    
    public synchronized void setInheritsDecelTracksAccel(boolean inherit) {
        if (ihDecelTracksAccel != inherit) {
            ihDecelTracksAccel = inherit;
            makeDirty();
        }
    }
    
    /**
     * Writes the slot of the property as given; unlike inheritsProperty, it does not redirect
     * DECEL to ACCEL.
     */
    public synchronized void setInheritsProperty(ServoProperty prop, boolean inherit) {
        if (ihProperties[prop.getIndex()] != inherit) {
            ihProperties[prop.getIndex()] = inherit;
            makeDirty();
        }
    }

    /**
     * When the pod enforces uniqueness, renaming fails if another servo holds the name; keeping
     * its own name passes because the servo found is this one.
     */
    public synchronized void setName(String newName) throws ConfigException {
        CfgPod pod = getPod();

        if (pod != null && pod.isUniquenessEnforced()) {
            CfgServo dup = pod.getServo(newName);

            if (dup != null && dup != this)
                throw new ConfigException("Duplicate Servo name: " + newName);
        }
        
        super.setName(newName);
    }
    
    /**
     * The field changes before the old parent's removeChild and the new parent's addChild; passing
     * the current parent does nothing, and null detaches.
     */
    public synchronized void setParent(CfgAbstractServo newParent) {
        CfgAbstractServo oldParent = parent;
        
        if (oldParent != newParent) {
            parent = newParent;
            
            if (oldParent != null)
                oldParent.removeChild(this);
            
            if (newParent != null)
                newParent.addChild(this);
            
            makeDirty();
        }
    }
    
    /**
     * Changes the own type and clears the inherit flag, as setPropertyValue does for values.
     */
    public synchronized void setPropertyType(ServoProperty prop, boolean var) {
        if (servoData.isPropertyVar(prop) != var) {
            servoData.setPropertyType(prop, var);
            makeDirty();
        }
        
        setInheritsProperty(prop, false);
    }
    
    public synchronized void setPropertyValue(ServoProperty prop, int value) {
        if (servoData.getPropertyValue(prop) != value) {
            servoData.setPropertyValue(prop, value);
            makeDirty();
        }
        
        setInheritsProperty(prop, false);
    }
    
    /**
     * P0POS must lie in 800..5400, and the other positions are offsets from it whose sum with
     * p0pos must stay in that same band. With p0pos 3000, MINPOS, MAXPOS and INITPOS must lie in
     * -2200..2400.
     */
    protected void validateConfig(String servoType) throws ConfigException {
        //
        // Validate port index:
        //
        
        validatePort(servoType);

        //
        // Validate logical properties:
        //
        int p0pos = getPropertyValue(ServoProperty.P0POS);

        validateProperty(ServoProperty.P0POS, 800, 5400);
        validateProperty(ServoProperty.MINPOS, 800 - p0pos, 5400 - p0pos);
        validateProperty(ServoProperty.MAXPOS, 800 - p0pos, 5400 - p0pos);
        validateProperty(ServoProperty.INITPOS, 800 - p0pos, 5400 - p0pos);
    }
    
    /**
     * Checks only constant properties, using the effective (possibly inherited) value; variable
     * ones pass. The bounds are inclusive.
     */
    protected void validateProperty(ServoProperty prop, int min, int max) throws ConfigException {
        if (isPropertyConst(prop)) {
            int value = getPropertyValue(prop);
            if ((value < min) || (value > max)) {
                StringBuffer sb = new StringBuffer();
                sb.append("Servo property out of range.");
                sb.append(" Property: ").append(prop.getName());
                sb.append(" Value: ").append(value);
                sb.append(" Min: ").append(min);
                sb.append(" Max: ").append(max);

                throw new ConfigException(sb.toString());
            }
        }
    }
}
