package com.altavio.usbor;

/** Describes the action state of a Pod. */
public class PodAction {

	/** No script is running in or has just stopped on a Pod. */
	public static final int		STATE_idle			= 0;

	/** A script is running on the associated Pod . */
	public static final int		STATE_working		= 1;

	/** The device has been asked to stop. */
	public static final int		STATE_stopping		= 2;

	private static final String[] States = {"idle","working","stopping"};

	private PodAction () {}

	/** Returns the String constant for the specified <i>actionNdx</i>. */
	public static final String getActionDescription (final int actionNdx) {

		if ((actionNdx < STATE_idle) || (actionNdx > STATE_stopping)) return "unknown";
		return States[actionNdx];
	}

}	// PodAction
