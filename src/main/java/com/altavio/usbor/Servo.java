/*
 * A board servo that adds configuration and RAM flag words and physical position limits to the
 * common part data. It writes these into a servo XML element and answers flag queries.
 * isPropertyVar tests a property's RAM bit and reads DECEL as ACCEL whenever decel tracks accel.
 */
package com.altavio.usbor;

import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

class Servo extends UsborPart
{
    final int configFlags;
    final int ramFlags; // Set flags = variable property
    final int physMin;
    final int physMax;

    Servo(int servoType, int servoId, int port, int configFlags, int ramFlags, int physMin, int physMax) {
        super(servoType, servoId, port);
        setName("Servo" + servoId);
        this.configFlags = configFlags;
        this.ramFlags = ramFlags;
        this.physMin = physMin;
        this.physMax = physMax;
    }

    void buildIdentityXml(XmlMsgBuilder xmlMsg)
    {
        xmlMsg.beginOpenElem(XmlLits.TAG_servo).attrInt(XmlLits.ATTR_id, id).endOpenElem();
        xmlMsg.elemInt(XmlLits.TAG_type, type);
        xmlMsg.elemInt(XmlLits.TAG_port, port);
        xmlMsg.elemInt(XmlLits.TAG_cfgFlags, configFlags);
        xmlMsg.elemInt(XmlLits.TAG_ramFlags, ramFlags);
        xmlMsg.elemInt(XmlLits.TAG_physMinpos, physMin);
        xmlMsg.elemInt(XmlLits.TAG_physMaxpos, physMax);
        xmlMsg.closeElem(XmlLits.TAG_servo);
    }

    /**
     * Any set bit above the low seven bits of configFlags counts as enabled.
     */
    boolean getAbsiEnabled() {return (configFlags & 0xffffff80) != 0;}
    /**
     * Bit 0x40 clear means decel follows accel.
     */
    boolean getDecelTracksAccel() {return (configFlags & 0x40) == 0;}
    boolean isPropertyVar(ServoProperty prop)
    {
        // E.g. DECEL with bit 0x40 of configFlags clear tests ACCEL's bit 0x20 instead of 0x40;
        // properties whose ramFlag is 0 always give false.
        if (prop == ServoProperty.DECEL && getDecelTracksAccel())
            prop = ServoProperty.ACCEL;
        return (ramFlags & prop.getRamFlag()) != 0;
    }
}
