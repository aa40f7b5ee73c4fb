/*
 * A servo variant with a fixed ROM cost of 18. Its RAM cost counts only absi and the four position
 * properties, and it validates through the parent check with a "Jump Servo" label.
 */
package com.altavio.usbor.config;

import com.altavio.usbor.ServoProperty;

public class CfgJumpServo extends CfgServo {

    public CfgJumpServo(String entryName, int entryPort, CfgAbstractServo parent) {
        super(entryName, entryPort, parent);
    }
    
    public CfgJumpServo(String entryName, int entryPort) {
	super(entryName, entryPort);
    }

    public CfgJumpServo() {
    }
    
    /**
     * Starts at 10 and adds 2 for each of absi, MINPOS, MAXPOS, INITPOS and P0POS that applies,
     * giving 10 to 20.
     */
    public synchronized int getRamCost() {
	int ret = 10;	// All const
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
	return ret;
    }
    
    public synchronized int getRomCost() {
	return 18;
    }
    
    public synchronized void validateConfig() throws ConfigException {
        super.validateConfig("Jump Servo");
    }

}
