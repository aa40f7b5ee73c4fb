/*
 * Detail panel titled "ADC Sensor" that exposes its part as a CfgAdc.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgAdc;

public class AdcPanel extends PartPanel {

	public AdcPanel() {
	}
	
	public CfgAdc getAdc() {
		return (CfgAdc) part;
	}
	
	protected String getPartTypeDescription() {
		return "ADC Sensor";
	}
	
}
