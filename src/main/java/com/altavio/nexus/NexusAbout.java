package com.altavio.nexus;

import com.altavio.internal.ui.AboutDialog;

import java.awt.Frame;

/**
 *  Displays an "About Nexus" dialog box.
 *  @see com.altavio.internal.ui.AboutDialog
 */
public class NexusAbout extends AboutDialog
{
	public NexusAbout(Frame parent)
	{
		super(parent);
		// The title is shown with the Nexus version string.
		setAppInfo("Altavio(tm) Usbor Nexus", Nexus.NEXUS_VER_STR);
	}

	public NexusAbout()
	{
		this(null);
	}
}
