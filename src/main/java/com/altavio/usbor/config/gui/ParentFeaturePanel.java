/*
 * Titled, bordered wrapper around a FeaturePanel that shows only the FeaturePanel's enabled and
 * disabled radio buttons. A click on either button becomes a "feature" property change on this
 * panel, which a parent panel listens for. The border title doubles as the feature name.
 */
package com.altavio.usbor.config.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ParentFeaturePanel extends JPanel implements ActionListener {
    FeaturePanel featurePanel = new FeaturePanel();

    //border & title
    TitledBorder titledBorder =
	new TitledBorder(BorderFactory.createEtchedBorder());

    public ParentFeaturePanel(String featureName)
    {
	this();
	setFeatureName(featureName);
    }

    public ParentFeaturePanel()
    {
	try { jbInit(); }
	catch(Exception ex) { ex.printStackTrace(); }
    }

    // public methods
    public void actionPerformed(ActionEvent e)
    {
	// Old and new values are both null, so the event always fires, and listeners must read
	// isFeatureEnabled() to get the state.
	firePropertyChange("feature", null, null);
    }

    public String getFeatureName()
    {
	return titledBorder.getTitle();
    }

    private void initConfig()
    {
	featurePanel.rbSelect.setVisible(false);
	setBorder(titledBorder);
    }

    private void initDefaults()
    {

    }

    //====================
    // Feature listeners:
    //====================
    private void initHooks()
    {
	featurePanel.rbEnabled.addActionListener(this);
	featurePanel.rbDisabled.addActionListener(this);
    }

    private void initLayout()
    {
	add(featurePanel);
    }

    public boolean isFeatureEnabled()
    {
	return featurePanel.isFeatureEnabled();
    }

    private void jbInit() throws Exception
    {
	//----- Initialize:
	initConfig();
	initLayout();
	initHooks();
	initDefaults();
    }

    public void setEnabled(boolean enabled)
    {
	// Toggles only the two radio buttons; the panel's own enabled flag is not changed here.
	featurePanel.rbEnabled.setEnabled(enabled);
	featurePanel.rbDisabled.setEnabled(enabled);
    }

    public void setFeatureEnabled(boolean enabled)
    {
	featurePanel.setFeatureEnabled(enabled);
    }

    public void setFeatureName(String featureName)
    {
	titledBorder.setTitle(featureName);
    }
}
