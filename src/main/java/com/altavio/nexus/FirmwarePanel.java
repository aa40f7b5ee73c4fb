/*
 * Swing panel that lets a user pick a firmware binary and send it to a connected NxsUsbor. The
 * chooser stores the file in firmwareFile. The download button reads the whole file on the UI
 * thread, then passes the bytes to the device's firmware update on a background thread and raises
 * switchToInfo, which requestsInfoPanel reports once. The download button's enabled state is
 * written both by setFirmwareFile, based on whether a file is set, and by refreshPanel, based on
 * whether a device is present and neither updating nor resetting; the last call wins.
 */
package com.altavio.nexus;

import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.UsborException;
import com.altavio.usbor.NxsUsbor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FirmwarePanel extends JPanel implements MaintenancePanel {
	private File firmwareFile = null;

	JButton btnDownloadFirmware = new JButton();

	JButton btnOpenFirmware = new JButton();

	JLabel lblDownloadFirmware = new JLabel();

	JLabel lblFirmwarePath = new JLabel();

	private boolean switchToInfo = false;

	private NxsUsbor usbor = null;

	public FirmwarePanel () {
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void downloadFirmware () {
		// Read the firmware binary from firmwareFile.
		byte[] firmwareBin = null;
		// With no file chosen the text "null" is passed as the path, and any read failure is
		// reported and returns before the device is touched.
		String firmPath = this.firmwareFile != null ? this.firmwareFile.getPath() : "null";

		try {
			firmwareBin = RbxUtil.readBinFile(firmPath);
		} catch (RbxIOException ex) {
			JOptionPane.showMessageDialog(this,
				"Error reading from file: " + firmPath + "\n\n" +
				"\"" + ex.getMessage() + "\"");
			return;
		}

		// Without a device the bytes are read but nothing is sent.
		if (this.usbor != null) {
			// Disabled during the transfer; refreshPanel re-enables it when it next runs and finds
			// the device neither updating nor resetting.
			this.btnDownloadFirmware.setEnabled(false);
			final NxsUsbor ub = this.usbor;
			final byte[] firmware = firmwareBin;
			new Thread_cp(new Runnable() {
				public void run () {
					try {
						ub.updateFirmware(firmware);
					} catch (final UsborException ex) {
						// The error dialog is posted to the event thread because this runs on the
						// worker thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run () {
								JOptionPane.showMessageDialog(FirmwarePanel.this,
									"Error downloading firmware to Usbor.\n\n" +
									"\"" + ex.getMessage() + "\"");
							}
						});
					}
				}
			}, "Usbor-Update Firmware").start();
			// Set right after the thread starts, before the transfer finishes.
			this.switchToInfo = true;
		}
	}

	private void initConfig () {
		// Initialize the top buttons.
		btnOpenFirmware.setText("Select Firmware File");
		this.lblFirmwarePath.setText(" ");

		btnDownloadFirmware.setText("Download Firmware to Usbor");
		lblDownloadFirmware.setText(" ");
	}

	private void initDefaults () {
		// Starts disabled until a device or a file enables it.
		this.btnDownloadFirmware.setEnabled(false);
	}

	private void initHooks () {
		// Set button-handlers.
		this.btnOpenFirmware.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				FirmwarePanel.this.openFirmware();
			}
		});
		this.btnDownloadFirmware.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				FirmwarePanel.this.downloadFirmware();
			}
		});
	}

	private void initLayout () {
		this.btnOpenFirmware.setAlignmentX(0f);
		this.lblFirmwarePath.setAlignmentX(0f);
		this.btnDownloadFirmware.setAlignmentX(0f);

		// Build the firmware download panel.
		Box boxDownloadFirmware = Box.createHorizontalBox();
		boxDownloadFirmware.setAlignmentX(0f);
		boxDownloadFirmware.add(this.btnDownloadFirmware);
		boxDownloadFirmware.add(Box.createRigidArea(new Dimension(4, 0)));
		boxDownloadFirmware.add(this.lblDownloadFirmware);

		// Add it all.
		Box box = Box.createVerticalBox();
		box.add(this.btnOpenFirmware);
		box.add(this.lblFirmwarePath);
		box.add(Box.createRigidArea(new Dimension(0, 4)));
		box.add(boxDownloadFirmware);

		this.setLayout(new BorderLayout());
		this.add(box, BorderLayout.NORTH);
		this.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(4, 4, 4, 4),
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(4, 4, 4, 4))));
	}

	private void jbInit () throws Exception {
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}

	private void openFirmware () {
		// The chooser uses the binary-file filter and opens at the previous choice.
		JFileChooser chooser = UsborMaintenancePanel.getFileChooser(BinaryFileFilter.getInstance());
		if (this.firmwareFile != null)
			chooser.setSelectedFile(this.firmwareFile);
		int opt = chooser.showOpenDialog(this);
		if (opt == JFileChooser.APPROVE_OPTION) {
			// The user has selected a firmware file.
			File f = chooser.getSelectedFile();
			// Unlike setFirmwareFile, this shows the absolute path, sets no tool tip and leaves
			// the download button's state unchanged.
			this.firmwareFile = f;
			if (this.firmwareFile != null)
				lblFirmwarePath.setText(f.getAbsolutePath());
			else
				lblFirmwarePath.setText("");
		}
	}

	public void refreshPanel () {
		// Ignores whether a firmware file is chosen; downloadFirmware reports a missing file when
		// clicked.
		boolean en = usbor != null && !usbor.isDeviceUpdating() && !usbor.isResetting();
		if (btnDownloadFirmware.isEnabled() != en)
			btnDownloadFirmware.setEnabled(en);
	}

	boolean requestsInfoPanel () {
		// Read-and-clear flag: true once after each started download.
		boolean info = switchToInfo;
		switchToInfo = false;
		return info;
	}

	void setFirmwareFile (File f) {
		firmwareFile = f;
		if (f != null) {
			lblFirmwarePath.setText(f.getName());
			lblFirmwarePath.setToolTipText(f.getAbsolutePath());
		} else {
			lblFirmwarePath.setText(" ");
			lblFirmwarePath.setToolTipText(" ");
		}
		// Enables download whenever a file is set, whatever the device state; refreshPanel may
		// later override it.
		this.btnDownloadFirmware.setEnabled(this.firmwareFile != null);
	}

	void setFirmwareFile (String path) {
		File canonFile = null;

		// Convert path to a canonical file path, if possible, ie. so it could
		// be opened from anywhere.
		if (path != null) {
			File relFile = new File(path);
			try {
				canonFile = relFile.getCanonicalFile();
			} catch (IOException ex) {
				// Couldn't resolve to canonical.
				canonFile = relFile;
			}
		}

		this.setFirmwareFile(canonFile);
	}

	public void setUsbor (Object newDevice) {
		// Anything other than an NxsUsbor counts as no device, which disables the download button.
		if (newDevice instanceof NxsUsbor)
			usbor = (NxsUsbor)newDevice;
		else
			usbor = null;
		this.refreshPanel();
	}
}
