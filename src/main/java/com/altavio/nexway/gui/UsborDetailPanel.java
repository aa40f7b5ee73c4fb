/*
 * Shows one Usbor's firmware, serial number, config name, pod count, average response time and two
 * heartbeat intervals as labelled detail rows. The constructor builds the rows through jbInit,
 * fills the fixed values once and calls refresh. Each refresh rewrites the response time but
 * updates a heartbeat label only when its raw value changed. With a null Usbor every value label
 * stays empty.
 */
package com.altavio.nexway.gui;

import com.altavio.nexway.Usbor;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class UsborDetailPanel extends RbxDetailPanel {

    JLabel lblConfigName = new JLabel();
    JLabel lblFirmwareVer = new JLabel();
    JLabel lblPodCount = new JLabel();
    JLabel lblPropHbInterval = new JLabel();
    JLabel lblPropHbMsec = new JLabel();
    JLabel lblResponseTime = new JLabel();
    JLabel lblSensorHbInterval = new JLabel();
    JLabel lblSensorHbMsec = new JLabel();
    JLabel lblSerialNum = new JLabel();
    JPanel pnlInner = new JPanel();
    /**
     * Last raw heartbeat values shown; since both start at 0, a first raw value of 0 leaves that
     * label blank until the value changes.
     */
    private int prevPhbI = 0;
    private int prevShbI = 0;
    private final Usbor usbor;

    public UsborDetailPanel() {
        this(null);
    }

    /**
     * Creates a detail panel for the given Usbor.
     * 
     */
    public UsborDetailPanel(Usbor theUsbor) {
        usbor = theUsbor;
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (theUsbor != null) {
            lblFirmwareVer.setText(theUsbor.getFirmwareVersion());
            lblSerialNum.setText(theUsbor.getSerialNumber());
            lblConfigName.setText(theUsbor.getConfigName());
            lblPodCount.setText(String.valueOf(usbor.getPodCount()));
            refresh();
        }
    }

    /**
     * Create the correct string ("disabled" or an interval) for a heartbeat
     * interval value.
     * 
     * @param hbInt
     *            the hearbeat interval value
     * @return the formatted string for the heartbeat intervale.
     */
    private String formatHbInterval(int hbInt) {
        // Bit 0x80 set means disabled; otherwise the low six bits count tens of milliseconds, e.g.
        // 0x05 gives "50", and 0x45 also gives "50" because bit 0x40 is masked off.
        if ((hbInt & 0x80) != 0) {
            return "disabled";
        } else {
            return String.valueOf((hbInt & 0x3f) * 10);
        }
    }

    /**
     * Set up the GUI properties.
     */
    private void jbInit() throws Exception {
        setTitle("Usbor Detail");
        addDetailItem("Firmware Version:", lblFirmwareVer);
        addDetailItem("Serial Number:", lblSerialNum);
        addDetailItem("Config Name:", lblConfigName);
        addDetailItem("Pod Count:", lblPodCount);
        // Add these in a box
        JLabel lblMsec = new JLabel(" msec");
        // Each interval row pairs a value label with a " msec" suffix label in a horizontal box,
        // so the suffix can be hidden on its own.
        Box box = Box.createHorizontalBox();
        box.add(lblResponseTime);
        box.add(lblMsec);
        addDetailItem("Avg Rep Response Time:", box);
        lblPropHbMsec.setText(" msec");
        box = Box.createHorizontalBox();
        box.add(lblPropHbInterval);
        box.add(lblPropHbMsec);
        addDetailItem("Property Heartbeat Interval:", box);
        lblSensorHbMsec.setText(" msec");
        box = Box.createHorizontalBox();
        box.add(lblSensorHbInterval);
        box.add(lblSensorHbMsec);
        addDetailItem("Sensor Heartbeat Interval:", box);
        finishDetailItems();
    }

    /**
     * Force a refresh of the data values.
     * 
     */
    @Override
    public void refresh() {
        if (usbor != null) {
            // Response time is rewritten on every call, unlike the heartbeat labels.
            lblResponseTime.setText(String.valueOf(usbor.getRepResponseTimeMs()));
            int phbI = usbor.getPropertyHeartbeatInterval();
            if (phbI != prevPhbI) {
                prevPhbI = phbI;
                String s = formatHbInterval(phbI);
                lblPropHbInterval.setText(s);
                // The " msec" suffix is hidden while the interval reads "disabled".
                lblPropHbMsec.setVisible(!s.equals("disabled"));
            }
            int shbI = usbor.getSensorHeartbeatInterval();
            if (shbI != prevShbI) {
                prevShbI = shbI;
                String s = formatHbInterval(shbI);
                lblSensorHbInterval.setText(s);
                lblSensorHbMsec.setVisible(!s.equals("disabled"));
            }
        }
    }

}
