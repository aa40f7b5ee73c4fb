/*
 * Extends the common part editor with two integer fields for a quadrature sensor's maxLow and
 * minHigh values. Edits flow from the fields through propertyChange into the CfgQuadrature, and
 * refresh() copies the part's values back after the inherited fields are updated. Both directions
 * are gated by the ignoreUiEvents flag shared with PartPanel.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgQuadrature;

import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * UI panel to edit properties of a quadrature sensor.
 */
public class QuadPanel extends PartPanel implements PropertyChangeListener {
	JFormattedTextField txtMaxLow;
	JFormattedTextField txtMinHigh;

	// Constructors:

	public QuadPanel() {
		super();

		// Additional UI elements:

		NumberFormat fmt = NumberFormat.getIntegerInstance();
		fmt.setGroupingUsed(false);
		txtMaxLow = new JFormattedTextField(fmt);
		txtMaxLow.setHorizontalAlignment(SwingConstants.TRAILING);
		txtMinHigh = new JFormattedTextField(fmt);
		txtMinHigh.setHorizontalAlignment(SwingConstants.TRAILING);

		// Rows = maxLow, minHigh:

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 0;
		gbc.gridy = 3;
		pnlHeader.add(new JLabel(" Max Low: "), gbc);
		gbc.gridy = 4;
		pnlHeader.add(new JLabel(" Min High: "), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 1;
		gbc.gridy = 3;
		pnlHeader.add(txtMaxLow, gbc);
		gbc.gridy = 4;
		pnlHeader.add(txtMinHigh, gbc);

		// Event hooks:

		txtMaxLow.setValue(new Integer(0));
		txtMinHigh.setValue(new Integer(0));
		// The listeners are attached only after both fields hold their initial zero, so those
		// zeros are never written into a part.
		txtMaxLow.addPropertyChangeListener("value", this);
		txtMinHigh.addPropertyChangeListener("value", this);
	}

	// Protected methods:

	protected String getPartTypeDescription() {
		return "Quadrature Sensor";
	}

	// Public methods:

	public CfgQuadrature getQuad() {
		return (CfgQuadrature) part;
	}

	// Implementation of PropertyChangeListener:

	public void propertyChange(PropertyChangeEvent e) {
		if ((!ignoreUiEvents) && (part != null)) {
			JFormattedTextField src = (JFormattedTextField) e.getSource();
			if (src == txtMaxLow) {
				// The value is read as a Number because the integer format may yield a Long rather
				// than an Integer.
				getQuad().setMaxLow(((Number) txtMaxLow.getValue()).intValue());
			} else if (src == txtMinHigh) {
				getQuad().setMinHigh(((Number) txtMinHigh.getValue()).intValue());
			}
		}
	}

	// Overrides:

	/**
	 * PartPanel.refresh() override. Update sensor-specific fields after calling
	 * superclass refresh() method.
	 */
	public void refresh() {
		super.refresh();
		if (part == null)
			return;
		// super.refresh() clears ignoreUiEvents on return, so it is raised again to keep the
		// setValue calls below from being written back to the part through propertyChange.
		ignoreUiEvents = true;
		int newMaxLow = getQuad().getMaxLow();
		if (newMaxLow != ((Number) txtMaxLow.getValue()).intValue())
			txtMaxLow.setValue(new Integer(newMaxLow));
		int newMinHigh = getQuad().getMinHigh();
		if (newMinHigh != ((Number) txtMinHigh.getValue()).intValue())
			txtMinHigh.setValue(new Integer(newMinHigh));
		ignoreUiEvents = false;
	}

}
