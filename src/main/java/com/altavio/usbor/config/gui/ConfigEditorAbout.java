package com.altavio.usbor.config.gui;

import com.altavio.internal.ui.AboutDialog;

import java.awt.Frame;

/**
 * Pretty much, just the Altavio standard "about" dialog box with the proper information plugged in.
 */
public class ConfigEditorAbout extends AboutDialog {

	/** Constructs from a parent */
	public ConfigEditorAbout(Frame parent) {
		super(parent);
		// Supplies the title and version that the about dialog shows.
		setAppInfo("Altavio(tm) Usbor Config Editor", "1.0.0");
	}

	/** Construct a <code>ConfigEditorAbout</code> */
	public ConfigEditorAbout() {
		this(null);
	}
	
}
