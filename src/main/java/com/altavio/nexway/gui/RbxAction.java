package com.altavio.nexway.gui;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
	Abstract class <b>RbxAction</b> abstracts some common functionality for
	javax.swing.Action implemetations.  A directly accessable common function
	is a static procedure for setting an Action's common Properties, including
	Name, ShortDescription, MnemonicKey, and AcceleratorKey.
 */
public abstract class RbxAction extends AbstractAction {
	/**
		Sets an <b>Action</b>'s <b>Properties</b>.
		@param a the <b>Action</b> to set.
		@param name the name of the <b>Action</b> (i.e. &quot;cut&quot;,
		&quot;sub model&quot;, &quot;control panel&quot;, etc.) displayed in
		editors and as a default tooltip text for a component (e.g.
		<b>JButton</b>).
		@param toolTip a more descriptive string to override the default
		ToolTip text generated from <b>name</b>.
		@param mne a mnemonic char/int for use when an <b>Action</b>'s text is
		associated with a <b>MenuItem</b>.
		@param acc an accelerator key for use with <b>MenuItem</b>'s.
	*/
	public static void setActionParams (Action a, String name, String toolTip, int mne, int acc) {
		// The name is also the tooltip in the overloads that take no tooltip.
		a.putValue(Action.NAME, name);
		a.putValue(Action.SHORT_DESCRIPTION, toolTip);

		Integer mnemonic = null;

		// -1 means no mnemonic. The key is then set to null, which clears any earlier value.
		if(mne != -1)
			mnemonic = new Integer(mne);

		a.putValue(Action.MNEMONIC_KEY, mnemonic);

		KeyStroke accelerator = null;

		// The accelerator is always key code acc with Ctrl. -1 means none and clears any earlier
		// accelerator.
		if(acc != -1)
			accelerator = KeyStroke.getKeyStroke(acc, java.awt.Event.CTRL_MASK);

		a.putValue(Action.ACCELERATOR_KEY, accelerator);
	}

	/**
		Sets an <b>Action</b>'s <b>Properties</b>, using <b>name</b> for both
		the action name and tool tip text.
		@param a the <b>Action</b> to set.
		@param name the name of the <b>Action</b> (i.e. &quot;cut&quot;,
		&quot;sub model&quot;, &quot;control panel&quot;, etc.) displayed in
		editors and as a default tooltip text for a component (e.g.
		<b>JButton</b>).
		@param mne a mnemonic char/int for use when an <b>Action</b>'s text is
		associated with a <b>MenuItem</b>.
		@param acc an accelerator key for use with <b>MenuItem</b>'s.
	*/
	public static void setActionParams (Action a, String name, int mne, int acc) {
		// The tooltip is the same as the name.
		setActionParams(a, name, name, mne, acc);
	}

	/**
	 * The instance forms apply the settings to this action.
	 */
	protected void setActionParams (String name, String toolTip, int mne, int acc) {
		setActionParams(this, name, toolTip, mne, acc);
	}

	protected void setActionParams (String name, int mne, int acc) {
		setActionParams(this, name, name, mne, acc);
	}
}
