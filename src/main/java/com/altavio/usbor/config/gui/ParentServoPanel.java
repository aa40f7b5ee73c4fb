/*
 * Edits one CfgAbstractServo through a name field, seven property panels from INITPOS through
 * DECEL, and feature panels for decel tracking and absi, with ROM and RAM costs shown below. UI
 * edits go through handleNameChanged() and propertyChange(), which write to the servo and then
 * call refresh(). Servo notifications arrive at dataChanged(), which also calls refresh(). Two
 * flags break the loop: ignoreConfigEvents is raised while this panel writes to the servo, and
 * ignoreUiEvents while refresh() writes to the widgets.
 */
package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.ServoProperty;
import com.altavio.usbor.config.CfgAbstractServo;
import com.altavio.usbor.config.CfgChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A GUI component which displays a bunch of checkboxes & text fields
 * for editing the attributes of an abstract servo.
 */
public class ParentServoPanel extends JPanel implements
    RbxDetailPanel, CfgChangeListener, PropertyChangeListener,
    DocumentListener 
{
    /**
     * Null until setConfigObject() succeeds; every handler returns early while it is null.
     */
    CfgAbstractServo servo = null;
    // generic
    JTextField txtName = new JTextField();
    // property panels for pos or spd parameter
    ParentPropertyPanel propPanels[] = new ParentPropertyPanel[7];
    // decel panel
    ParentPropertyPanel decelPanel;
    // decel tracks accel Panel
    ParentFeaturePanel accDecPanel = new ParentFeaturePanel("decel tracks accel");
    // absi Panel
    ParentFeaturePanel absiPanel = new ParentFeaturePanel("absi");
    IdAndCostPanel pnlIdAndCost = new IdAndCostPanel();
    JScrollPane scrollPane = null;
    JPanel pnlProps = new JPanel();

    // This flag gets set when this object sends out a Config
    // Objects event.  If it is set, the dataChanged( ) callback
    // routine will ignore events.
    private boolean ignoreConfigEvents = true;

    // This flag gets set while the UI is refreshed from the
    // config object.  If it is set, this object will
    // ignore events from the UI.
    private boolean ignoreUiEvents = true;

    /** Default foreground color, used when there is no name conflict. */
    private Color labelFgDefault;

    //==============
    // Constructor:
    //==============

    public ParentServoPanel() {
	try { jbInit(); }
	catch(Exception ex) { ex.printStackTrace(); }
	// Both flags start true, so any listener traffic during jbInit() is ignored; they are cleared
	// only after construction finishes.
	ignoreConfigEvents = false;
	ignoreUiEvents = false;
    }

    //===========================================================
    // Implementation of abstract methods from DocumentListener:
    //===========================================================

    public void changedUpdate(DocumentEvent e) 
    {
    }

    //============================================================
    // Implementation of abstract methods from CfgChangeListener:
    //============================================================

    public void dataChanged(Object source) {
	// Skipped while this panel is itself writing to the servo, so the echo of its own change does
	// not refresh the widgets mid-handler.
	if(!ignoreConfigEvents) refresh();
    }

    public CfgAbstractServo getAbstractServo() { return servo; }
 
    public Object getConfigObject() { return servo; }
 
    public String getName() { return txtName.getText(); }
 
    private ParentPropertyPanel getPropertyPanel(ServoProperty prop) {
	// Slots are counted from MINPOS, so MINPOS maps to 0; offsets below 0 or above 7 are rejected
	// with a RuntimeException.
	int index = prop.getIndex() - ServoProperty.MINPOS.getIndex();

	if ((index < 0) || (index > 7)) {
	    throw new RuntimeException("Invalid servo property: " + prop.getName());
	}

	return propPanels[index];
    }
 
    private void handleNameChanged() {
	// Called from insertUpdate() and removeUpdate(). When refresh() replaces the text, both events
	// fire, and ignoreUiEvents suppresses them so the servo is not rewritten with its own name.
	if(!ignoreUiEvents && servo != null) {
	    // Raised around setName() so that a resulting servo notification does not call refresh(),
	    // which would set txtName's text from inside its own document event.
	    ignoreConfigEvents = true;
	    servo.setName(getName());
	    ignoreConfigEvents = false;
	}
    }
 
    private void initConfig() {
	//----- scrollPane:
	scrollPane = new JScrollPane(pnlProps);
	scrollPane.getVerticalScrollBar().setUnitIncrement(10);
	scrollPane.setBorder(BorderFactory.createEtchedBorder());  

	//----- name text field:
	txtName.setHorizontalAlignment(JTextField.TRAILING);

	//----- ParentPropertyPanels:
	propPanels[0] = new ParentPropertyPanel(ServoProperty.INITPOS);
	propPanels[1] = new ParentPropertyPanel(ServoProperty.MINPOS);
	propPanels[2] = new ParentPropertyPanel(ServoProperty.MAXPOS);
	propPanels[3] = new ParentPropertyPanel(ServoProperty.P0POS);
	propPanels[4] = new ParentPropertyPanel(ServoProperty.MAXSPD);
	propPanels[5] = new ParentPropertyPanel(ServoProperty.ACCEL);
	propPanels[6] = new ParentPropertyPanel(ServoProperty.DECEL);
	// decelPanel aliases the DECEL slot so refresh() can lock it while decel tracks accel.
	decelPanel = propPanels[6];

	//----- id and cost panel
	pnlIdAndCost.boxId.setVisible(false);
	pnlIdAndCost.lblRomCost.setText(" Est. ROM Cost: ");
	pnlIdAndCost.lblRamCost.setText(" Est. RAM Cost: ");

	//----- label foreground color:
	labelFgDefault = UIManager.getColor("Label.foreground");
	// Falls back to black when the look and feel defines no Label.foreground, so setNameConflict()
	// always has a non-null default color.
	if(labelFgDefault == null) labelFgDefault = Color.black;
    }

    private void initDefaults() {
    }

    //====================
    // Generic listeners:
    //====================

    private void initHooks() {
	txtName.getDocument().addDocumentListener(this);

	//----- ParentPropertyPanels:
	for(int ii=0;ii < propPanels.length; ii++) {
	    // Property and feature panels report edits as bound-property events named
	    // "servoPropConfig" and "feature"; both routes land in propertyChange(), which dispatches
	    // on the name.
	    propPanels[ii].addPropertyChangeListener("servoPropConfig", this);
	}

	//----- Feature panels:
	absiPanel.addPropertyChangeListener("feature", this);
	accDecPanel.addPropertyChangeListener("feature", this);
    }

    private void initLayout() {
	//----- Create title label:
	JLabel lblPartType = new JLabel("Parent Servo");
	lblPartType.setFont(lblPartType.getFont().deriveFont(Font.BOLD));

	//----- Header panel:
	JPanel pnlHeader = new JPanel();
	pnlHeader.setLayout(new GridBagLayout());
	pnlHeader.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.gridwidth = 2;
	gbc.gridx = 0;
	gbc.gridy = 0;
	pnlHeader.add(lblPartType, gbc);
	gbc.fill = GridBagConstraints.NONE;
	gbc.anchor = GridBagConstraints.LINE_START;
	gbc.gridwidth = 1;
	gbc.gridx = 0;
	gbc.gridy = 1;
	pnlHeader.add(new JLabel(" Name: "), gbc);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1;
	gbc.gridx = 1;
	gbc.gridy = 1;
	pnlHeader.add(txtName, gbc);

	//----- The contents of scrollPane:
	pnlProps.setLayout(new GridBagLayout());
	gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.LINE_START;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridx = 0;
	// A relative gridy with a fixed gridx stacks the seven property panels, then the two feature
	// panels, in one column.
	gbc.gridy = GridBagConstraints.RELATIVE;
	for(int ii=0;ii < propPanels.length; ii++) 
	    pnlProps.add(propPanels[ii], gbc);
	pnlProps.add(accDecPanel, gbc);
	pnlProps.add(absiPanel, gbc);

	//----- Compute scrollPane's preferred size:
	int sbW = scrollPane.getVerticalScrollBar().getMinimumSize().width;
	int sbH = scrollPane.getHorizontalScrollBar().getMinimumSize().height;
	int propW = pnlProps.getPreferredSize().width;
	// Sizes the viewport to the full width of the props panel and three and a half property rows,
	// plus a scroll bar and 10 pixels of margin; for example, 40-pixel rows and a 15-pixel bar
	// give a height of 140 + 15 + 10 = 165.
	int propH = propPanels[0].getPreferredSize().height;
	scrollPane.setPreferredSize(
	    new Dimension(propW + sbW + 10, (int)(propH * 3.5) + sbH + 10));

	//----- Top-level layout:
	setLayout(new BorderLayout());
	add(pnlHeader, BorderLayout.NORTH);
	add(scrollPane, BorderLayout.CENTER);
	add(pnlIdAndCost, BorderLayout.SOUTH);
    }
 
    // generic document listener
    public void insertUpdate(DocumentEvent e) {
	handleNameChanged( );
    }

    private void jbInit() throws Exception
    {
	//----- Initialize:
	initConfig();
	initLayout();
	initHooks();
	initDefaults();
    }

    //=================================================================
    // Implementation of abstract methods from PropertyChangeListener:
    //=================================================================

    public void propertyChange(PropertyChangeEvent e) {
	// Ignored during refresh() and when there is no servo. ignoreConfigEvents is held while
	// writing so dataChanged() does not refresh mid-handler; refresh() then runs once at the end
	// to resync every widget.
	if(!ignoreUiEvents && servo != null) {
	    ignoreConfigEvents = true;
	    String beanPropName = e.getPropertyName();

	    if ("servoPropConfig".equals(beanPropName)) {
		ParentPropertyPanel propPanel = (ParentPropertyPanel)e.getSource();
		ServoProperty servoProp = propPanel.getProperty();
		boolean isVar = propPanel.isVarSelected();
		// The var/const choice is stored first; a constant value is written only when the constant
		// option is chosen, so a variable property keeps its previously stored value.
		servo.setPropertyType(servoProp, isVar);
		    
		if(!isVar) {
		    int constValue = propPanel.getConstValue();
		    servo.setPropertyValue(servoProp, constValue);
		}
	    } else if ("feature".equals(beanPropName)) {
		ParentFeaturePanel featurePanel = (ParentFeaturePanel)e.getSource();
		    
		if (featurePanel == absiPanel) {
		    servo.setAbsiEnabled(featurePanel.isFeatureEnabled());
		} else if (featurePanel == accDecPanel) {
		    servo.setDecelTracksAccel(featurePanel.isFeatureEnabled());
		}
	    }
	    ignoreConfigEvents = false;
	    // Resyncs derived state. For example, enabling decel tracks accel sets the flag, and
	    // refresh() then disables decelPanel for a user-defined servo and updates the cost labels.
	    refresh( );
	}
    }

    public void refresh() {
	if(servo == null) return;
	// Held for the whole update, because setText() and the property panel setters fire document
	// and property events that would otherwise be written back into the servo.
	ignoreUiEvents = true;

	//----- Resource costs:
	pnlIdAndCost.setRomCost(servo.getRomCost());
	pnlIdAndCost.setRamCost(servo.getRamCost());
	
	//----- name field:
	txtName.setText(servo.getName());

	//----- property panels:
	for(int ii=0;ii < propPanels.length; ii++) {
	    ParentPropertyPanel propPanel = propPanels[ii];
	    ServoProperty prop = propPanel.getProperty();
	    propPanel.setConstValue(servo.getPropertyValue(prop));
	    propPanel.setVarSelected(servo.isPropertyVar(prop));
	    propPanel.setConstSelected(servo.isPropertyConst(prop));
	}

	// For a system-defined servo, every editor stays disabled from setConfigObject(), so
	// decelPanel is not re-enabled here.
	if (!servo.isSystemDefined()) {
	    decelPanel.setEnabled(!servo.getDecelTracksAccel());
	}

	//----- feature panels:
	absiPanel.setFeatureEnabled(servo.isAbsiEnabled());
	accDecPanel.setFeatureEnabled(servo.getDecelTracksAccel());

	ignoreUiEvents = false;
    }

    public void removeUpdate(DocumentEvent e) {
	handleNameChanged( );
    }

    public void setConfigObject(Object cfgObj) {
	// Anything other than a CfgAbstractServo, null included, is ignored and the current servo
	// stays in place.
	if(!(cfgObj instanceof CfgAbstractServo)) return;
	CfgAbstractServo newServo = (CfgAbstractServo)cfgObj;
	CfgAbstractServo oldServo = servo;
	servo = newServo;
	// User-defined servos are editable; system-defined ones get a read-only name and disabled
	// property and feature panels.
	boolean userParent = newServo == null ||
	    !newServo.isSystemDefined();
	txtName.setEditable(userParent);
	absiPanel.setEnabled(userParent);
	accDecPanel.setEnabled(userParent);

	for(int ii=0;ii < propPanels.length; ii++) {
	    propPanels[ii].setEnabled(userParent);
	}

	// reset change listeners
	if (oldServo != null) {
	    // The listener moves from the old servo to the new one, so only the displayed servo drives
	    // dataChanged(); selecting the same servo twice removes the listener and then adds it
	    // back.
	    oldServo.removeChangeListener(this);
	}

	if (newServo != null) {
	    newServo.addChangeListener(this);
	}

	refresh();
    }
 
    public void setNameConflict(boolean conflict) {
	Color color = conflict ? UiUtils.RED_ALERT : labelFgDefault;
	if(txtName.getForeground() != color)
	    txtName.setForeground(color);
    }

    public void setPortConflict(boolean conflict) {
    }

    public String toString() {
	return getName();
    }
}
