/*
 * A concrete CfgServo, written by CfgWriter as a vtServo element. Its RAM cost grows with each
 * enabled or variable setting, and its validation adds motion ranges to the position checks in
 * CfgServo.
 */
package com.altavio.usbor.config;

import com.altavio.usbor.ServoProperty;

public class CfgVtServo extends CfgServo {
    public CfgVtServo(String name, int port, CfgAbstractServo parent) {
        super(name, port, parent);
    }

    public CfgVtServo(String name, int port) {
        super(name, port);
    }

    public CfgVtServo() {
        super();
    }

    /**
     * Base 38, plus 2 for absi and for each variable property, plus 4 when decel has its own
     * setting; variable DECEL counts only then. For example, absi on, MINPOS and MAXPOS variable,
     * not tracking and DECEL fixed give 38+2+2+2+4 = 48.
     */
    public synchronized int getRamCost() {
        int cost = 38;
        
        if (isAbsiEnabled())
            cost += 2;
        
        if (isPropertyVar(ServoProperty.MINPOS))
            cost += 2;
        
        if (isPropertyVar(ServoProperty.MAXPOS))
            cost += 2;
        
        if (isPropertyVar(ServoProperty.INITPOS))
            cost += 2;
        
        if (isPropertyVar(ServoProperty.P0POS))
            cost += 2;
        
        if (isPropertyVar(ServoProperty.MAXSPD))
            cost += 2;
        
        if (isPropertyVar(ServoProperty.ACCEL))
            cost += 2;
        
        if (isPropertyVar(ServoProperty.DECEL) && !getDecelTracksAccel())
            cost += 2;
        
        if (!getDecelTracksAccel())
            cost += 4;
        
        return cost;
    }
    
    public synchronized int getRomCost() {
        return 26;
    }

    /**
     * Constant speed, accel and decel must lie in 1..10000 inclusive; the port and positions are
     * checked first by CfgServo.
     */
    public synchronized void validateConfig() throws ConfigException {
        super.validateConfig("VT Servo");
        
        //
        // Validate servo properties:
        //
        
        validateProperty(ServoProperty.MAXSPD, 1, 10000);
        validateProperty(ServoProperty.ACCEL, 1, 10000);
        validateProperty(ServoProperty.DECEL, 1, 10000);
    }
}
