/*
 * Swing panel that lets a user pick an XML configuration file, check it, and download it to a
 * connected NxsUsbor along with a config-loader binary matched to the device's firmware. Choosing
 * a file runs parseConfigFileWithDialogs, which parses the XML, builds binaryConfig, and shows
 * either a config dump or the parse error in the info text area. The download button parses the
 * file again, finds the loader with getProperConfigLoader, and then sends the loader and
 * binaryConfig to the device on a background thread. It also raises switchToInfo. setUsbor and
 * refreshPanel enable the download button from the device's state, and a separate ConfigEditor
 * window can be opened; it is discarded when hidden.
 */
package com.altavio.nexus;

import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.UsborException;
import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.NxsUsbor;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgSaxParser;
import com.altavio.usbor.config.ConfigException;
import com.altavio.usbor.config.gui.ConfigEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class ConfigPanel extends JPanel implements MaintenancePanel {
	/**
	 * Device-ready bytes built from the last parse; reset to null at the start of every parse so a
	 * failed parse leaves nothing to download.
	 */
	private byte[] binaryConfig = null;

	/**
	 * File last chosen or set; shown in lblConfigPath, preselected in the chooser and handed to a
	 * newly created editor.
	 */
	private File configFile = null;

	JButton btnDownloadConfig = new JButton();

	JButton btnOpenConfig = new JButton();

	JButton btnOpenEditor = new JButton();

	JLabel lblConfigPath = new JLabel();

	JScrollPane scrollInfo = new JScrollPane();

	JTextArea txtInfo = new JTextArea();

	/**
	 * Created on first use; set back to null when the window is hidden, so the next open builds a
	 * new editor from the current configFile.
	 */
	ConfigEditor editor = null;

	/**
	 * Set after a download thread is started and cleared by requestsInfoPanel, so each download is
	 * reported once.
	 */
	private boolean switchToInfo = false;

	/**
	 * Current device, or null when setUsbor received anything that is not an NxsUsbor.
	 */
	private NxsUsbor usbor = null;

	public ConfigPanel () {
		// Any failure during setup is only printed, which can leave a partly built panel.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**	Returns a config-loader binary suitable for the given Usbor's firmware version.
	 */
	public static byte[] getProperConfigLoader (Component parentComp, NxsUsbor usbor) throws ConfigException {
		byte[] cfgLoaderBin = null;
		String errMsg = null;

		// Check for a custom config-loader binary.
		String binPath = System.getProperty("com.altavio.usbor.cfgLoader");
		// A system property, when set, is used as the loader path as given; otherwise the firmware
		// version string is matched exactly against the known versions, and an unknown version
		// leaves binPath null.
		if (binPath == null) {
			// No custom config-loader so select a config-loader based on firmware version.
			String reqdLoader = null; // required loader file name
			String firmVer = usbor.getFirmwareVersion();
			if (firmVer.equals("1.0.0")) reqdLoader = "cfgloader-1.0.0.rbxUsborBin";
			else if (firmVer.equals("0.0.14")) reqdLoader = "cfgloader-0.0.14.rbxUsborBin";
			else if (firmVer.equals("0.0.11")) reqdLoader = "cfgloader_0_0_11.rbxUsborBin";
			else if (firmVer.equals("0.0.9")) reqdLoader = "cfgloader_0_0_9.rbxUsborBin";
			else if (firmVer.equals("00.00.08.00")) reqdLoader = "cfgloader_0_0_8.rbxUsborBin";

			if (reqdLoader != null) {
				// Build the path.
				String jarDir = System.getProperty("com.altavio.dir.rbxUsbor.jar");
				if (jarDir == null) jarDir = ".";
				// Example: with the jar-dir property unset and firmware "0.0.14", the path becomes
				// "./../devBin/cfgloader-0.0.14.rbxUsborBin".
				binPath = jarDir + "/../devBin/" + reqdLoader;
			}
		}

		if (binPath == null) {
			// Couldn't find a binPath, complain.
			errMsg =
				"Failed to find config-loader binary to match the Usbor's\n" +
				"firmware version. You may need to update or re-install\n" +
				"your Usbor software.";
		} else {
			// Try to read the binary from the given path.
			try {
				// A read exception and a null return are both treated below as a missing file.
				cfgLoaderBin = RbxUtil.readBinFile(binPath);
			} catch (RbxIOException ex) {
				cfgLoaderBin = null;
			}

			if (cfgLoaderBin == null) {
				// binPath not found.
				File triedFile = new File(binPath);
				String triedPath = null;
				try {
					// The canonical form shows the user where a relative path resolved to; the raw
					// path is used if resolution fails.
					triedPath = triedFile.getCanonicalPath();
				} catch (IOException ex) {
					triedPath = triedFile.getPath();
				}

				errMsg =
					"Failed to find config-loader binary to match the Usbor's\n" +
					"firmware version. The following location was tried:\n" +
					triedPath + "\n\n" +
					"Please make sure that your Usbor firmware and Usbor\n" +
					"software are up to date. If you continue to have this\n" +
					"problem, try re-installing the Usbor software and/or\n" +
					"contact tech support (see Help | About).";
			}
		}

		// Every failure path shows its dialog before throwing, so callers such as updateConfig
		// just return on ConfigException without reporting again.
		if (errMsg != null) {
			JOptionPane.showMessageDialog(parentComp, errMsg);
			throw new ConfigException("Config loader binary error.");
		}

		return cfgLoaderBin;
	}


	private void initConfig () {
		// Initialize the top buttons.
		btnOpenEditor.setText("Open Usbor Configuration Editor");
		btnOpenConfig.setText("Select Configuration File");
		btnDownloadConfig.setText("Download Configuration to Usbor");

		// Initialize the result info text area.
		txtInfo.setEditable(false);
		// Puts the read-only text area inside the scroll pane so long config dumps can scroll.
		scrollInfo.getViewport().add(txtInfo, null);
	}

	private void initDefaults () {
		// Initialize the download button.
		btnDownloadConfig.setEnabled(false);
	}

	private void initHooks () {
		ButtonHandler handler = new ButtonHandler();
		btnOpenConfig.addActionListener(handler);
		btnDownloadConfig.addActionListener(handler);
		btnOpenEditor.addActionListener(handler);
	}

	private void initLayout () {
		// Zero X alignment left-aligns each child inside the vertical boxes.
		btnOpenEditor.setAlignmentX(0f);
		JLabel lblManual = new JLabel("To download a config without the help of the config editor, use the buttons below.");
		lblManual.setAlignmentX(0f);

		// Build the openConfig panel.
		Box boxOpen = Box.createHorizontalBox();
		boxOpen.setAlignmentX(0f);
		boxOpen.add(btnOpenConfig);
		boxOpen.add(Box.createRigidArea(new Dimension(6, 0)));
		boxOpen.add(lblConfigPath);

		// Build the controls panel.
		Box boxVert = Box.createVerticalBox();
		boxVert.add(btnOpenEditor);
		boxVert.add(Box.createRigidArea(new Dimension(0, 6)));
		boxVert.add(lblManual);
		boxVert.add(Box.createRigidArea(new Dimension(0, 6)));
		boxVert.add(boxOpen);
		boxVert.add(Box.createRigidArea(new Dimension(0, 4)));

		// Initialize txtInfo.
		txtInfo.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		txtInfo.setAlignmentX(0f);

		scrollInfo.setPreferredSize(new Dimension(200, 120));
		scrollInfo.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		// Build the control box holding the download button.
		Box boxUpdateConfig = Box.createVerticalBox();
		boxUpdateConfig.setAlignmentX(0f);
		// Space above the download button.
		boxUpdateConfig.add(Box.createRigidArea(new Dimension(0, 4)));
		boxUpdateConfig.add(btnDownloadConfig);

		// Add the whole shebang.
		this.setLayout(new BorderLayout());
		// NORTH holds the file controls, CENTER gives the info area all spare space, and SOUTH
		// keeps the download button at the bottom.
		this.add(boxVert, BorderLayout.NORTH);
		this.add(scrollInfo, BorderLayout.CENTER);
		this.add(boxUpdateConfig, BorderLayout.SOUTH);
		this.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(4, 4, 4, 4),
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(4, 4, 4, 4))));
	}

	private void jbInit () throws Exception {
		// Texts are set before layout and listeners attached afterwards; the download button is
		// disabled last, until refreshPanel enables it.
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}

	private class ButtonHandler implements ActionListener {
		public void actionPerformed (ActionEvent e) {
			// One handler is shared by the three buttons and dispatches by the identity of the
			// event source.
			JButton btn = (JButton)e.getSource();

			if (btn == btnOpenConfig)
				ConfigPanel.this.openConfig();
			else if (btn == btnDownloadConfig)
				ConfigPanel.this.updateConfig();
			else if (btn == btnOpenEditor)
				ConfigPanel.this.openConfigEditor();
		}
	}

	private void openConfig () {
		JFileChooser chooser = UsborMaintenancePanel.getFileChooser(ConfigFileFilter.getInstance());
		// Preselects the previous choice so the chooser opens at it.
		if (this.configFile != null)
			chooser.setSelectedFile(this.configFile);
		int opt = chooser.showOpenDialog(this);
		if (opt == JFileChooser.APPROVE_OPTION) {
			// The user has selected a config file.
			File f = chooser.getSelectedFile();
			this.setConfigFile(f);
			// The parse result appears in txtInfo; the returned success flag is ignored here.
			this.parseConfigFileWithDialogs();
		}
	}

	private void openConfigEditor () {
		if (editor == null) {
			editor = new ConfigEditor();
			editor.setExitOnClose(false);
			editor.pack();
			editor.setLocation(UiUtils.centerOnScreen(editor.getSize()));
			if (configFile != null)
				editor.setConfig(configFile);

			// On hide the listener removes itself and disposes the window, so closing the editor
			// discards it.
			editor.addComponentListener(new ComponentAdapter() {
				public void componentHidden (ComponentEvent e) {
					// Editor closed, get rid of it.
					editor.removeComponentListener(this);
					editor.dispose();
					editor = null;
				}
			});
		}

		editor.show();
	}

	/**
	 * Reads configFile as text, parses it and builds binaryConfig. Only a null file or a read
	 * failure is thrown; parse and build errors are written to txtInfo instead and leave
	 * binaryConfig null.
	 */
	void parseConfigFile () throws FileNotFoundException, IOException {
		if (configFile == null)
			throw new FileNotFoundException("null");

		// Read in the config file.
		String configXml = null;
		try {
			configXml = new String(RbxUtil.readTextFile(configFile.getPath()));
		} catch (RbxIOException ex) {
			throw new IOException(ex.getMessage());
		}

		CfgSaxParser cfgPsr = new CfgSaxParser();

		// Build a usborCfg object and run buildMicroConfig() to check the config's
		// validity.
		CfgConfig usborCfg = null;
		// Cleared before parsing so a result from an earlier file cannot survive a failed parse.
		binaryConfig = null;
		String errMsg =
			"The following error occurred while parsing the configuration file:\n";
		try {
			usborCfg = cfgPsr.parse(configXml);
			binaryConfig = usborCfg.buildMicroConfig();
			txtInfo.setText(usborCfg.getConfigDump());
			// Collapses the selection to offset 0 after the text is replaced.
			txtInfo.setSelectionStart(0);
			txtInfo.setSelectionEnd(0);
		} catch (ConfigException ex) {
			txtInfo.setText( errMsg + ex.getMessage() );
		} catch (Exception ex) {
			txtInfo.setText( errMsg + ex.getMessage() );
		}
	}

	/**	Calls parseConfigFile() to check that this.configFile points to a valid
		config file.
	 */
	private boolean parseConfigFileWithDialogs () {
		// Used only in messages; "null" is shown when no file has been set.
		String cfgPath = this.configFile != null ? this.configFile.getPath() : "null";

		try {
			this.parseConfigFile();
			// True means only that the file was read; a parse error still returns true with
			// binaryConfig null, which updateConfig checks separately.
			return true;
		} catch (FileNotFoundException ex) {
			JOptionPane.showMessageDialog(this,
				"File not found: " + cfgPath);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this,
				"Error reading from file: " + cfgPath + "\n\n" + ex.getMessage());
		}
		return false;
	}

	public void refreshPanel () {
		// The button depends only on the device state; the config itself is checked when
		// updateConfig parses it again.
		boolean en = usbor != null && usbor.isFirmwareGood() && usbor.isValid();
		if (btnDownloadConfig.isEnabled() != en)
			btnDownloadConfig.setEnabled(en);
	}

	private void reloadConfig () {
		this.parseConfigFileWithDialogs();
	}

	boolean requestsInfoPanel () {
		// Read-and-clear: returns true once after each started download, then false until the next
		// one.
		boolean info = switchToInfo;
		switchToInfo = false;
		return info;
	}

	void setConfigFile (File f) {
		configFile = f;
		if (f != null) {
			lblConfigPath.setText(f.getName());
			lblConfigPath.setToolTipText(f.getAbsolutePath());
		} else {
			// A single space blanks the label and its tool tip when no file is set.
			lblConfigPath.setText(" ");
			lblConfigPath.setToolTipText(" ");
		}
	}

	void setConfigFile (String path) {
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

		this.setConfigFile(canonFile);
	}

	public void setUsbor (Object newDevice) {
		if (newDevice instanceof NxsUsbor)
			usbor = (NxsUsbor)newDevice;
		else
			usbor = null;
		// Re-evaluates the download button for the new device.
		this.refreshPanel();
	}

	/**
	 * Parses the file again first, so the download uses bytes built from the file's current
	 * contents.
	 */
	private void updateConfig () {
		// Check that configFile is valid.
		if (!parseConfigFileWithDialogs())
			return;

		byte[] cfgLoaderBin = null;
		try {
			// Lookup failures have already been shown to the user by getProperConfigLoader.
			cfgLoaderBin = getProperConfigLoader(this, usbor);
		} catch (ConfigException ex) {
			return;
		}

		// Both a device and a successfully built config are needed; otherwise the click does
		// nothing more.
		if (usbor != null && binaryConfig != null) {
			// Stays disabled while the download runs, until refreshPanel or setUsbor computes it
			// as enabled again.
			btnDownloadConfig.setEnabled(false);
			final NxsUsbor ub = usbor;
			final byte[] loader = cfgLoaderBin;
			// The device transfer runs on its own thread so the UI stays responsive; binaryConfig
			// is read from the field when the thread runs.
			new Thread_cp(new Runnable() {
				public void run () {
					try {
						ub.updateConfig(loader, binaryConfig);
					} catch (final UsborException ex) {
						// The error dialog is posted to the Swing event thread because this code
						// runs on the worker thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run () {
								JOptionPane.showMessageDialog(ConfigPanel.this,
									"Error downloading configuration to Usbor:\n\n" + ex.getMessage());
							}
						});
					}
				}
			}, "Usbor-Update Config").start();
			switchToInfo = true;
		}
	}
}
