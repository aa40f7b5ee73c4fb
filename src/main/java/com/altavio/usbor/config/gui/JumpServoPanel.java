package com.altavio.usbor.config.gui;

import com.altavio.usbor.ServoProperty;
import com.altavio.usbor.config.CfgJumpServo;

/**
 * A GUI component which displays the attributes of Jump Servos,
 * and allows those attributes to be edited.
 */
public class JumpServoPanel extends ConcreteServoPanel {

    //==============
    // Constructor:
    //==============

    public JumpServoPanel() {
	// Exceptions from jbInit are printed and swallowed, so the panel still gets built even if its
	// setup is incomplete.
	try { jbInit(); }
	catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Throws ClassCastException if getServo() holds anything other than a CfgJumpServo.
     */
    public CfgJumpServo getJumpServo() { return (CfgJumpServo)getServo(); }

    //===================================
    // Methods overriding methods 
    // of class ConcreteServoPanel:
    //===================================

    protected String getPartTypeDescription() { return "Jump Servo"; }

    //===================================
    // Init methods called from jbInit():
    //===================================

    private void initConfig() {
    }

    private void initDefaults() {
    }

    private void initHooks() {
    }

    /**
     * Runs after the ConcreteServoPanel constructor, so propPanels and accDecPanel are as that
     * constructor left them.
     */
    private void initLayout()
    {
	/*
	 * Hide the property panels that don't apply to jump servos:
	 */
	for(int ii=0;ii < propPanels.length; ii++)
	    if(propPanels[ii].getProperty() == ServoProperty.MAXSPD ||
		propPanels[ii].getProperty() == ServoProperty.ACCEL ||
		propPanels[ii].getProperty() == ServoProperty.DECEL)
		propPanels[ii].setVisible(false);

	// accDecPanel is hidden along with the MAXSPD, ACCEL and DECEL panels.
	accDecPanel.setVisible(false);
    }

    //===================
    // jbInit:
    //===================

    private void jbInit() throws Exception
    {
	//----- Initialize:


	initConfig();
	initLayout();
	initHooks();
	initDefaults();
    }
}
