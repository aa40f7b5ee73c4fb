package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.config.CfgAdc;
import com.altavio.usbor.config.CfgChangeListener;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgOutput;
import com.altavio.usbor.config.CfgPart;
import com.altavio.usbor.config.CfgPod;
import com.altavio.usbor.config.CfgQuadrature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base class for UI panels which allow editing the properties of configurable
 * uprocessor pod parts.
 */
public abstract class PartPanel extends JPanel implements
		RbxDetailPanel, CfgChangeListener, ChangeListener, DocumentListener {
	/**
	 * Compared with the new part's config in setConfigObject() to decide whether the port
	 * spinner's model is rebuilt.
	 */
	private CfgConfig config = null;
	/**
	 * Set while this panel writes to the part, so the resulting dataChanged() does not call
	 * refresh() and rewrite the field being edited.
	 */
	protected boolean ignoreConfigEvents = false;
	/**
	 * Set while refresh() fills the fields, so listeners do not write those values back into the
	 * part.
	 */
	protected boolean ignoreUiEvents = false;
	private Color labelFgDefault;
	StyledLabel lblPartType = new StyledLabel(Font.BOLD);
	protected CfgPart part;
	JPanel pnlHeader = new JPanel();
	IdAndCostPanel pnlIdAndCost = new IdAndCostPanel();
	JSpinner spnPort = new JSpinner();
	JTextField txtName = new JTextField();

	// Constructors:

	protected PartPanel() {
		super();
		ignoreConfigEvents = false;
		ignoreUiEvents = false;
		try {
			// jbInit() calls the abstract getPartTypeDescription() before subclass fields are
			// initialized, so implementations must not depend on subclass state.
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ignoreConfigEvents = false;
		ignoreUiEvents = false;
	}

	// Implementation of DocumentListener:

	/**
	 * DocumentListener override. Do nothing.
	 */
	public void changedUpdate(DocumentEvent e) {
	}

	// Protected methods:

	/**
	 * Convenience method - Return a properly-created SpinnerNumberModel for the
	 * spnPort spinner.
	 * 
	 * @see #spnPort
	 */
	protected SpinnerModel createPortSpinnerModel() {
		// With no part or no pod, the spinner allows only port 1.
		int def = 1;
		int max = 1;
		int ivl = 1;
		if (part != null) {
			CfgPod pod = part.getPod();
			if (pod != null) {
				def = part.getPort();
				CfgConfig cfg = pod.getConfig();
				if (part instanceof CfgOutput) {
					max = cfg.getOutputPortCount();
				} else if (part instanceof CfgAdc) {
					max = cfg.getAdcPortCount();
				} else if (part instanceof CfgQuadrature) {
					// Each quadrature sensor takes two pins, so three quad ports give pins 1 to 6,
					// stepped 1, 3, 5.
					max = cfg.getQuadPortCount() * 2;
					ivl = 2;
				}
			}
		}
		// SpinnerNumberModel throws IllegalArgumentException unless 1 <= def <= max, so the part's
		// port must already lie in range.
		return new SpinnerNumberModel(def, 1, max, ivl);
	}

	// Implementation of CfgChangeListener:

	/**
	 * CfgChangeListener override. Refresh the UI to reflect any reported data
	 * model changes.
	 */
	public void dataChanged(Object source) {
		// Model changes made by this panel are skipped, since the fields already hold those
		// values.
		if (!ignoreConfigEvents)
			refresh();
	}

	// Implementation of RbxDetailPanel:

	public Object getConfigObject() {
		return part;
	}

	// Public methods:

	public String getName() {
		// Overrides Component.getName(), so this panel's component name is the current text of the
		// name field.
		return txtName.getText();
	}

	// Protected methods (cont.):

	protected abstract String getPartTypeDescription();

	// Private events:

	private void handleNameChanged() {
		if ((!ignoreUiEvents) && (part != null)) {
			// Setting the name fires dataChanged(). A refresh() at this point would call setText()
			// while the document is still notifying, which Swing rejects with
			// IllegalStateException.
			ignoreConfigEvents = true;
			part.setName(getName());
			ignoreConfigEvents = false;
		}
	}

	// Private initialization:

	private void initConfig() {
		lblPartType.setText(getPartTypeDescription());
		txtName.setHorizontalAlignment(SwingConstants.TRAILING);
		labelFgDefault = UIManager.getColor("Label.foreground");
		if (labelFgDefault == null) {
			labelFgDefault = Color.black;
		}
	}

	private void initDefaults() {
	}

	private void initHooks() {
		txtName.getDocument().addDocumentListener(this);
		spnPort.addChangeListener(this);
	}

	private void initLayout() {
		pnlHeader.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pnlHeader.setLayout(new GridBagLayout());

		// Row = Part type:

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		pnlHeader.add(lblPartType, gbc);

		// Rows = Name, Port:

		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		pnlHeader.add(new JLabel(" Name: "), gbc);
		gbc.gridy = 2;
		pnlHeader.add(new JLabel(" Phy Port (Pin): "), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 1;
		gbc.gridy = 1;
		pnlHeader.add(txtName, gbc);
		gbc.gridy = 2;
		pnlHeader.add(spnPort, gbc);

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
	 * Update all common UI fields to match the config data model.
	 */
	public void refresh() {
		// A panel with no part keeps whatever the fields last showed.
		if (part == null)
			return;
		ignoreUiEvents = true;
		pnlIdAndCost.setId(part.getId());
		pnlIdAndCost.setRomCost(part.getRomCost());
		pnlIdAndCost.setRamCost(part.getRamCost());
		txtName.setText(part.getName());
		int newPort = part.getPort();
		// The spinner is set only when the port differs, which avoids an extra change event.
		if (newPort != ((Number) spnPort.getValue()).intValue())
			spnPort.setValue(new Integer(newPort));
		ignoreUiEvents = false;
	}

	/**
	 * Defers refresh() until the current event has been handled, for callers that are inside a
	 * listener notification.
	 */
	protected void refreshLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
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
		// A null argument also fails the instanceof test, so a panel cannot be cleared this way.
		if (!(cfgObj instanceof CfgPart))
			return;
		CfgPart newPart = (CfgPart) cfgObj;
		CfgPart oldPart = part;
		part = newPart;
		if (oldPart != null) {
			// Only the displayed part may drive refresh(), so the listener moves from the old part
			// to the new one.
			oldPart.removeChangeListener(this);
		}
		if (newPart != null) {
			part.addChangeListener(this);
			CfgConfig newConfig = part.getConfig();
			if (config != newConfig) {
				// Rebuilt before refresh() so the port is set within the range for the new part's
				// type and pod.
				spnPort.setModel(createPortSpinnerModel());

			}
		}
		refresh();
	}

	/**
	 * Display or clear conflict alert.
	 */
	public void setNameConflict(boolean conflict) {
		Color color = conflict ? UiUtils.RED_ALERT : labelFgDefault;
		// Colors are compared by reference. An equal color held in a different object is simply
		// set again.
		if (txtName.getForeground() != color)
			txtName.setForeground(color);
	}

	/**
	 * Display or clear conflict alert.
	 */
	public void setPortConflict(boolean conflict) {
		Color color = conflict ? UiUtils.RED_ALERT : labelFgDefault;
		JComponent editor = spnPort.getEditor();
		// Only the default spinner editors expose a text field. Other editors get no alert color.
		if (editor instanceof JSpinner.DefaultEditor) {
			JTextField txt = ((JSpinner.DefaultEditor) editor).getTextField();
			if (txt.getForeground() != color)
				txt.setForeground(color);
		}
	}

	// Implementation of ChangeListener:

	/**
	 * ChangeListener override. Handle changes to the port number.
	 */
	public void stateChanged(ChangeEvent e) {
		if ((!ignoreUiEvents) && (part != null)) {
			ignoreConfigEvents = true;
			int port = ((Number) spnPort.getValue()).intValue();
			// A typed even value such as 4 becomes 3. setValue() fires this method again with the
			// odd value, and that second call stores the port and clears ignoreConfigEvents.
			if ((part instanceof CfgQuadrature) && (port % 2 == 0)) {
				// Quads must start at an odd numbered port.
				// Cycle down to next valid port.
				port--;
				spnPort.setValue(new Integer(port));
			} else {
				part.setPort(port);
				ignoreConfigEvents = false;
				refresh();
			}
		}
	}

	// Overrides:

	public String toString() {
		return getName();
	}

	public void updateUI() {
		super.updateUI();
	}

}
