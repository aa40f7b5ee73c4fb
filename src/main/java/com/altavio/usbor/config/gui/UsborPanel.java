/*
 * Detail panel showing a CfgConfig's read-only name and ID plus its ROM and RAM costs.
 * setConfigObject registers the panel as a change listener on the new config and removes it from
 * the previous one, so each later dataChanged callback re-reads the values through refresh. The
 * constructor builds its widgets, then jbInit sets their text, lays them out, and runs the hook
 * and default steps in that order.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgChangeListener;
import com.altavio.usbor.config.CfgConfig;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;

/**
 * The GUI panel that corresponds to the UsborNode.
 *
 */
public class UsborPanel extends JPanel
                            implements RbxDetailPanel, CfgChangeListener {

    /**
     * Holds the current config. It stays null until setConfigObject receives a CfgConfig, and
     * while it is null refresh leaves the fields untouched.
     */
    CfgConfig config = null;

    // Ui components
    StyledLabel lblPartType = new StyledLabel(1);
    IdAndCostPanel pnlIdAndCost;
    JTextField txtId;
    JTextPane txtInfo;
    JTextField txtName = new JTextField();

    /**
     * Create GUI panel
     */
    public UsborPanel() {
        // These three are created before jbInit because initConfig and initLayout configure and
        // place them.
        txtId = new JTextField();
        pnlIdAndCost = new IdAndCostPanel();
        txtInfo = new JTextPane();
        try {
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Implements callback interface
     */
    public void dataChanged(Object source) {
        refresh();
    }

    // implement interface
    public Object getConfigObject() {
        return config;
    }

    /**
     * Parses the ID text currently shown. Empty or non-numeric text yields 0, as does the initial
     * "0".
     */
    public int getId() {
        String sId = txtId.getText();
        int id = 0;
        try {
            id = Integer.parseInt(sId);
        }
        catch (NumberFormatException ex) {
            id = 0;
        }
        return id;
    }

    // implements interface
    public String getName() {
        // This overrides Component.getName, so asking the panel for its name returns the config
        // name as last written by refresh.
        return txtName.getText();
    }

    private void initConfig() {
        lblPartType.setText("Usbor Configuration");
        txtName.setEditable(false);
        txtName.setHorizontalAlignment(JTextField.TRAILING);

        txtId.setEditable(false);
        txtId.setHorizontalAlignment(JTextField.TRAILING);
        txtId.setText("0");
        // The header already shows the ID in txtId, so the cost panel's own ID box is hidden.
        pnlIdAndCost.boxId.setVisible(false);

        // reminder that the name comes from the saved file name
        StringBuffer sb = new StringBuffer(512);
        sb.append("The name of an Usbor Configuration is based its saved file name. ")
                .append("Save your config in order to set the name. Config names are ")
                .append("limited to 12 ASCII characters. Characters must be letters, ")
                .append("digits, _, or -.")
                .append("\n\n")
                .append("The ID is auto-generated and reserved for future use.\n");
        txtInfo.setText(sb.toString());
        txtInfo.setEditable(false);
        txtInfo.setBackground(
                UIManager.getColor("Label.background") );
        txtInfo.setBorder(
                BorderFactory.createEmptyBorder(5,5,5,5) );
    }

    private void initDefaults() {
        
    }

    private void initHooks() {
        
    }

    private void initLayout() {
        JPanel pnlHeader = new JPanel();
        pnlHeader.setLayout(new GridBagLayout());
        pnlHeader.setBorder(
                BorderFactory.createEmptyBorder(5,5,5,5) ); 
        GridBagConstraints gbc = new GridBagConstraints();
        // lbl pod type
        gbc.anchor = GridBagConstraints.CENTER;
        // The title spans both columns of the header grid.
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        pnlHeader.add(lblPartType, gbc);
        // txt name and id
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 1;
        pnlHeader.add(new JLabel(" Name: "), gbc);
        gbc.gridy = 2;
        pnlHeader.add(new JLabel(" ID: "), gbc);
        // Fill and weight are set only after both labels are placed. The labels keep their natural
        // width, and the column-1 fields take all extra horizontal space.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 1;
        gbc.gridy = 1;
        pnlHeader.add(txtName, gbc);
        gbc.gridy = 2;
        pnlHeader.add(txtId, gbc);
        // this
        this.setLayout(new BorderLayout());
        this.add(pnlHeader,BorderLayout.NORTH);
        this.add(txtInfo,BorderLayout.CENTER);
        this.add(pnlIdAndCost,BorderLayout.SOUTH);

    }

    private void jbInit() throws Exception {
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }

    public void refresh() {
        // With no config nothing is cleared, so the fields keep whatever was last shown.
        if (config != null) {
            pnlIdAndCost.setRomCost(config.getRomCost());
            pnlIdAndCost.setRamCost(config.getRamCost());
            txtName.setText(config.getName());
            txtId.setText(String.valueOf(config.getId()));
        }
    }

    // implement interface
    public void setConfigObject(Object cfgObj) {
        // Anything other than a CfgConfig, including null, is ignored, and the current config and
        // its listener stay in place.
        if ((cfgObj instanceof CfgConfig) == false) {
            return;
        }
        CfgConfig ccfg = (CfgConfig)cfgObj;
        // The listener moves from the old config to the new one before refresh. The panel then
        // stops hearing the previous config's changes and shows the new config's values.
        CfgConfig old = config;
        config = ccfg;
        if (old != null) {
            old.removeChangeListener(this);
        }
        if (ccfg != null) {
            config.addChangeListener(this);
        }
        refresh();
    }

    public void setNameConflict(boolean hasConflict) {
    }

    public void setPortConflict(boolean hasConflict) {
    }

    // overrides
    public String toString() {
        int numPods = 0;
        // Uses the same pluralised label as UsborNode; for example, one pod gives "Usbor
        // Configuration (1 Pod)".
        if (config != null) numPods = config.getPodCount();
        String s = (numPods == 1 ? "" : "s");
        return "Usbor Configuration "
                + '('
                + numPods
                + " Pod"
                + s
                + ')';
    }

}
