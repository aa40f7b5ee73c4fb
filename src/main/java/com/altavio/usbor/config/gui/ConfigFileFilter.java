package com.altavio.usbor.config.gui;

import com.altavio.internal.RbxFileFilter;

import java.io.File;

/**
 * A singleton that handles {@code *.rbxUsborConfig} files.
 */
class ConfigFileFilter extends RbxFileFilter {

	// *** Constants
	/** The extension used for all configuration files. */
	private static final String CONFIGURATION_EXTENSION = "rbxUsborConfig";


	// *** Members
	/**
	 * The singleton instance of this filter.
	 */
	private static ConfigFileFilter instance = null;


	// *** Additional methods specific to FileFilter subclass.

	/**
	 * {@inheritDoc}
	 */
	public boolean accept(File f) {

		// Always allow to pass directories because these might contain configs.
		if (f != null) {

			// Directories always pass, so a file chooser can browse into them.
			if(f.isDirectory()) {
				return true;
			}

			// Inspect the extension.
			String extension = extractExtension(f);
			// Case-insensitive, so an upper-case extension is accepted too.
			if(CONFIGURATION_EXTENSION.equalsIgnoreCase(extension)) {
				return true;
			}

		}
		// A null file is rejected.
		return false;
	}


	// *** STATIC METHODS

	/**
	 * <p>Assure that the specified file has got the proper, primary extension for a Usbor
	 * configuration file. 
	 * 
	 * @param f the file to convert
	 * @return a file that has got the primary extension for a config file.
	 */
	public static File ensurePrimaryExtension(File f) {
		// Uses the same extension that accept checks, so a file saved this way passes the filter.
		return ensureExtension(f, getPrimaryExtension());
	}

	/**
	 * Retrieves the description of the file type that this filter accepts.
	 * 
	 * @return a description of this file filter
	 */
	public String getDescription() {
		return "Usbor Configurations (*." + CONFIGURATION_EXTENSION + ")";
	}

	/**
	 * Retrieves the singleton instance of this file filter.
	 * 
	 * @return the singleton instance of this filter
	 */
	public static synchronized ConfigFileFilter getInstance() {
		// Synchronized so that concurrent first calls create only one instance.
		if (instance == null) {
			instance = new ConfigFileFilter();
		}
		return instance;
	}

	/**
	 * Retrieves the extension this filter considers the default extension.
	 * 
	 * @return the default extension for configuration files.
	 */
	public static String getPrimaryExtension() {
		return CONFIGURATION_EXTENSION;
	}

}
