package com.altavio.usbor.config.gui;

/**
 * It has no members. Implementing it only tags a node's type.
 */
interface ServoNode {
	// Marker interface.
};
