/*
 * Settings shared by concrete and parent servos, so CfgWriter's absi, servoProperty and
 * decelTracksAccel helpers accept either; getRamFlags gives the bitmask of variable properties,
 * next to RAM and ROM costs.
 */
package com.altavio.usbor.config;

import com.altavio.usbor.ServoProperty;

public interface CfgServoIF {
    public boolean getDecelTracksAccel();
    public String getName();
    public int getPropertyValue(ServoProperty prop);
    public int getRamCost();
    public byte getRamFlags();
    public int getRomCost();
    public boolean isAbsiEnabled();
    public boolean isPropertyConst(ServoProperty prop);
    public boolean isPropertyVar(ServoProperty prop);
    public void setAbsiEnabled(boolean enabled);
    public void setDecelTracksAccel(boolean decTracksAcc);
    public void setName(String name);
    public void setPropertyType(ServoProperty prop, boolean var);
    public void setPropertyValue(ServoProperty prop, int value);
}
