package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.config.CfgChangeListener;
import com.altavio.usbor.config.CfgPod;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * UI panel to edit properties of a pod.
 */
public class PodPanel extends JPanel implements
		RbxDetailPanel, CfgChangeListener, DocumentListener {
	/**
	 * Config events are followed from the start, as in PartPanel. Name edits reach the pod only
	 * after refresh() has cleared ignoreUiEvents.
	 */
	protected boolean ignoreConfigEvents = false;
	protected boolean ignoreUiEvents = true;
	private Color labelFgDefault;
	StyledLabel lblPartType = new StyledLabel(Font.BOLD);
	CfgPod pod = null;
	JTextField txtName = new JTextField();
	IdAndCostPanel pnlIdAndCost = new IdAndCostPanel();

	// Constructors:

	public PodPanel() {
		super();
		ignoreConfigEvents = false;
		ignoreUiEvents = true;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Implementation of DocumentListener:

	/**
	 * DocumentListener override. Do nothing.
	 */
	public void changedUpdate(DocumentEvent e) {
	}

	// Implementation of CfgChangeListener:

	/**
	 * CfgChangeListener override. Refresh the UI to reflect any reported data
	 * model changes.
	 */
	public void dataChanged(Object cfgObject) {
		if (!ignoreConfigEvents)
			refresh();
	}

	// Implementation of RbxDetailPanel:

	public Object getConfigObject() {
		return pod;
	}

	// Public methods:

	public String getName() {
		return txtName.getText();
	}

	public CfgPod getPod() {
		return pod;
	}

	// Private events:

	private void handleNameChanged() {
		// Pod counterpart of PartPanel.handleNameChanged(). ignoreConfigEvents stops dataChanged()
		// from calling setText() during a document notification.
		if ((!ignoreUiEvents) && (pod != null)) {
			ignoreConfigEvents = true;
			pod.setName(getName());
			ignoreConfigEvents = false;
		}
	}

	// Private initialization:

	private void initConfig() {
		// Fixed text, because this panel only shows pods.
		lblPartType.setText("Pod (Robot, Organ, ...)");
		txtName.setHorizontalAlignment(SwingConstants.TRAILING);
		// Look and feels may not define this key. Black is the fallback so the conflict alert can
		// always be turned off.
		labelFgDefault = UIManager.getColor("Label.foreground");
		if (labelFgDefault == null) {
			labelFgDefault = Color.black;
		}
	}

	private void initDefaults() {
	}

	private void initHooks() {
		txtName.getDocument().addDocumentListener(this);
	}

	private void initLayout() {
		JPanel pnlHeader = new JPanel();
		pnlHeader.setLayout(new GridBagLayout());
		pnlHeader.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Row = Part type:

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		pnlHeader.add(lblPartType, gbc);

		// Row = Name:

		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		pnlHeader.add(new JLabel(" Name: "), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridx = 1;
		gbc.gridy = 1;
		pnlHeader.add(txtName, gbc);

		setLayout(new BorderLayout());

		add(pnlHeader, BorderLayout.NORTH);
		add(pnlIdAndCost, BorderLayout.SOUTH);
	}

	// Implementation of DocumentListener (cont.):

	/**
	 * DocumentListener override. Inserted text => new name.
	 */
	public void insertUpdate(DocumentEvent e) {
		handleNameChanged();
	}

	private void jbInit() throws Exception {
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}

	// Implementation of RbxDetailPanel (cont.):

	/**
	 * Update all UI fields to match the config data model.
	 */
	public void refresh() {
		if (pod != null) {
			ignoreUiEvents = true;
			pnlIdAndCost.setId(pod.getId());
			pnlIdAndCost.setRomCost(pod.getRomCost());
			pnlIdAndCost.setRamCost(pod.getRamCost());
			// The flag stays set during setText(), so handleNameChanged() does not write the name
			// straight back to the pod.
			txtName.setText(pod.getName());
			ignoreUiEvents = false;
		}
	}

	// Implementation of DocumentListener (cont.):

	/**
	 * DocumentListener override. Removed text => new name.
	 */
	public void removeUpdate(DocumentEvent e) {
		handleNameChanged();
	}

	// Implementation of RbxDetailPanel (cont.):

	public void setConfigObject(Object cfgObj) {
		// A null argument also fails the instanceof test and is ignored.
		if (!(cfgObj instanceof CfgPod))
			return;
		CfgPod newPod = (CfgPod) cfgObj;
		CfgPod oldPod = pod;
		pod = newPod;
		if (oldPod != null) {
			// The listener moves to the new pod, so only the pod being shown triggers refresh().
			oldPod.removeChangeListener(this);
		}
		if (newPod != null) {
			pod.addChangeListener(this);
		}
	}

	/**
	 * Display or clear conflict alert.
	 */
	public void setNameConflict(boolean conflict) {
		Color color = conflict ? UiUtils.RED_ALERT : labelFgDefault;
		if (txtName.getForeground() != color)
			txtName.setForeground(color);
	}

	/**
	 * Display or clear conflict alert.
	 */
	public void setPortConflict(boolean conflict) {
		// Pods have no "ports" (as in assigned hardware pins), so we do nothing
		// here:
	}

	public String toString() {
		return getName();
	}

}
