package com.altavio.usbor.config;

import com.altavio.internal.RbxRuntimeException;

/**
* Thrown when a configuration problem is detected.
*/
public class ConfigException extends RbxRuntimeException { 

	/**
	 * Keeps the cause, so the original failure shows in the stack trace.
	 */
	public ConfigException(String msg, Exception cause) {
		super(msg, cause);
	}
	
	public ConfigException(String msg) {
		super(msg);
	}
	
	public ConfigException() {
	}

}
