/*
 * Tree node for a CfgAdc that uses the shared ADC detail panel and casts the config object and
 * panel back.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgAdc;

class AdcNode extends PartNode implements SensorNode {
	
	AdcNode(CfgAdc adc) {
		super(adc);
		setDetailPanel(ConfigTreePanel.pnlAdc.getClass().getName(), ConfigTreePanel.pnlAdc);
	}
	
	CfgAdc getAdc() {
		return (CfgAdc) getConfigObject();
	}
	
	AdcPanel getAdcPanel() {
			return (AdcPanel) getDetailPanel();
	}
	
}
