package com.altavio.nexway.gui;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;

/**
 * Persistence delegate for Pod Components. By default 
 * does nothing. 
 */
public class PodComponentLayoutDelegate extends DefaultPersistenceDelegate {
	/**
	 * Replaces the default property copying with nothing, so no property values of the old
	 * instance are written to the encoder.
	 */
	protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
	}
}
