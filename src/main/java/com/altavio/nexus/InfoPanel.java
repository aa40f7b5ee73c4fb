package com.altavio.nexus;

import com.altavio.camera.Cam;
import com.altavio.camera.CamHealth;
import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.NxsUsbor;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.ConfigException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

// Displays the status, firmware version and configuration of the
// selected device.
public class InfoPanel extends JPanel implements MaintenancePanel {
    private NxsUsbor usbor = null;
    private Cam cam = null;
    JPanel pnlInner = new JPanel();
    private GridBagConstraints gbc = null;
    private JLabel lblFirmwareVer = new JLabel();
    private JLabel lblFirmwareComment = new JLabel();
    private JLabel lblStatus = new JLabel();
    private JLabel lblStatusComment = new JLabel();
    private JLabel lblStatusComment2 = new JLabel();
    private boolean displayedCod; // cause of death
    JScrollPane scrollInfo = new JScrollPane();
    JTextArea txtInfo = new JTextArea();
    private String[] progressStars = {"*", "* *", "* * *", "* * * *",
				      "* * * * *", "* * * * * *",
				      "* * * * * * *",
				      "* * * * * * * *"
				      };
    private int progressNdx = 0;

    public InfoPanel() {
	// Set read-only, give it it's border.
	txtInfo.setEditable(false);
	txtInfo.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

	// Build scroll pane
	scrollInfo.getViewport().add(txtInfo, null);
	scrollInfo.setPreferredSize(new Dimension(200,120));
	scrollInfo.setBorder(new BevelBorder(BevelBorder.LOWERED));

	// We will be adding the detail items via GridBagLayout
	gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.LINE_START;
	// -1 is GridBagConstraints.RELATIVE, so rows are not numbered; each component is placed
	// relative to the one added before it.
	gbc.gridy = -1;
	pnlInner.setLayout(new GridBagLayout());

	// Build sub comps manually
	Box boxFirm = Box.createHorizontalBox();
	boxFirm.add(lblFirmwareVer);
	boxFirm.add(Box.createRigidArea(new Dimension(6,0)));
	boxFirm.add(lblFirmwareComment);
	
	addDetailItem("Status:", lblStatus, 0);
	addDetailItem("", lblStatusComment, 0);
	addDetailItem("", lblStatusComment2, 2);
	addDetailItem("Firmware Version:", boxFirm, 2);
 	addDetailItem("Usbor Configuration",
		      new JLabel(), 3);

	// Apply the inner border to this panel now.
	setBorder(
	    BorderFactory.createCompoundBorder(
		BorderFactory.createEmptyBorder(4,4,4,4),
		BorderFactory.createCompoundBorder(
		    BorderFactory.createEtchedBorder(),
		    BorderFactory.createEmptyBorder(4,4,4,4))
	    ));
	setLayout(new BorderLayout());
	add(pnlInner, BorderLayout.NORTH);
	add(scrollInfo,BorderLayout.CENTER);
    }

    // Add a detail line item. label is <...:>. item is the
    // component which the rest of the space should be filled with.
    // should be imbeded in a Box.
    // afterSpace is the number of pixels to leave after the item.
    protected void addDetailItem(String label, JComponent item, int afterSpace)
    {
	// gbc is nulled by finishDetailItems, after which no further rows may be added.
	if (gbc == null)
	    throw new RuntimeException(
		"Detail Items already finished. No more can be added.");
	// alter the gbc for this detail line item
	Insets prevInsets = gbc.insets;
	// A fresh Insets is needed because insets.left is changed below; editing the old object would
	// also alter prevInsets, which is restored afterwards.
	gbc.insets = new Insets(0,0,afterSpace,0);
	// label
	gbc.gridx = 0;
	// A zero weight keeps the label column at its preferred width, and the item column's weight of
	// 1.0 takes all the extra width.
	gbc.weightx = 0.0;
	pnlInner.add(new JLabel(label), gbc);
	// item
	gbc.insets.left = 4;
	gbc.gridx = 1;
	gbc.weightx = 1.0;
	pnlInner.add(item, gbc);

	// restore the constraints
	gbc.insets = prevInsets;
    }

    /**
     * Adds one empty row whose weighty of 1.0 takes the extra height, keeping the real rows at the
     * top. After this, addDetailItem throws.
     */
    protected void finishDetailItems() {
	// finish-off the gridBagLayout
	gbc.weightx = 0.0;
	gbc.weighty = 1.0;
	gbc.gridx = 0;
	pnlInner.add(new JLabel(), gbc);
	gbc.gridx = 1;
	pnlInner.add(new JLabel(), gbc);
	// null out the constraints
	gbc = null;
    }

