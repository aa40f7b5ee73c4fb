/*
 * Servo detail panel for a CfgVtServo. It supplies its own part type label and a typed getter over
 * ConcreteServoPanel's servo, and runs its own init steps after the superclass constructor.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgVtServo;

/**
 * ConcreteServoPanel for a VT servo.
 *
 */
public class VtServoPanel extends ConcreteServoPanel {

    public VtServoPanel() {
        super();
        try {
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // override to be specific
    protected String getPartTypeDescription() {
        return "Velocity Trapezoid (VT) Servo";
    }

    public CfgVtServo getVtServo() {
        // The cast assumes the panel was given a CfgVtServo; any other servo type throws
        // ClassCastException here.
        return (CfgVtServo)super.getServo();
    }

    private void initConfig() {

    }

    private void initDefaults() {

    }

    private void initHooks() {

    }

    private void initLayout() {

    }

    private void jbInit() throws Exception {
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }

}
