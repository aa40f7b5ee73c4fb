package com.altavio.usbor.config.gui;

import com.altavio.internal.RbxList_cp;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.UsborException;
import com.altavio.nexus.ConfigPanel;
import com.altavio.usbor.NxsUsbor;
import com.altavio.usbor.UsborManager;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.ConfigException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The interface to manage the download of a CfgConfig to the Usbor.
 */
public class ConfigDownloadDialog extends JDialog {

	public ConfigDownloadDialog(Frame parent) {
		super(parent);
		try {
			// A setup exception is only printed, and the dialog is still constructed.
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public ConfigDownloadDialog() {
		this(null);
	}

	private void addUsbor(NxsUsbor usbor) {
		DefaultListModel lm = (DefaultListModel)lstUsbor.getModel();
		lm.addElement(usbor);
		// If nothing is selected, then select the added one.
		if(lstUsbor.getSelectedIndex() == -1) {
			// Auto-selects the first Usbor to arrive and scrolls it into view.
			lstUsbor.setSelectedValue(usbor, true);
		}
	}

	/**
	 * Print another step to the "loading bar."
	 * 
	 * @param resetting
	 *          true if waiting for reset
	 */
	void advanceProgress(boolean resetting) {
		if(resetting) {
			lblStatus.setText("Download complete. Resetting.");
			lblProgress.setText(" ");
		} else {
			lblStatus.setText("Download in progress. Please wait.");
			// Wraps around after the eighth string, so the stars cycle from one to eight on
			// successive timer ticks.
			if(progressNdx == progressStars.length) {
				progressNdx = 0;
			}
			lblProgress.setText(progressStars[progressNdx++]);
		}
	}

	void btnDownload_actionPerformed(ActionEvent e) {
		// Each download starts the animation at one star.
		progressNdx = 0;

		NxsUsbor usbor = getSelectedUsbor();
		try {
			// The checks run in this order and stop at the first ConfigException. The config and
			// Usbor checks show their own message before throwing. verifyConfigLoader also sets
			// cfgLoaderBin, which doDownload reads.
			verifyConfig();
			verifyUsborValid(usbor);
			verifyConfigLoader(usbor);
			byte[] binaryConfig = config.buildMicroConfig();
			// at this point, we have everything.
			workingUsbor = usbor;
			doDownload(binaryConfig);
		} catch(ConfigException ex) {
			// nuke the usbor.
			workingUsbor = null;
		}
	}

	void doDownload(final byte[] binaryCfg) {
		// The controls stay disabled until endDownload. The update runs on its own thread, so the
		// event thread and refresh timer keep going.
		btnDownload.setEnabled(false);
		lstUsbor.setEnabled(false);
		final NxsUsbor ub = workingUsbor;
		final byte[] loader = cfgLoaderBin;
		Thread_cp update = new Thread_cp(new Runnable() {
			public void run() {
				try {
					// The outcome is not reported from here. The refresh timer infers it from the
					// Usbor's state.
					ub.updateConfig(loader, binaryCfg);
				} catch(UsborException ex) {
				}
			}
		}, "Usbor-Update Config");
		update.start();

	}

	/**
	 * All of the post-behavior of a successful or unsuccessful download.
	 */
	void endDownload() {
		// Clearing workingUsbor stops progress tracking and lets the selection handler enable
		// Download again.
		workingUsbor = null;
		lstUsbor.setEnabled(true);
		// Download is re-enabled only when a Usbor is selected.
		if(lstUsbor.getSelectedIndex() != -1) {
			btnDownload.setEnabled(true);
		}
	}

	/** Retrieves the currently selected Usbor from the list of Usbors */
	NxsUsbor getSelectedUsbor() {
		if(lstUsbor.getSelectedIndex() == -1) {
			return null;
		}
		return (NxsUsbor)lstUsbor.getSelectedValue();
	}

	private void initConfig() {
		setTitle("Usbor Configuration Download");

		DefaultListModel dlm = new DefaultListModel();
		lstUsbor.setModel(dlm);
		lstUsbor.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollUsborList.getViewport().add(lstUsbor, null);
		// Continuously reassemble the list of visible Usbors.
		tmrRefresh = new Timer(500, new RefreshTimerHandler());
		tmrRefresh.setCoalesce(true);
	}

	private void initDefaults() {
	}

	private void initHooks() {
		lstUsbor.addListSelectionListener(new ListSelectionHandler());
		btnDownload.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnDownload_actionPerformed(e);
			}
		});
	}

	private void initLayout() {
		scrollUsborList.setAlignmentX(Component.LEFT_ALIGNMENT);
		scrollUsborList.setPreferredSize(new Dimension(200, 100));

		lblSelect.setHorizontalAlignment(SwingConstants.CENTER);
		jPanel1.setLayout(new BorderLayout());
		jPanel1.add(lblSelect, BorderLayout.NORTH);
		jPanel1.add(btnDownload, BorderLayout.CENTER);
		jPanel2.add(scrollUsborList, null);
		lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblProgress.setHorizontalAlignment(SwingConstants.CENTER);
		jPanel3.setLayout(new BorderLayout());
		jPanel3.add(lblStatus, BorderLayout.NORTH);
		jPanel3.add(lblProgress, BorderLayout.SOUTH);

		JPanel contentPane = (JPanel)getContentPane();
		contentPane.add(jPanel1, BorderLayout.NORTH);
		contentPane.add(jPanel2, BorderLayout.CENTER);
		contentPane.add(jPanel3, BorderLayout.SOUTH);
	}

	private void jbInit() throws Exception {
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}

	/**
	 * The button with which to trigger the download.
	 */
	JButton btnDownload = new JButton("Download");

	JPanel jPanel1 = new JPanel();

	JLabel lblSelect = new JLabel("Select an Usbor and click 'Download'");

	JPanel jPanel2 = new JPanel();

	JPanel jPanel3 = new JPanel();

	JLabel lblStatus = new JLabel(" ");
	JLabel lblProgress = new JLabel(" ");

	private void removeUsbor(NxsUsbor usbor) {
		DefaultListModel lm = (DefaultListModel)lstUsbor.getModel();
		lm.removeElement(usbor);
	}

	/** The timer that periodically updates the list of applicable Usbors */
	Timer tmrRefresh = null;

	/**
	 * A listbox of available Usbors
	 */
	JList lstUsbor = new JList();

	/** Make sure enabled and disabled makes sense based on list selection. */
	class ListSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events while a selection is still being adjusted.
			if(!e.getValueIsAdjusting()) {
				if(lstUsbor.getSelectedIndex() == -1) {
					// While a download runs, the button stays disabled whatever the selection.
					if(workingUsbor == null) {
						btnDownload.setEnabled(false);
					}
				} else if(workingUsbor == null) {
					btnDownload.setEnabled(true);
				}
			}
		}

	}

	/**
	 * A scroll pane containing the list of Usbors for possible downloading to. May be empty as a
	 * result of the operator not having plugged in any Usbors.
	 */
	JScrollPane scrollUsborList = new JScrollPane();

	/**
	 * Periodically polls the Usbor manager and updates the UI's representation of the Usbors and of
	 * the download in progress.
	 */
	private class RefreshTimerHandler implements ActionListener {
		private RefreshTimerHandler() {
			super();
		}

		/**
		 * The last seen list of Usbors and its modification count.
		 */
		NxsUsbor[] prevUsborList = new NxsUsbor[0];
		int prevUsborListMod = 0;

		/**
		 * Updates many of the characteristics of the UI if necessary. Tricky part is when we have a
		 * "working" Usbor - that's the Usbor whose config is being updated.
		 * 
		 * @param e
		 */
		public void actionPerformed(ActionEvent e) {
			UsborManager usborMgr = UsborManager.get();
			int newMod = usborMgr.getUsborListMod();
			// The list is re-read only when the manager's modification count changes. Only the
			// differences are applied, so entries still present keep their selection.
			if(newMod != prevUsborListMod) {
				NxsUsbor[] newUsborList = usborMgr.getUsborList();
				RbxList_cp[] changes = RbxUtil.listDiff(prevUsborList, newUsborList);
				// changes[0] holds the removed Usbors and changes[1] the added ones, relative to
				// prevUsborList.
				RbxList_cp removedList = changes[0];
				RbxList_cp addedList = changes[1];

				// Some Usbors may have been removed.
				for(int ii = 0; ii < removedList.size(); ii++) {
					removeUsbor((NxsUsbor)removedList.get(ii));
				}

				// Some Usbors may have been added.
				for(int ii = 0; ii < addedList.size(); ii++) {
					addUsbor((NxsUsbor)addedList.get(ii));
				}
				prevUsborList = newUsborList;
				prevUsborListMod = newMod;
			}
			if(workingUsbor != null) {
				// advance the progress bar one more notch
				if(workingUsbor.isDeviceUpdating()) {
					advanceProgress(false);
				} else if(workingUsbor.isResetting() && !workingUsbor.isGhost()) {
					advanceProgress(true);
				} else if(workingUsbor.isGhost()) {
					successProgress();
					endDownload();
				} else if(!workingUsbor.isValid()) {
					errorProgress();
					endDownload();
				}
			} else {
				if(!lstUsbor.isEnabled()) {
					// Re-enables the list once no download is being tracked.
					lstUsbor.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Successive progress indicator strings, printed on a JLabel.
	 */
	private String[] progressStars = new String[] { "*", "* *", "* * *", "* * * *", "* * * * *",
			"* * * * * *", "* * * * * * *", "* * * * * * * *" };

	/** Currently printed star. */
	private int progressNdx = 0;

	/**
	 * The usbor for which the update is taking place currently. Only valid while an update is taking
	 * place. Otherwise, null.
	 */
	NxsUsbor workingUsbor = null;

	/** The CfgConfig object that we are downloading. Set with {@link #setConfig(CfgConfig)}. */
	CfgConfig config = null;

	/**
	 * A config_loader file.
	 */
	File configLoaderFile = null;

	/**
	 * The config_loader binary. Set with {@link #verifyConfigLoader(NxsUsbor)}.
	 */
	byte[] cfgLoaderBin = null;

	/** Shows or hides the dialog, starting or stopping the timer */
	public void setVisible(boolean visible) {
		// Polling runs only while the dialog is shown.
		super.setVisible(visible);
		if(visible) {
			lblStatus.setText(" ");
			startTimer();
		} else {
			stopTimer();
		}
	}

	/** Starts the timer that looks for new {@link NxsUsbor}s */
	public void startTimer() {
		if(tmrRefresh != null && !tmrRefresh.isRunning()) {
			tmrRefresh.start();
		}
	}

	/** Stops the timer on Usbors */
	public void stopTimer() {
		if(tmrRefresh != null && tmrRefresh.isRunning()) {
			tmrRefresh.stop();
		}
	}

	/** Indicate download success to the user. */
	void successProgress() {
		lblStatus.setText("Download successful");
		lblProgress.setText(" ");
	}

	/** Indicate an error to the user. */
	void errorProgress() {
		lblStatus.setText("An error occurred during download.");
		lblProgress.setText(" ");
	}

	/**
	 * Set the active configuration for this download.
	 * 
	 * @param cfg
	 *          the configuration to download to the Usbor
	 */
	void setConfig(CfgConfig cfg) {
		config = cfg;
	}

	// //////////////////////////////////////////////////////////////////
	// Error checking methods
	// //////////////////////////////////////////////////////////////////

	/**
	 * Check validity of whole config. Give up if fail at any level.
	 * 
	 * @throws ConfigException
	 *           when configuration invalid
	 */
	void verifyConfig() throws ConfigException {
		if(config == null) {
			throw new ConfigException("null configuration");
		}
		try {
			config.validateConfig();
		} catch(ConfigException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Retrieves the appropriate config_loader binary for the specified {@link NxsUsbor}.
	 */
	void verifyConfigLoader(NxsUsbor usbor) throws ConfigException {
		// A ConfigException here stops the download before anything is sent.
		cfgLoaderBin = ConfigPanel.getProperConfigLoader(this, usbor);
	}

	/**
	 * Checks that the {@link NxsUsbor} is valid and has good firmware.
	 * 
	 * @throws ConfigException
	 *           if Usbor not valid
	 */
	void verifyUsborValid(NxsUsbor usbor) throws ConfigException {
		if(usbor == null) {
			throw new ConfigException("null Usbor selection");
		}
		// The device must be both valid and have good firmware.
		if(!usbor.isValid() || !usbor.isFirmwareGood()) {
			String errMsg = "Usbor device cannot accept download right now.";
			JOptionPane.showMessageDialog(this, errMsg);
			throw new ConfigException("Usbor invalid");
		}
	}

}
