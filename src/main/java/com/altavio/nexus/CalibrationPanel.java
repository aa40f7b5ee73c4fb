/*
 * Swing maintenance panel that shows 34 calibration values for an NxsUsbor as spinners limited to
 * 0 to 255, labeled 1 to 32 and then vr and vd. setUsbor stores the device and loads its
 * calibration into the spinners. It enables the refresh and download buttons only when the device
 * exists, has good firmware and is valid. Download reads the spinner values on the calling thread
 * and sends them on a background thread, which reports failures in a dialog posted back to the
 * event thread. A download also sets a flag that requestsInfoPanel reports once.
 */
package com.altavio.nexus;

import com.altavio.internal.Thread_cp;
import com.altavio.internal.UsborException;
import com.altavio.usbor.NxsUsbor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class CalibrationPanel extends JPanel implements MaintenancePanel
{
    JLabel lblDownloadCalibration;
    JButton btnDownloadCalibration;
    JButton btnAll;
    JSpinner spnAll;
    JButton btnRefresh;
    /**
     * Fixed at 34 entries; downloadCalibration copies into a 34-element array, and
     * refreshFromUsbor caps its loop at 34.
     */
    JSpinner spinners[] = new JSpinner[34];
    private NxsUsbor usbor = null;
    /**
     * Set once a download thread is started and cleared by requestsInfoPanel, so each download
     * produces a single request.
     */
    private boolean switchToInfo = false;

	//Construct the panel
	public CalibrationPanel()
	{
		btnRefresh = new JButton();
		btnAll = new JButton();
		spnAll = new JSpinner();
		btnDownloadCalibration = new JButton();
		lblDownloadCalibration = new JLabel();
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void downloadCalibration()
	{
		if (usbor != null)
		{
			// Both buttons stay disabled while the upload runs; within this class only
			// refreshPanel turns them back on.
			this.btnRefresh.setEnabled(false);
			this.btnDownloadCalibration.setEnabled(false);
			final NxsUsbor ub = usbor;
			// Values are copied here so that the worker thread never reads the Swing spinners.
			final int[] newVals = new int[34];
			for (int ii=0; ii<spinners.length; ii++)
			{
				newVals[ii] = getValue(ii);
			}
			new Thread_cp(new Runnable() {
				public void run() {
					try
					{
						ub.updateCalibration(newVals);
					}
					catch (final UsborException ex) {
						// This catch runs on the worker thread, so the dialog is posted to the
						// event dispatch thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(CalibrationPanel.this,
									"Error downloading calibration to Usbor.\n\n" +
									"\"" + ex.getMessage() + "\"");
							}
						});
					}
				}
			}, "Usbor-Update Calibration").start();
			// Set as soon as the thread starts, whether or not the upload later fails.
			switchToInfo = true;
		}
	}
	
	public int getValue(int outputNdx)
	{
		// The cast relies on the SpinnerNumberModel installed in initConfig; outputNdx must be 0
		// to 33.
		return ((Number)spinners[outputNdx].getValue()).intValue();
	}
	
	//Component initialization
	private void initConfig() {
		this.btnRefresh.setText("Refresh Values from Usbor");
		this.btnAll.setText("Set All");
		this.spnAll.setModel(new SpinnerNumberModel(255, 0, 255, 1));
		Dimension d = new Dimension(45, 22);
		spnAll.setMinimumSize(d);
		spnAll.setPreferredSize(d);
		spnAll.setMaximumSize(d);
		this.btnDownloadCalibration.setText("Download Calibration to Usbor");
		this.lblDownloadCalibration.setText(" ");
		for (int ii=0; ii<spinners.length; ii++)
		{
			// Each spinner starts at 255, with range 0 to 255 and step 1.
			SpinnerModel sm = new SpinnerNumberModel(255, 0, 255, 1);
			spinners[ii] = new JSpinner(sm);
			spinners[ii].setMinimumSize(d);
			spinners[ii].setPreferredSize(d);
			spinners[ii].setMaximumSize(d);
		}
	}

	private void initDefaults() {
		this.btnRefresh.setEnabled(false);
		this.btnDownloadCalibration.setEnabled(false);
	}
	
	private void initHooks() {
		ButtonHandler buttonHandler = new ButtonHandler();
		this.btnRefresh.addActionListener(buttonHandler);
		this.btnAll.addActionListener(buttonHandler);
		this.btnDownloadCalibration.addActionListener(buttonHandler);
	}
	
	private void initLayout()
	{
		JPanel pnlSpinners = new JPanel();
		// With 5 rows the grid holds 40 cells: 34 spinner boxes plus the 6 blank labels added
		// below.
		pnlSpinners.setLayout(new GridLayout(5, 8, 0, 2));
		
		for (int ii=0; ii<spinners.length; ii++)
		{
			JLabel lbl = new JLabel(String.valueOf(ii+1));
			if (ii == 32)
			{
				lbl.setText("vr");
			}
			else if (ii == 33)
			{
				lbl.setText("vd");
			}

			JSpinner spn = spinners[ii];
			lbl.setAlignmentY(0.5f);
			spn.setAlignmentY(0.5f);

			Box box = Box.createHorizontalBox();
			box.add(Box.createHorizontalGlue());
			box.add(Box.createRigidArea(new Dimension(4,0)));
			box.add(lbl);
			box.add(Box.createRigidArea(new Dimension(2,0)));
			box.add(spinners[ii]);
			pnlSpinners.add(box);
		}

		// Six blank labels pad the 34 spinners out to the 40 cells of the 5 by 8 grid.
		for (int ii=0; ii<6; ii++)
		{
			JLabel lbl = new JLabel(" ");
			pnlSpinners.add(lbl);
		}
		
		JPanel pnlHolder = new JPanel();
		pnlHolder.add(pnlSpinners);
		
		this.btnRefresh.setAlignmentX(0.0f);
		this.btnDownloadCalibration.setAlignmentX(0.0f);
		
		Box boxDownloadCalibration = Box.createHorizontalBox();
        boxDownloadCalibration.setAlignmentX(0.0f);
		boxDownloadCalibration.add(btnDownloadCalibration);
		boxDownloadCalibration.add(Box.createRigidArea(new Dimension(4,0)));
		boxDownloadCalibration.add(lblDownloadCalibration);
		
		Box box = Box.createVerticalBox();
		box.add(btnRefresh);
		box.add(Box.createRigidArea(new Dimension(0, 4)));
		box.add(boxDownloadCalibration);

		Box boxAll = Box.createHorizontalBox();
		boxAll.add(btnAll);
		boxAll.add(Box.createRigidArea(new Dimension(4,0)));
		boxAll.add(spnAll);
		boxAll.setAlignmentX(0.0f);
		
		JPanel pnlInner = new JPanel();
		pnlInner.setLayout(new BorderLayout());
		pnlInner.add(box, BorderLayout.NORTH);
		pnlInner.add(pnlHolder, BorderLayout.CENTER);
		pnlInner.add(boxAll, BorderLayout.SOUTH);
		
		JScrollPane sp = new JScrollPane(pnlInner)
		{
			//never shrink below the preferred size
			public Dimension getMinimumSize()
			{
				return getPreferredSize();
			}
		};
		sp.setBorder(null);
		
		setLayout(new BorderLayout());
		add(sp, BorderLayout.CENTER);
		setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(4,4,4,4),
			BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(4,4,4,4)
			)
		));
	}
	
	//Component initialization
	private void jbInit() throws Exception  {
		// Setup initial conditions
		initConfig();
		// initConfig must run first because initLayout places the spinners it creates.
		initLayout();
		initHooks();
		// Runs last so the buttons start disabled until setUsbor calls refreshPanel.
		initDefaults();
	}
	
	private void refreshFromUsbor()
	{
		if (usbor != null && usbor.isFirmwareGood() && usbor.isValid())
		{
			int[] values = usbor.getCalibration();
			// Arrays longer than 34 are ignored entirely; shorter ones update only the leading
			// spinners, so 10 values change spinners 0 to 9 and leave the rest as they were.
			if (values != null && values.length <= 34)
			{
				for (int ii=0; ii<values.length && ii<34; ii++)
				{
					setValue(ii, values[ii]);
				}
			}
		}
	}

	public void refreshPanel()
	{
		boolean en = (usbor != null && usbor.isFirmwareGood() && usbor.isValid());
		// setEnabled is called only when the state actually changes.
		if (this.btnDownloadCalibration.isEnabled() != en)
			this.btnDownloadCalibration.setEnabled(en);
		if (this.btnRefresh.isEnabled() != en)
			this.btnRefresh.setEnabled(en);
	}
	
	boolean requestsInfoPanel()
	{
		// Read-and-clear: returns true once after a download starts, then false until the next
		// download.
		boolean info = switchToInfo;
		switchToInfo = false;
		return info;
	}
	
	private void setAll()
	{
		for (int ii=0; ii<spinners.length; ii++)
		{
			// For example, with spnAll at 128, all 34 spinners become 128.
			setValue(ii, ((Number)spnAll.getValue()).intValue());
		}
	}
	
	public void setUsbor(Object newDevice)
	{
		// Any other object, including null, clears the device, and refreshPanel then disables both
		// buttons.
		if (newDevice instanceof NxsUsbor)
		{
			usbor = (NxsUsbor)newDevice;
			refreshFromUsbor();
		}
		else
		{
			usbor = null;
		}
		refreshPanel();
	}
	
	public void setValue(int outputNdx, int value)
	{
		spinners[outputNdx].setValue(new Integer(value));
	}
	
	private class ButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// The handler is registered only on buttons, so the cast to JButton holds.
			JButton btn = (JButton)e.getSource();
			if (btn == btnRefresh)
			{
				refreshFromUsbor();
			}
			else if (btn == btnAll)
			{
				setAll();
			}
			else if (btn == btnDownloadCalibration)
			{
				downloadCalibration();
			}
		}
	}
}
