package com.altavio.camera;

/**
 * Enumerates the different conditions that can occur with a camera.
 * Negative values indicate an abnormal state; zero means the camera
 * is working normally; positive values report a shutdown (because of
 * an external event) or a vision error.
 */
public class CamHealth {

	/**
	 * Don't allow instantiation of us.
	 */
	protected CamHealth() {
	}

	/** Camera is working normally. */
	static final int OK                 =  0;

	/** Camera has been shutdown because of an external event. */
	static final int SHUTDOWN           =  1;

	/** Vision system has reported an error. */
	static final int VISION_ERROR       =  2;

	/** An I/O error has occurred. */
	static final int IO_ERROR           = -5;

	/** Camera hasn't been configured properly to operate. */
	static final int MISCONFIGURED      = -6;

	/** Some general (unspecified) error has occurred. */
	static final int GENERAL_ERROR      = -14;

	/** Camera is not currently connected. */
	static final int DISCONNECTED       = -19;

	/** Camera is not supported on this platform. */
	static final int UNSUPPORTED        = -45;

	/**
	 * Returns a human-readable description of the given
	 * image source health status value.
	 * @param health   one of the constant values defined in this class.
	 */
	public static String getDescription(int health) {

		// Negative values are abnormal states, zero is normal, and positive values are a shutdown
		// or a vision error. A value not listed here yields "Unknown Health", which differs from
		// GENERAL_ERROR's "Unknown Error".
		switch (health) {
			case OK:
				return "OK";
			case SHUTDOWN:
				return "External Shutdown";
			case VISION_ERROR:
				return "Vision Error";
			case IO_ERROR:
				return "IO Error";
			case MISCONFIGURED:
				return "Configuration Failed";
			case GENERAL_ERROR:
				return "Unknown Error";
			case DISCONNECTED:
				return "Disconnected";
			case UNSUPPORTED:
				return "Unsupported";
		}

		return "Unknown Health";
	}
}
