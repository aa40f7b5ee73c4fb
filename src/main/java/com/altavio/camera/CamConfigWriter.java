/*
 * Serializes a CamConfig as XML in the form the reader parses: a leading comment, then a camConfig
 * root carrying the current version. Inside the root, each item in list order becomes one camera
 * element holding its name, persistence id, each vision setting and its USB bandwidth. Indentation
 * is raised and lowered around each nesting level, and output is flushed at the end.
 */
package com.altavio.camera;

import com.altavio.internal.RbxFileWriter;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxWriter;
import com.altavio.internal.xml.AbstractXmlWriter;

class CamConfigWriter extends AbstractXmlWriter {

	private CamConfigWriter(RbxWriter writer) {
		super(writer);
	}

	/**
	 * Writes to a writer supplied by the caller, which this method leaves open.
	 */
	static void write(CamConfig config, RbxWriter writer)
		throws RbxIOException {

		CamConfigWriter camConfigWriter = new CamConfigWriter(writer);
		camConfigWriter.write(config);
	}

	static void write(CamConfig config, String fileName)
		throws RbxIOException {

		// The file writer is closed in the finally block even when writing fails.
		RbxFileWriter fw = new RbxFileWriter(fileName);
		try {
			write(config, fw);
		} finally {
			fw.close();
		}
	}

	private void write(CamConfig config)
		throws RbxIOException {

		comment("Altavio Camera Configuration");
		newLine();
		beginOpenElem(CamConfig.ELEM_camConfig);
			// Rewritten files are stamped 1.1.0, so the reader's version 1.0.0 fitDisplayGain
			// substitution does not apply to them again.
			attr(CamConfig.ATTR_version, CamConfig.CAM_CONFIG_VER_STR);
		endOpenElem();
		newLine();

		incIndent();

			// The array is taken under the configuration's lock, so items added during the write
			// don't alter this loop.
			CamConfigItem[] items = config.getItems();
			for (int ii = 0; ii < items.length; ii++) {
				CamConfigItem camItem = items[ii];

				openElem(CamConfig.ELEM_cam);
				newLine();
				incIndent();

					openElem(CamConfig.ELEM_name);
					pcdata(camItem.name);
					closeElem(CamConfig.ELEM_name, false);

					openElem(CamConfig.ELEM_persistenceId);
					pcdata(camItem.persistenceId);
					closeElem(CamConfig.ELEM_persistenceId, false);

					openElem(CamConfig.ELEM_brightObjects);
					// String.valueOf yields "true" or "false", which the reader's case-insensitive
					// check maps back exactly.
					pcdata(String.valueOf(camItem.visionParams.getBrightObjects()));
					closeElem(CamConfig.ELEM_brightObjects, false);

					openElem(CamConfig.ELEM_thresholdGain);
					pcdata(String.valueOf(camItem.visionParams.getThresholdGain()));
					closeElem(CamConfig.ELEM_thresholdGain, false);

					openElem(CamConfig.ELEM_redGain);
					pcdata(String.valueOf(camItem.visionParams.getRedGain()));
					closeElem(CamConfig.ELEM_redGain, false);

					openElem(CamConfig.ELEM_greenGain);
					pcdata(String.valueOf(camItem.visionParams.getGreenGain()));
					closeElem(CamConfig.ELEM_greenGain, false);

					openElem(CamConfig.ELEM_blueGain);
					pcdata(String.valueOf(camItem.visionParams.getBlueGain()));
					closeElem(CamConfig.ELEM_blueGain, false);

					// Written as backgroundOrder, one of the two names the reader accepts for the
					// background polynomial order.
					openElem(CamConfig.ELEM_backgroundOrder);
					pcdata(String.valueOf(camItem.visionParams.getBgPolyOrder()));
					closeElem(CamConfig.ELEM_backgroundOrder, false);

					openElem(CamConfig.ELEM_minBlobPixels);
					pcdata(String.valueOf(camItem.visionParams.getMinBlobPixels()));
					closeElem(CamConfig.ELEM_minBlobPixels, false);

					openElem(CamConfig.ELEM_maxBlobPixels);
					pcdata(String.valueOf(camItem.visionParams.getMaxBlobPixels()));
					closeElem(CamConfig.ELEM_maxBlobPixels, false);

					openElem(CamConfig.ELEM_minBlobRatio);
					pcdata(String.valueOf(camItem.visionParams.getMinBlobRatio()));
					closeElem(CamConfig.ELEM_minBlobRatio, false);

					openElem(CamConfig.ELEM_maxFits);
					pcdata(String.valueOf(camItem.visionParams.getMaxFits()));
					closeElem(CamConfig.ELEM_maxFits, false);

					openElem(CamConfig.ELEM_fitDisplayGain);
					pcdata(String.valueOf(camItem.visionParams.getFitDisplayGain()));
					closeElem(CamConfig.ELEM_fitDisplayGain, false);

					openElem(CamConfig.ELEM_usbBandwidth);
					pcdata(String.valueOf(camItem.usbBandwidth));
					closeElem(CamConfig.ELEM_usbBandwidth, false);

				decIndent();
				closeElem(CamConfig.ELEM_cam, true);

				newLine();
			}

		decIndent();
		closeElem(CamConfig.ELEM_camConfig, true);

		// Flushes buffered output; closing is left to the caller or to the finally block of the
		// file-based write.
		flush();
	}
}
