/*
 * Titled panel that edits one ServoProperty through a VarConstPanel whose select button is hidden,
 * leaving the variable/constant choice and the constant value. A click on either radio button, or
 * a change to the constant field's "value" property, is re-fired as a "servoPropConfig" change
 * with null values. A parent must therefore read the state back with isVarSelected() and
 * getConstValue().
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.ServoProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ParentPropertyPanel extends JPanel
    implements ActionListener, PropertyChangeListener {
    /**
     * Set only by the ServoProperty constructor; the no-argument constructor leaves it null.
     */
    ServoProperty srvProp;
    TitledBorder titledBorder = 
	new TitledBorder(BorderFactory.createEtchedBorder());
 
    VarConstPanel varConstPanel = new VarConstPanel("");

    public ParentPropertyPanel(ServoProperty prop) {
	this();
	setProperty(prop);
    }
 
    public ParentPropertyPanel() {
	try { jbInit(); }
	catch(Exception ex) { ex.printStackTrace(); }
    }
 
    // public methods
    public void actionPerformed(ActionEvent e) {
	// Both values are null, so the event always fires whatever the current state.
	firePropertyChange("servoPropConfig", null, null);
    }
 
    public int getConstValue() {
	return varConstPanel.getConstValue();
    }
 
    public ServoProperty getProperty() { return srvProp; }

    private void initConfig() {
        varConstPanel.rbSelect.setVisible(false);
	setBorder(titledBorder);
    }

    private void initDefaults() {

    }

    //================================
    // VarConstPanel listeners:
    //================================
    private void initHooks() {
	varConstPanel.rbVar.addActionListener(this);
	varConstPanel.rbConst.addActionListener(this);
	// Listens only for the field's bound "value" property, not for document edits.
	varConstPanel.txtConst.addPropertyChangeListener("value", this);
    }
 
    private void initLayout() {
	add(varConstPanel);
    }

    public boolean isConstSelected() {
	return varConstPanel.isConstSelected();
    }
 
    public boolean isVarSelected() {
	return varConstPanel.isVarSelected();
    }

    private void jbInit() throws Exception {
	//----- Initialize:
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }
 
    public void propertyChange(PropertyChangeEvent e) {
	firePropertyChange("servoPropConfig", null, null);
    }

    public void setConstSelected(boolean selConst) {
	varConstPanel.setConstSelected(selConst);
    }

    public void setConstValue(int newValue) { 
	varConstPanel.setConstValue(newValue);
    }
 
    public void setEnabled(boolean enabled) {
	// Besides the panel flag, makes the embedded VarConstPanel editable or read-only;
	// ParentServoPanel uses this to lock the editors of system-defined servos.
	super.setEnabled(enabled);
	varConstPanel.setEditable(enabled);
    }
 
    private void setProperty(ServoProperty prop) {
	srvProp = prop;
	titledBorder.setTitle(prop.getName());
    }
 
    public void setVarSelected(boolean var) {
	varConstPanel.setVarSelected(var);
    }
}
