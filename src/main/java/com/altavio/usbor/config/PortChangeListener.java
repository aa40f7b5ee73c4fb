package com.altavio.usbor.config;

/**
* Simple notification when a port attribute changes.
*/
public interface PortChangeListener {

	/**
	 * Carries no arguments; listeners must re-read the port from the source.
	 */
	public void portChanged();

}
