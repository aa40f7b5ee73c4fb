/*
 * Shows a part's ID and its ROM and RAM costs as three read-only number fields in one row, each in
 * a bevelled box with its label. Values go in through the setters and come out through the
 * getters, which read each field's stored value as a Number. initDefaults stores 0 in every field,
 * so the getters work from construction on.
 */
package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.UiUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/** A little container for the Id and Cost config attributes. */

public class IdAndCostPanel extends JPanel {
    JLabel lblId = new JLabel(" ID: ");
    JLabel lblRomCost = new JLabel(" ROM Cost: ");
    JLabel lblRamCost = new JLabel(" RAM Cost: ");
    Box boxId = Box.createHorizontalBox();
    /**
     * Created in initConfig with an integer formatter and null until then, which is why initConfig
     * runs before initLayout and the getters.
     */
    JFormattedTextField txtId;
    JFormattedTextField txtRomCost = new JFormattedTextField();
    JFormattedTextField txtRamCost = new JFormattedTextField();


    public IdAndCostPanel() {
        try {
            jbInit();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }


    /**
     * Reads the committed value, not the typed text, and requires that value to be a Number.
     */
    public int getId() {
        return ((Number)txtId.getValue()).intValue();
    }


    public int getRamCost() {
        return ((Number)txtRamCost.getValue()).intValue();
    }


    public int getRomCost() {
        return ((Number)txtRomCost.getValue()).intValue();
    }


    private void initConfig() {
        // Grouping is off, so an ID such as 1234 shows without a grouping separator.
        NumberFormat fmt = NumberFormat.getIntegerInstance();
        fmt.setGroupingUsed(false);
        txtId = new JFormattedTextField(fmt);
        txtId.setHorizontalAlignment(JFormattedTextField.LEADING);
        txtRomCost.setHorizontalAlignment(JFormattedTextField.LEADING);
        txtRamCost.setHorizontalAlignment(JFormattedTextField.LEADING);
        // Read-only, so values change only through the setters.
        txtId.setEditable(false);
        txtRomCost.setEditable(false);
        txtRamCost.setEditable(false);
        // The fields drop their own borders; the surrounding boxes carry the bevel border instead.
        Border bdr = BorderFactory.createEmptyBorder(0, 0, 0, 0);
        txtId.setBorder(bdr);
        txtRomCost.setBorder(bdr);
        txtRamCost.setBorder(bdr);
    }


    private void initDefaults() {
        txtId.setValue(new Integer(0));
        txtRomCost.setValue(new Integer(0));
        txtRamCost.setValue(new Integer(0));
    }


    private void initHooks() {
    }


    private void initLayout() {
        // Three columns set each field's preferred width.
        txtId.setColumns(3);
        txtRomCost.setColumns(3);
        txtRamCost.setColumns(3);
        Border bdr = UiUtils.createThinBevelBorder();
        boxId.add(lblId);
        boxId.add(txtId);
        boxId.setBorder(bdr);
        Box boxRom = Box.createHorizontalBox();
        boxRom.add(lblRomCost);
        boxRom.add(txtRomCost);
        boxRom.setBorder(bdr);
        Box boxRam = Box.createHorizontalBox();
        boxRam.add(lblRamCost);
        boxRam.add(txtRamCost);
        boxRam.setBorder(bdr);
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints gbc = new GridBagConstraints();
        // The ID box keeps its preferred size, centred in its cell. The ROM and RAM boxes fill
        // horizontally and split any extra width equally at weight 0.5 each.
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        add(boxId, gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = .5;
        add(boxRom, gbc);
        add(boxRam, gbc);
    }


    /**
     * initConfig must run first because it creates txtId, which initLayout adds and initDefaults
     * sets.
     */
    private void jbInit() throws Exception {
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }


    /**
     * Skips setValue when the value is unchanged, avoiding a needless value property change on the
     * field.
     */
    public void setId(int newId) {
        if (getId()!=newId)
            txtId.setValue(new Integer(newId));
    }


    public void setRamCost(int newCost) {
        if (getRamCost() != newCost)
            txtRamCost.setValue(new Integer(newCost));
    }


    public void setRomCost(int newCost) {
        if (getRomCost() != newCost)
            txtRomCost.setValue(new Integer(newCost));
    }

}
