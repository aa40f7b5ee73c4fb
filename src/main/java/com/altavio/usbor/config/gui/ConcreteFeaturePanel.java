package com.altavio.usbor.config.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
* GUI for a feature switch that is either inherited or overridden,
* and enabled or disabled.  This is made up from two
* stacked FeaturePanel instances inside a titled border.
* <P>
* Call isOverrideSelected to determine whether the switch is
* inherited or overridden, and isFeatureEnabled to get its state.
* Any change is relayed as a "feature" property change.
*/

public class ConcreteFeaturePanel extends JPanel implements ActionListener {

	FeaturePanel inheritPanel = new FeaturePanel("inherit");
	FeaturePanel specifyPanel = new FeaturePanel("override");
	TitledBorder titledBorder = new TitledBorder(BorderFactory.createEtchedBorder());
	
	public ConcreteFeaturePanel(String featureName) {
		this();
		setFeatureName(featureName);
	}
	
	public ConcreteFeaturePanel() {
		try {
			jbInit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Old and new values are both null, so listeners must query the getters for the new state.
	 */
	public void actionPerformed(java.awt.event.ActionEvent e) {
		// Relay changes
		firePropertyChange("feature", null, null);
	}
	
	public String getFeatureName() {
		return titledBorder.getTitle();
	}
	
	private FeaturePanel getPanel(boolean inherited) {
		return inherited ? inheritPanel : specifyPanel;
	}
	
	/**
	 * The ButtonGroup makes inherit and override mutually exclusive, with inherit selected by
	 * default.
	 */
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
	
	/**
	 * Only the override panel's state buttons are hooked, since the inherit panel is read-only.
	 */
	private void initHooks() {
		inheritPanel.rbSelect.addActionListener(this);
		specifyPanel.rbSelect.addActionListener(this);
		specifyPanel.rbEnabled.addActionListener(this);
		specifyPanel.rbDisabled.addActionListener(this);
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
		
		// The glue takes all extra space, so the bordered box keeps its preferred size at the top.
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		gbc.weighty = 1;
		add(Box.createGlue(), gbc);
	}
	
	/**
	 * The flag picks which panel to read: true reads inherit, false reads override.
	 */
	public boolean isFeatureEnabled(boolean inherited) {
		return getPanel(inherited).isFeatureEnabled();
	}
	
	public boolean isInheritSelected() {
		return inheritPanel.isSelected();
	}
	
	public boolean isOverrideSelected() {
		return specifyPanel.isSelected();
	}
	
	private void jbInit() throws Exception {
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}
	
	public void setFeatureEnabled(boolean inherited, boolean enabled) {
		getPanel(inherited).setFeatureEnabled(enabled);
	}
	
	public void setFeatureName(String featureName) {
		titledBorder.setTitle(featureName);
	}
	
	/**
	 * Setting selection from code fires no ActionEvent, so no "feature" change is relayed. Passing
	 * false leaves a grouped button selected.
	 */
	public void setInheritSelected(boolean inherit) {
		inheritPanel.rbSelect.setSelected(inherit);
	}
	
	public void setOverrideSelected(boolean override) {
		specifyPanel.rbSelect.setSelected(override);
	}
	
}
