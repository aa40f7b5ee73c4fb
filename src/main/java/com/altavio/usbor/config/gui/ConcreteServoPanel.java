package com.altavio.usbor.config.gui;

import com.altavio.usbor.ServoProperty;
import com.altavio.usbor.config.CfgAbstractServo;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgServo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A UI for viewing and editing CfgServo properties. Depends on a CfgConfig object and
 * CfgServo object to be supplied before calling {@link #refresh()}. The CfgConfig is used only for
 * the purpose of parent assignment.
 */
abstract public class ConcreteServoPanel extends PartPanel implements ItemListener,
		PropertyChangeListener {
	// *** MEMBER FIELDS
	/**
	 * Used to select the parent of this CfgServo.
	 */
	JComboBox cmbParent = new JComboBox();

	/**
	 * The configuration of the servo, used to fill the parent combo box.
	 */
	CfgConfig config = null;

	/**
	 * A panel for each of the servo properties associated with this concrete servo.
	 */
	ConcretePropertyPanel[] propPanels = new ConcretePropertyPanel[7];

	/**
	 * The "decel tracks accel" feature panel.
	 */
	ConcreteFeaturePanel accDecPanel = new ConcreteFeaturePanel("decel tracks accel");
	/**
	 * The absolute-positioning feature panel.
	 */
	ConcreteFeaturePanel absiPanel = new ConcreteFeaturePanel("absi");

	/**
	 * Created in initConfig, so this stays null until the constructor has run jbInit.
	 */
	JScrollPane scrollPane = null;

	/**
	 * The panel containing the concrete properties, shown within the scroll pane.
	 */
	JPanel pnlProps = new JPanel();

	/** Construct a ConcreteServoPanel and sets the content pane */
	public ConcreteServoPanel() {
		// A setup exception is only printed, so the constructor still returns a panel even if
		// setup stopped partway.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// *** METHODS

	/**
	 * A helpful routine that retrieves the panel representing the specified servo property.
	 * 
	 * @param prop
	 *          a {@link ServoProperty} whose ConcretePropertyPanel is desired.
	 * @return a concrete property panel; never <code>null</code>.
	 */
	private ConcretePropertyPanel getPropertyPanel(ServoProperty prop) {
		int index = prop.getIndex() - ServoProperty.MINPOS.getIndex();
		if (index < 0 || index > 7) {
			throw new RuntimeException("Invalid servo property: " + prop.getName());
		}
		return propPanels[index];
	}

	/**
	 * Retrieves the CfgServo for which this UI is responsible. Returns null if none available.
	 * 
	 * @return the configuration part
	 */
	public CfgServo getServo() {
		// Unchecked cast. setConfigObject here forwards only CfgServo instances to the superclass.
		return (CfgServo) part;
	}

	/**
	 * Sets up the property panels and the {@link JScrollPane} that displays them.
	 */
	private void initConfig() {
		scrollPane = new JScrollPane(pnlProps);
		// Scrolls 10 pixels per arrow click instead of one, since the panel in the view supplies
		// no increment of its own.
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);

		// Init 7 generic concrete property panels, with labels.
		propPanels[0] = new ConcretePropertyPanel(ServoProperty.INITPOS);
		propPanels[1] = new ConcretePropertyPanel(ServoProperty.MINPOS);
		propPanels[2] = new ConcretePropertyPanel(ServoProperty.MAXPOS);
		propPanels[3] = new ConcretePropertyPanel(ServoProperty.P0POS);
		propPanels[4] = new ConcretePropertyPanel(ServoProperty.MAXSPD);
		propPanels[5] = new ConcretePropertyPanel(ServoProperty.ACCEL);
		propPanels[6] = new ConcretePropertyPanel(ServoProperty.DECEL);
		// refresh disables this panel while decel tracks accel.
		decelPanel = propPanels[6];

		scrollPane.setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * Initializes the content pane's default state and values.
	 */
	private void initDefaults() {
	}

	/** The {@link JPanel} displaying the decel property */
	ConcretePropertyPanel decelPanel;

	/**
	 * Must run after initConfig, because it walks propPanels and would throw on a null entry.
	 */
	private void initHooks() {
		cmbParent.addItemListener(this);

		// Set up generic property event handling.
		for (int ii = 0; ii < propPanels.length; ii++) {
			// Every property panel reports edits under "servoPropConfig", and propertyChange
			// dispatches on that name.
			propPanels[ii].addPropertyChangeListener("servoPropConfig", this);
		}
		// Both feature panels use the same name, so propertyChange tells them apart by identity.
		absiPanel.addPropertyChangeListener("feature", this);
		accDecPanel.addPropertyChangeListener("feature", this);
	}

	/**
	 * Initializes the content pane's GUI layout and labels.
	 */
	private void initLayout() {

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 3;
		pnlHeader.add(new JLabel(" Parent Servo: "), gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.;
		gbc.gridx = 1;
		gbc.gridy = 3;
		pnlHeader.add(cmbParent, gbc);

		pnlProps.setLayout(new GridBagLayout());

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		// RELATIVE puts each added component in the next row of column 0, so the add order is the
		// display order: seven properties, then the two feature panels.
		gbc.gridy = GridBagConstraints.RELATIVE;
		for (int ii = 0; ii < propPanels.length; ii++) {
			pnlProps.add(propPanels[ii], gbc);
		}
		pnlProps.add(accDecPanel, gbc);
		pnlProps.add(absiPanel, gbc);

		// Reserves room for both scrollbars so they don't cover the property rows.
		int sbW = scrollPane.getVerticalScrollBar().getMinimumSize().width;
		int sbH = scrollPane.getHorizontalScrollBar().getMinimumSize().height;
		// Count on the preferred size of the property list.
		// Allow for slight mis-estimate.
		int propW = pnlProps.getPreferredSize().width;
		// The height comes from one property row, not the whole list. For example, a 40-pixel row
		// and a 17-pixel bar give 140 + 17 + 10 = 167 pixels. This must run after pnlProps is
		// filled, because its preferred width is read above.
		int propH = propPanels[0].getPreferredSize().height;
		scrollPane.setPreferredSize(new Dimension(propW + sbW + 10, (int) (propH * 3.5) + sbH + 10));

		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * See if the source is the parent combo, then take the appropriate action.
	 * 
	 * @param e
	 *          the selection event
	 */
	public void itemStateChanged(ItemEvent e) {
		// refresh sets ignoreUiEvents while it writes the controls, so its own selection changes
		// are not written back to the servo.
		if (ignoreUiEvents || part == null) {
			return;
		}
		// A selection change also fires DESELECTED for the old item. Acting only on SELECTED
		// avoids a second refresh.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// Silences config notifications during the edit. The refresh below then redraws once.
			ignoreConfigEvents = true;
			if (e.getSource() == cmbParent) {
				String parentName = cmbParent.getSelectedItem().toString();
				if (config != null) {
					CfgAbstractServo parent = config.getAbstractServo(parentName);
					if (parent != null) {
						CfgServo servo = (CfgServo) part;
						if (servo.getParent() != parent) {
							// only do it if it's really changed
							servo.setParent(parent);
							// The chosen parent also becomes the config's default abstract servo.
							config.setDefaultAbstractServo(parent);
						}
					}
				}
			}
			ignoreConfigEvents = false;
			refresh();
		}
	}

	/**
	 * Perform component instantiation; initialize panel set up, layout, defaults and hooks.
	 * 
	 * @throws Exception
	 *           if a component cannot be set up for some reason.
	 */
	private void jbInit() throws Exception {
		// Order matters: initConfig builds the panels and scroll pane that initLayout sizes and
		// initHooks attaches to.
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}

	/**
	 * Handle firings from the ConcretePropertyPanels and ConcreteFeaturePanels. This event listener
	 * just forwards the events to the underlying CfgServo.
	 * 
	 * @param e
	 *          the event from one of the property panels
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if (ignoreUiEvents || part == null) {
			return;
		}
		CfgServo servo = getServo();

		// prevent UI refresh resulting from config change
		ignoreConfigEvents = true;

		// Handle generic property events
		String beanPropName = e.getPropertyName();
		if ("servoPropConfig".equals(beanPropName)) {
			// Only the property panels fire this name at this listener, so the cast holds.
			ConcretePropertyPanel propPanel = (ConcretePropertyPanel) e.getSource();
			ServoProperty servoProp = propPanel.getProperty();
			boolean override = propPanel.isOverrideSelected();
			// Inheriting is the inverse of override. Type and value are written only when
			// overriding, so an inherited property keeps its stored raw override values.
			servo.setInheritsProperty(servoProp, !override);
			if (override) {
				//  Set the override property type and also the override property value.
				boolean isVar = propPanel.isVarSelected(false);
				servo.setPropertyType(servoProp, isVar);
				// A variable-type property has no constant value to store.
				if (!isVar) {
					int constValue = propPanel.getConstValue(false);
					servo.setPropertyValue(servoProp, constValue);
				}
			}
		}
		// Handle feature panel events, dispatching on panel identity.
		else if ("feature".equals(beanPropName)) {
			ConcreteFeaturePanel featurePanel = (ConcreteFeaturePanel) e.getSource();
			boolean override = featurePanel.isOverrideSelected();

			// A feature panel other than absiPanel or accDecPanel falls through unchanged.
			boolean featureEnabled = featurePanel.isFeatureEnabled(false);
			if (featurePanel == absiPanel) {
				servo.setInheritsAbsiEnabled(!override);
				if (override) {
					servo.setAbsiEnabled(featureEnabled);
				}
			} else if (featurePanel == accDecPanel) {
				servo.setInheritsDecelTracksAccel(!override);
				if (override) {
					servo.setDecelTracksAccel(featureEnabled);
				}
			}
		}
		// reenable UI refreshes
		ignoreConfigEvents = false;
		// Redraws every control from the servo after the change.
		refresh();
	}

	/**
	 * Refreshes the entire UI based on the underlying model ({@link CfgServo}).
	 */
	public void refresh() {
		super.refresh();
		if (part == null) {
			return;
		}
		CfgServo servo = getServo();
		// Blocks itemStateChanged and propertyChange while controls are set in code. It must be
		// cleared at the end, or every later user edit is dropped.
		ignoreUiEvents = true;

		// Set available parent servos.
		if (config != null) {
			// The names are rebuilt before selecting, so the current parent's name is present in
			// the combo.
			setAvailableParents(config.getAbstractServoNames());
		}

		CfgAbstractServo parent = servo.getParent();
		cmbParent.setSelectedItem(parent.getName());

		// Refresh each property.
		for (int ii = 0; ii < propPanels.length; ii++) {
			ConcretePropertyPanel propPanel = propPanels[ii];
			ServoProperty prop = propPanels[ii].getProperty();

			// First, configure parent portion for this property.
			propPanel.setConstValue(true, parent.getPropertyValue(prop));
			propPanel.setConstSelected(true, parent.isPropertyConst(prop));
			propPanel.setVarSelected(true, parent.isPropertyVar(prop));

			// Now, configure servo's override properties.
			propPanel.setConstValue(false, servo.getPropertyValueRaw(prop));
			propPanel.setConstSelected(false, servo.isPropertyConstRaw(prop));
			propPanel.setVarSelected(false, servo.isPropertyVarRaw(prop));

			boolean inherits = servo.inheritsProperty(prop);
			propPanel.setInheritSelected(inherits);
			// Inherit and override are always set as opposite selections.
			propPanel.setOverrideSelected(!inherits);
		}

		//  Refresh the absolute-position control.
		absiPanel.setFeatureEnabled(true, parent.isAbsiEnabled());
		absiPanel.setFeatureEnabled(false, servo.isAbsiEnabledRaw());
		boolean inherits = servo.inheritsAbsiEnabled();
		absiPanel.setInheritSelected(inherits);
		absiPanel.setOverrideSelected(!inherits);

		// Refresh the decelTracksAccel control.
		accDecPanel.setFeatureEnabled(true, parent.getDecelTracksAccel());
		accDecPanel.setFeatureEnabled(false, servo.getDecelTracksAccelRaw());
		inherits = servo.inheritsDecelTracksAccel();
		accDecPanel.setInheritSelected(inherits);
		accDecPanel.setOverrideSelected(!inherits);

		// Disable decel if it tracks accel.
		decelPanel.setEnabled(!servo.getDecelTracksAccel());

		ignoreUiEvents = false;
	}

	/**
	 * A helper method to set the list of available parents.
	 * 
	 * @param parentNames
	 *          is an array of names of available parents.
	 */
	private void setAvailableParents(String[] parentNames) {
		// cmbParent was built with the no-argument JComboBox constructor, so its model is a
		// DefaultComboBoxModel.
		DefaultComboBoxModel model = (DefaultComboBoxModel) cmbParent.getModel();
		String selectedName = (String) model.getSelectedItem();

		// Remove all of the old items not in list.
		for (int ii = 0; ii < model.getSize();) {
			String s = (String) model.getElementAt(ii);
			boolean needRemove = true;
			for (int jj = 0; jj < parentNames.length; jj++) {
				if (s.equals(parentNames[jj])) {
					needRemove = false;
					break;
				}
			}
			if (needRemove) {
				model.removeElement(s);
				// don't increase index - remove shifts.
				if (s.equals(selectedName)) {
					// A removed selection is not restored below.
					selectedName = null;
				}
			} else {
				ii++;
			}
		}

		// Now add new items.
		for (int parentIdx = 0; parentIdx < parentNames.length; parentIdx++) {
			String s = parentNames[parentIdx];
			boolean needAdd = true;
			for (int jj = 0; jj < model.getSize(); jj++) {
				if (s.equals(model.getElementAt(jj))) {
					needAdd = false;
					break;
				}
			}
			if (needAdd) {
				// New names are appended in parentNames order.
				model.addElement(s);
			}
		}

		// Restores the selection that removals or the first addElement may have moved.
		if (selectedName != null) {
			model.setSelectedItem(selectedName);
		}
	}

	/**
	 * <p>Set the configuration part.
	 * <p>This is also responsible for getting the config object.
	 * 
	 * @param cfgObj
	 *          a {@link CfgServo}
	 */
	public void setConfigObject(Object cfgObj) {
		// Any other object is ignored: neither config nor the part changes.
		if (!(cfgObj instanceof CfgServo)) {
			return;
		}

		// config is taken from the servo before the superclass receives the part.
		config = ((CfgServo) cfgObj).getConfig();

		super.setConfigObject(cfgObj);
	}

}