    public void refreshPanel() {
	if (usbor != null)
	{
	    if (!usbor.isValid())
	    {
		if (usbor.isDeviceUpdating())
		{
		    lblStatus.setText(
			"Device update in progress. Please wait.");
		    // Wraps after the last entry, so repeated refreshes cycle through one to eight stars.
		    if (progressNdx == progressStars.length)
			progressNdx = 0;
		    lblStatusComment.setText(progressStars[progressNdx++]);
		    lblStatusComment2.setText("");
		}
		else if (usbor.isResetting())
		{
		    lblStatus.setText("Resetting...");
		    lblStatusComment.setText("");
		    lblStatusComment2.setText("");
		}
		
		// cause of death. Tell as much as possible.
		else if (!displayedCod)
		{
		    if (usbor.isGhost())
		    {
			lblStatus.setText("Device removed");
			lblStatusComment.setText("");
			lblStatusComment2.setText("");
		    }
		    else
		    {
			lblStatus.setText("Device IO error");
			lblStatusComment.setText("Reset required");
			lblStatusComment2.setText(
			    "(It may still be possible to update firmware.)");
		    }
		    displayedCod = true;
		}

		// The status stays red for as long as the device is invalid, including during an update or
		// a reset.
		lblStatus.setForeground(UiUtils.RED_ALERT);
	    }
	    else
		progressNdx = 0; // reset  
	}
	else if (cam != null) {
	    if (!cam.isHealthy()) {
		if (!displayedCod) {
		    String health = CamHealth.getDescription(cam.getHealth());
		    lblStatus.setText(health);
		    displayedCod = true;
		}
		
		lblStatus.setForeground(UiUtils.RED_ALERT);
	    }
	}
    }

    private static void restoreDefaultColor(JLabel lbl) {
	// This is a reference comparison, so only a label set to RED_ALERT is restored and any other
	// colour is kept.
	if (lbl.getForeground() == UiUtils.RED_ALERT)
	{
	    Color c = UIManager.getColor("Label.foreground");
	    // Falls back to black if the look and feel defines no label colour.
	    if (c == null) // just in case
		c = Color.black;
	    lbl.setForeground(c);
	}	
    }

    private void setInfoText(String s) {
	txtInfo.setText(s);
	// Moving the caret to the top keeps a long config dump scrolled to its start instead of its
	// end.
	txtInfo.select(0,0); // deselects and puts the caret at the TOP
    }

    /**
     * Labels and info text are cleared for any argument. Only an NxsUsbor, a Cam or null changes
     * which device is tracked.
     */
    public void setUsbor(Object newDevice)
    {
	// reset
	lblStatus.setText("");
	lblStatusComment.setText("");
	lblStatusComment2.setText("");
	lblFirmwareVer.setText("");
	lblFirmwareComment.setText("");
	setInfoText("");

	// Handle a new Usbor device
	if (newDevice instanceof NxsUsbor)
	{
	    NxsUsbor newUsbor = (NxsUsbor)newDevice;
	    usbor = newUsbor;
	    cam = null;
	    boolean goodFirm = newUsbor.isFirmwareGood();
	    String firmVer = newUsbor.getFirmwareVersion();

	    displayedCod = false;
	    // must set color of des-ref'd display comps to match
	    // overall status.
	    if (!goodFirm || firmVer.equals("00.00.08.00") ||
		firmVer.equals("0.0.9") || firmVer.equals("0.0.11") ||
		firmVer.equals("0.0.12") || firmVer.equals("0.0.14"))
	    {
		lblStatus.setText("Needs Firmware Update.");
		// color the comp
		lblStatus.setForeground(UiUtils.RED_ALERT);

		lblStatusComment.setText(
		    "Click the 'Firmware' tab and then click the ");
		lblStatusComment2.setText(
		    "'Download Firmware to Usbor' button.");
		displayedCod = true;
	    }
	    else
	    {
		lblStatus.setText("OK");
		// restore to default color
		restoreDefaultColor(lblStatus);
	    }
	    lblFirmwareVer.setText(firmVer);
	    String firmComment = null;
	    // With good firmware, only "1.0.0" gives an empty comment. Any other version gets
	    // explanatory text and a red version label.
	    if (!goodFirm)
		firmComment = "(firmware not found)";
	    else if (goodFirm && firmVer.equals("00.00.08.00"))
		firmComment =
		    "(incompatible with Usbor Software)";
	    else if (goodFirm &&
		     (firmVer.equals("0.0.9") ||
		      firmVer.equals("0.0.11") ||
		      firmVer.equals("0.0.12") ||
		      firmVer.equals("0.0.14")))
		firmComment =
		    "(out-dated)";
	    else if (goodFirm && !firmVer.equals("1.0.0"))
		firmComment =
		    "(Unexpected version. Please update your Usbor Software.)";
	    else
		firmComment = "";
	    lblFirmwareComment.setText(firmComment);
	    // comment is either empty or has some text in it. If
	    // it's empty, just restore to default; else, color it red.
	    if (firmComment.length() != 0)
		lblFirmwareVer.setForeground(UiUtils.RED_ALERT);
	    else
		restoreDefaultColor(lblFirmwareVer);
	    
	    String infoText = "Config info not available.";
	    // A ConfigException is caught below and leaves the default message in place.
	    if (goodFirm) // firmware must be there to get config
	    {
		try {
		    CfgConfig cfg = newUsbor.generateConfig();
		    infoText = cfg.getConfigDump();
		} catch(ConfigException ex) {
		    // just use the default message
		}
	    }
	    setInfoText(infoText);
	    // Runs last so that an updating, resetting or failed device replaces the "OK" status set
	    // above.
	    refreshPanel();
	}
	else if (newDevice instanceof Cam) {
	    Cam newCam = (Cam)newDevice;
	    cam = newCam;
	    usbor = null;

	    if (newCam != null)
	    {
		String health = CamHealth.getDescription(newCam.getHealth());
		lblStatus.setText(health);
		displayedCod = false;
		restoreDefaultColor(lblStatus);
		refreshPanel();
	    }

	}

	// Null clears both references; the labels were already blanked above.
	if (newDevice == null) {
	    usbor = null; // no usbor
	    cam = null; // postive initialization
	}
    }
}
