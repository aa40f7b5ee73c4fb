package com.altavio.camera;

import java.io.File;

/** Reads and writes a Nexus's last.rbxCamConfig through CamConfig, for tests outside this package. */
public class CamConfigFiles {

	public static void write(File file, String persistenceId, int usbBandwidth, int minBlobPixels) throws Exception {
		CamConfig config = new CamConfig();
		CamConfigItem item = config.getOrCreateItem(persistenceId);
		item.usbBandwidth = usbBandwidth;
		item.visionParams.setMinBlobPixels(minBlobPixels);
		CamConfig.writeCamConfig(config, file.getPath());
	}

	/** The name, USB bandwidth and minimum blob pixels saved for a camera. */
	public static String read(File file, String persistenceId) throws Exception {
		CamConfigItem item = CamConfig.readCamConfig(file.getPath()).getItemByPersistenceId(persistenceId);
		return item.name + " " + item.usbBandwidth + " " + item.visionParams.getMinBlobPixels();
	}
}
