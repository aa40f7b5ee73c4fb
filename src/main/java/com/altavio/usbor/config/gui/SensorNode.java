package com.altavio.usbor.config.gui;

/**
 * Implemented by QuadNode. It has no members, so only the type carries meaning.
 */
interface SensorNode {
	// Marker interface.
};
