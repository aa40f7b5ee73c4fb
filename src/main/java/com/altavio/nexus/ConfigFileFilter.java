package com.altavio.nexus;

import com.altavio.internal.RbxFileFilter;

import java.io.File;

/**
 * This is a RBX implementation of FileFilter for *.rbxUsborConfig files.
 *
 * This filter accepts directories and file names that match the
 * following patterns:
 *
 * <ul><li>*.rbxUsborConfig</li></ul>
 */
class ConfigFileFilter extends RbxFileFilter
{
    private static final String CONFIGURATION_EXTENSION = "rbxUsborConfig";
    /**
     * Created on first use. getInstance is synchronized, so only one instance is ever made.
     */
    private static ConfigFileFilter instance = null;

    /**
     * @return true if the specified file is accepted; false otherwise.
     */
    public boolean accept(File f)
    {
	// A null file is rejected.
	if (f != null) {
	    if (f.isDirectory()) {
		return true;
	    }

	    String extension = extractExtension(f);

	    // The match ignores case, so "a.RBXUSBORCONFIG" is accepted.
	    if (CONFIGURATION_EXTENSION.equalsIgnoreCase(extension)) {
		return true;
	    }
	}

	return false;
    }

    /**
	 * @return a File having the primary extension type.
	 */
	public static File ensurePrimaryExtension(File f)
	{
		// Uses the same extension that accept() checks.
		return ensureExtension(f, getPrimaryExtension());
	}

	/**
	 * @return a description of this FileFilter.
	 */
	public String getDescription() {
	    return "Usbor Configurations (*.rbxUsborConfig)";
    }

    public static synchronized ConfigFileFilter getInstance()
    {
	if (instance == null) {
	    instance = new ConfigFileFilter();
	}

	return instance;
    }

    public static String getPrimaryExtension()
    {
	return CONFIGURATION_EXTENSION;
    }

}
