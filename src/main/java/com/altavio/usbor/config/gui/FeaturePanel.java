/*
 * Lays out a select button beside an enabled/disabled radio pair and greys out the pair whenever
 * the select button is cleared. The pair shares a ButtonGroup, so only one of the two is chosen,
 * while the select button toggles on its own. setEditable overrides this: it sets the pair's
 * enabled state directly, and while editing is off, toggling the select button no longer changes
 * it.
 */
package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.UiUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/** A little container for a radio button and a couple of addends to be enabled
  * only when the button is set.
  */

public class FeaturePanel extends JPanel implements ItemListener {
    JRadioButton rbSelect = new JRadioButton();
    JRadioButton rbEnabled = new JRadioButton();
    JRadioButton rbDisabled = new JRadioButton();
    private boolean userEditable = true;


    /**
     * The given text replaces the default "Select" label set during setup.
     */
    public FeaturePanel(String enableText) {
        this();
        rbSelect.setText(enableText);
    }


    /**
     * Setup exceptions are printed, not rethrown.
     */
    public FeaturePanel() {
        try {
            jbInit();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }


    private void initConfig() {
        rbSelect.setText("Select");
        rbEnabled.setText("enabled");
        rbDisabled.setText("disabled");
        ButtonGroup grp = new ButtonGroup();
        grp.add(rbEnabled);
        grp.add(rbDisabled);
    }


    /**
     * Runs after initHooks, so selecting rbSelect here fires itemStateChanged and enables the pair
     * through the normal path.
     */
    private void initDefaults() {
        rbSelect.setSelected(true);
        rbEnabled.setSelected(true);
        rbDisabled.setSelected(false);
    }


    private void initHooks() {
        rbSelect.addItemListener(this);
    }


    /**
     * Single row: the select button takes all extra width, and the two bordered boxes fill their
     * cells horizontally.
     */
    private void initLayout() {
        Box boxEn = Box.createHorizontalBox();
        boxEn.add(rbEnabled);
        Box boxDis = Box.createHorizontalBox();
        boxDis.add(rbDisabled);
        Border bdr = UiUtils.createThinBevelBorder();
        boxEn.setBorder(bdr);
        boxDis.setBorder(bdr);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridy = 0;
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.weightx = 1;
        add(rbSelect, gbc);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(boxEn, gbc);
        add(boxDis, gbc);
    }


    public boolean isEditable() {
        return userEditable;
    }

    public boolean isFeatureEnabled() {
        return rbEnabled.isSelected();
    }


    public boolean isSelected() {
        return rbSelect.isSelected();
    }


    /**
     * Only rbSelect events matter. While not editable, toggling it leaves the pair's enabled state
     * alone.
     */
    public void itemStateChanged(ItemEvent e) {
        Object src = e.getSource();
        if (src == rbSelect) {
            if (!userEditable)
                return;
            boolean enabled = rbSelect.isSelected();
            rbEnabled.setEnabled(enabled);
            rbDisabled.setEnabled(enabled);
        }
    }


    private void jbInit() throws Exception {
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }


    public void setEditable(boolean editable) {
        userEditable = editable;
        rbEnabled.setEnabled(editable);
        rbDisabled.setEnabled(editable);
    }


    /**
     * Sets both buttons explicitly; the check skips the calls when the state already matches.
     */
    public void setFeatureEnabled(boolean enabled) {
        if (isFeatureEnabled() != enabled) {
            rbEnabled.setSelected(enabled);
            rbDisabled.setSelected(!enabled);
        }
    }

}
