package com.altavio.camera;

import com.altavio.vision.NexusCognitionParams;

/**
 * This is a container for information about particular
 * cameras.  This information is persisted via the
 * CamConfig class.
 */
public class CamConfigItem {

	/**
	 * The reader clamps stored bandwidth values to the range 1 to 8.
	 */
	public static final int DEFAULT_USB_BANDWIDTH = 1;

	public CamConfigItem(String name, String persistenceId) {
		this.name = name;
		this.persistenceId = persistenceId;
	}

	public CamConfigItem() {

	}

	/**
	 * Empty-string defaults keep CamConfig's name lookups off null for items built with the
	 * no-argument constructor.
	 */
	String name = "";
	String persistenceId = "";
	int usbBandwidth = DEFAULT_USB_BANDWIDTH;

	NexusCognitionParams visionParams = new NexusCognitionParams();
}
