/*
 * File chooser filter that accepts directories and files whose extension matches rbxUsborBin,
 * ignoring case. One instance is shared through a lazily created singleton, and
 * ensurePrimaryExtension passes that extension to the inherited ensureExtension.
 */
package com.altavio.nexus;

import com.altavio.internal.RbxFileFilter;

import java.io.File;

class BinaryFileFilter extends RbxFileFilter
{
	private static final String BINARY_EXTENSION = "rbxUsborBin";
	private static BinaryFileFilter instance = null;

	public boolean accept(File f)
	{
		// A null file is rejected.
		if (f != null)
		{
			if (f.isDirectory())
			{
				return true;
			}

			String extension = extractExtension(f);
			if (BINARY_EXTENSION.equalsIgnoreCase(extension))
			{
					return true;
			}
		}
		return false;
	}
	
	public static File ensurePrimaryExtension(File f)
	{
		return ensureExtension(f, getPrimaryExtension());
	}

	//The description of this filter
	public String getDescription()
	{
		return "Usbor Binary Files (*." + BINARY_EXTENSION + ")";
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized BinaryFileFilter getInstance()
	{
		if (instance == null)
		{
			instance = new BinaryFileFilter();
		}
		return instance;
	}
	
	public static String getPrimaryExtension()
	{
		return BINARY_EXTENSION;
	}
	
}
