package com.altavio.usbor.config;

/**
* Simple notification when a name attribute changes.
*/
public interface NameChangeListener {

	/**
	 * Carries no arguments; listeners must re-read the name from the source.
	 */
	public void nameChanged();

}
