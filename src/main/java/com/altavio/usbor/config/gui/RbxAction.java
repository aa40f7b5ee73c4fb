/*
 * Helpers that fill a Swing Action's name, tooltip, mnemonic and accelerator, either as static
 * methods for any Action or as instance shortcuts on the action itself.
 */
package com.altavio.usbor.config.gui;

import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public abstract class RbxAction extends AbstractAction {

	// Protected methods:

	protected void setAccelerator(int key, int mask) {
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, mask));
	}

	// Public static methods:

	public static void setActionParams(Action action, String name, String toolTip,
			int mnemonic, int accelerator) {
		action.putValue(Action.NAME, name);
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		// -1 means "none" for both mnemonic and accelerator.
		Integer mne = null;
		// Passing null for MNEMONIC_KEY or ACCELERATOR_KEY clears any earlier value; an
		// accelerator given here is always bound with the Ctrl modifier, unlike setAccelerator,
		// which takes its own mask.
		if (mnemonic != -1)
			mne = new Integer(mnemonic);
		action.putValue(Action.MNEMONIC_KEY, mne);
		KeyStroke acc = null;
		if (accelerator != -1)
			acc = KeyStroke.getKeyStroke(accelerator, InputEvent.CTRL_MASK);
		action.putValue(Action.ACCELERATOR_KEY, acc);
	}

	public static void setActionParams(Action action, String name, int mnemonic,
			int accelerator) {
		// Overloads without a tooltip reuse the name as the tooltip.
		setActionParams(action, name, name, mnemonic, accelerator);
	}

	protected void setActionParams(String name, String toolTip, int mnemonic,
			int accelerator) {
		setActionParams(this, name, toolTip, mnemonic, accelerator);
	}

	protected void setActionParams(String name, int mnemonic, int accelerator) {
		setActionParams(this, name, name, mnemonic, accelerator);
	}

	// Public methods:

	public void setText(String text) {
		putValue(Action.NAME, text);
	}
}
