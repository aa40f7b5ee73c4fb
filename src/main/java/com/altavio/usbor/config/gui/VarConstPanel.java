/*
 * Panel with an independent enable toggle plus a mutually exclusive Var/Const choice, where Const
 * carries an integer field. The panel listens to its own widgets. Turning the toggle on or off
 * enables or disables the Var/Const controls, and any new value in the field switches the choice
 * to Const. userEditable gates the toggle behaviour, and setEditable turns the choice controls on
 * or off directly.
 */
package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.UiUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/**
 * Panel for choosing between a variable and a constant value,
 * with an enable selector.
 */

public class VarConstPanel extends JPanel
        implements ItemListener, PropertyChangeListener {

    /**
     * Whether the user may change the selection.
     */
    private boolean userEditable;

    JRadioButton rbConst = new JRadioButton();
    /**
     * Not added to the button group, so it toggles independently of Var and Const.
     */
    JRadioButton rbSelect = new JRadioButton();
    JRadioButton rbVar = new JRadioButton();

    JFormattedTextField txtConst;

    public VarConstPanel(String enableTxt) {
        this();
        rbSelect.setText(enableTxt);
    }

    public VarConstPanel() {
        super();
        this.userEditable = true;
        try {
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

     public int getConstValue() {
        // The cast goes through Number because the integer format may return a Long after user
        // edits, rather than the Integer set in code.
        return ((Number)(txtConst.getValue())).intValue();
    }

    private void initConfig() {
        rbSelect.setText("Enable");
        rbVar.setText("Var");
        rbConst.setText("Const");
        NumberFormat f = NumberFormat.getIntegerInstance();
        // Without grouping, 1000 shows and parses as "1000" rather than "1,000".
        f.setGroupingUsed(false); // groupings useless here
        txtConst = new JFormattedTextField(f);
        txtConst.setColumns(4);
        txtConst.setHorizontalAlignment(JFormattedTextField.TRAILING);
        // Only Var and Const are grouped, so at most one of them is selected at a time.
        ButtonGroup grp = new ButtonGroup();
        grp.add(rbVar);
        grp.add(rbConst);
    }

    private void initDefaults() {
        rbSelect.setSelected(true);
        rbVar.setSelected(false);
        rbConst.setSelected(true);
        txtConst.setValue(new Integer(0));
    }

    private void initHooks() {
        rbSelect.addItemListener(this);
        rbConst.addItemListener(this);
        txtConst.addPropertyChangeListener("value",this);
    }

    private void initLayout() {
        Box boxVar = Box.createHorizontalBox();
        boxVar.add(rbVar);

        Box boxConst = Box.createHorizontalBox();
        boxConst.add(rbConst);
        boxConst.add(txtConst);

        Box boxVarConst = Box.createHorizontalBox();
        boxVarConst.add(boxVar);
        boxVarConst.add(boxConst);

        // beveled border
        Border bdr = UiUtils.createThinBevelBorder();
        boxVar.setBorder(bdr);
        boxConst.setBorder(bdr);
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridy = 0;
        // RELATIVE places each added component in the next column of row 0, with the toggle first.
        gbc.gridx = GridBagConstraints.RELATIVE;
        // select
        gbc.weightx = 1.0;
        // The toggle's cell takes all extra width, and the Var/Const box gets none.
        add(rbSelect,gbc);
        // var/const
        gbc.weightx = 0.0;
        add(boxVarConst,gbc);
        this.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
    }

    public boolean isConstSelected() {
        return rbConst.isSelected();
    }

    public boolean isEditable() {
        return userEditable;
    }

    public boolean isSelected() {
        return rbSelect.isSelected();
    }

    public boolean isVarSelected() {
        return rbVar.isSelected();
    }

    /*
     * ItemListener implementation
     */
    public void itemStateChanged(ItemEvent e) {
        Object src = e.getSource();
        if (src == rbSelect) {
            // When the panel is not editable, toggling the enable button no longer changes whether
            // the Var/Const controls are enabled.
            if (!userEditable) return;
            boolean b = rbSelect.isSelected();
            rbVar.setEnabled(b);
            rbConst.setEnabled(b);
            txtConst.setEnabled(b);
        } else if (src == rbConst) {
            if (!userEditable) return;
            // selecting const does not imply enable
        }
    }

    private void jbInit() throws Exception {
        // initConfig must run first because it creates txtConst, which layout, hooks and defaults
        // all use. Defaults run after hooks, so setting them already passes through
        // itemStateChanged and propertyChange.
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }

    /*
     * PropertyChangeListener implementation
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Triggered only by the "value" property. A new value, whether typed or set through
        // setConstValue, selects Const, and the button group then deselects Var.
        if (!rbConst.isSelected())
            rbConst.setSelected(true);
    }

    public void setConstSelected(boolean b) {
        
        rbConst.setSelected(b);
    }

    public void setConstValue(int i) {
        // Writes only when the number differs from the current value.
        if (getConstValue() != i)
            txtConst.setValue(new Integer(i));
    }

    public void setEditable(boolean b) {
        // Unlike the toggle handler, this enables the controls even when the enable toggle is off,
        // and it leaves the toggle itself enabled.
        userEditable = b;
        rbVar.setEnabled(b);
        rbConst.setEnabled(b);
        txtConst.setEnabled(b);
    }

    public void setVarSelected(boolean b) {
        rbVar.setSelected(b);
    }

}
