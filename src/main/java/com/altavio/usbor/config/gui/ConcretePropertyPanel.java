package com.altavio.usbor.config.gui;

import com.altavio.usbor.ServoProperty;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
* GUI for a property value that is either inherited or overridden,
* and either variable or constant.  This is made up from two
* stacked VarConstPanel instances inside a titled border.
* <P>
* The title can be set from a ServoProperty or directly via setPropertyName.
* <P>
* To get what is currently displayed, call isConstSelected,
* isInheritSelected, isOverrideSelected, isVarSelected,
* getProperty and getConstValue.
* Any change is relayed as a "servoPropConfig" property change.
*/

public class ConcretePropertyPanel extends JPanel implements ActionListener, PropertyChangeListener {

	/**
	 * The inherit panel only displays values; only the override panel accepts edits.
	 */
	VarConstPanel inheritPanel = new VarConstPanel("inherit");
	VarConstPanel specifyPanel = new VarConstPanel("override");
	ServoProperty srvProp;
	TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder());
	
	public ConcretePropertyPanel(ServoProperty prop) {
		this();
		setProperty(prop);
	}
	
	/**
	 * With this constructor srvProp stays null, so getProperty returns null.
	 */
	public ConcretePropertyPanel(String title) {
		this();
		setPropertyName(title);
	}
	
	public ConcretePropertyPanel() {
		try {
			jbInit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Old and new values are both null; listeners must read the current state through the getters.
	 */
	public void actionPerformed(java.awt.event.ActionEvent e) {
		// Relay changes
		firePropertyChange("servoPropConfig", null, null);
	}
	
	/**
	 * The flag picks which panel to read: true for inherit, false for override.
	 */
	public int getConstValue(boolean inherited) {
		return getPanel(inherited).getConstValue();
	}
	
	private VarConstPanel getPanel(boolean inherited) {
		return inherited ? inheritPanel : specifyPanel;
	}
	
	public ServoProperty getProperty() {
		return srvProp;
	}
	
	public String getPropertyName() {
		return titledBorder.getTitle();
	}
	
	private void initConfig() {
		// Default states
		inheritPanel.rbSelect.setSelected(true);
		specifyPanel.rbSelect.setSelected(false);
		
		// Radio buttons
		ButtonGroup grp = new ButtonGroup();
		grp.add(inheritPanel.rbSelect);
		grp.add(specifyPanel.rbSelect);
		
		// Inherit panel is read-only
		inheritPanel.setEditable(false);
	}
	
	private void initDefaults() {
	}
	
	private void initHooks() {
		inheritPanel.rbSelect.addActionListener(this);
		specifyPanel.rbSelect.addActionListener(this);
		specifyPanel.rbVar.addActionListener(this);
		specifyPanel.rbConst.addActionListener(this);
		// Typed constant values are relayed too, not just radio button clicks.
		specifyPanel.txtConst.addPropertyChangeListener("value", this);
	}
	
	private void initLayout() {
		Box box = Box.createVerticalBox();
		box.add(inheritPanel);
		box.add(specifyPanel);
		box.setBorder(titledBorder);
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 0;
		gbc.gridy = GridBagConstraints.RELATIVE;
		add(box, gbc);
	}
	
	public boolean isConstSelected(boolean inherited) {
		return getPanel(inherited).isConstSelected();
	}
	
	public boolean isInheritSelected() {
		return inheritPanel.isSelected();
	}
	
	public boolean isOverrideSelected() {
		return specifyPanel.isSelected();
	}
	
	public boolean isVarSelected(boolean inherited) {
		return getPanel(inherited).isVarSelected();
	}
	
	private void jbInit() throws Exception {
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}
	
	public void propertyChange(PropertyChangeEvent e) {
		// Relay value changes from the constant text field
		firePropertyChange("servoPropConfig", null, null);
	}
	
	public void setConstSelected(boolean inherited, boolean selConst) {
		getPanel(inherited).setConstSelected(selConst);
	}
	
	public void setConstValue(boolean inherited, int newValue) {
		getPanel(inherited).setConstValue(newValue);
	}
	
	/**
	 * Sets whether the servo property panel is accepting input or not.
	 * Both selection radio buttons follow the enabled state; the
	 * "override" panel is made editable only when enabled and selected.
	 *
	 * @param enabled true to enable editing
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Enable or disable both selection radio buttons
		inheritPanel.rbSelect.setEnabled(enabled);
		specifyPanel.rbSelect.setEnabled(enabled);
		
		// See if we should keep the override panel editable
		if (enabled) {
			if (specifyPanel.isSelected())
				specifyPanel.setEditable(true);
		}
		else
			specifyPanel.setEditable(false);
	}
	
	public void setInheritSelected(boolean inherit) {
		inheritPanel.rbSelect.setSelected(inherit);
	}
	
	/**
	 * Selection set from code fires no ActionEvent, so no "servoPropConfig" change is relayed. A
	 * grouped button is not deselected by passing false.
	 */
	public void setOverrideSelected(boolean override) {
		specifyPanel.rbSelect.setSelected(override);
	}
	
	/**
	 * prop must not be null, because its name is read at once for the title.
	 */
	private void setProperty(ServoProperty prop) {
		srvProp = prop;
		setPropertyName(prop.getName());
	}
	
	public void setPropertyName(String title) {
		titledBorder.setTitle(title);
	}
	
	public void setVarSelected(boolean inherited, boolean var) {
		getPanel(inherited).setVarSelected(var);
	}
	
}
