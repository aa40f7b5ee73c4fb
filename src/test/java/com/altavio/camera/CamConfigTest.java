/*
 * Checks CamConfig's file round trip: a config built in memory is written to a temporary
 * last.rbxCamConfig with writeCamConfig, read back with readCamConfig, and its items are looked up
 * again by persistence id and by name. Two more cases give the reader hand-written files. One has
 * older tag names, a comment, an unknown element and a bandwidth out of range, and is expected to
 * load. The other has an unquoted attribute and must fail.
 */
package com.altavio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altavio.internal.RbxIOException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CamConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenConfigReadsBackUnchanged() throws Exception {
		CamConfig config = new CamConfig();
		CamConfigItem first = config.getOrCreateItem("SIM-CAM-0001");
		first.usbBandwidth = 5;
		first.visionParams.setBrightObjects(true);
		first.visionParams.setMinBlobPixels(40);
		first.visionParams.setRedGain(0.5f);
		CamConfigItem second = config.getOrCreateItem("SIM-CAM-0002");
		second.visionParams.setMaxFits(3);

		String file = new File(tmp.getRoot(), "last.rbxCamConfig").getPath();
		CamConfig.writeCamConfig(config, file);
		CamConfig read = CamConfig.readCamConfig(file);

		// Two items were created, so two must come back, and each is found again by its
		// persistence id or by its name.
		assertEquals(2, read.getItemCount());
		CamConfigItem readFirst = read.getItemByPersistenceId("SIM-CAM-0001");
		// No name is set before writing, yet the first item is expected back as Cam1, just as the
		// second is found under Cam2.
		assertEquals("Cam1", readFirst.name);
		assertEquals(5, readFirst.usbBandwidth);
		assertEquals(first.visionParams, readFirst.visionParams);
		CamConfigItem readSecond = read.getItemByName("Cam2");
		assertEquals("SIM-CAM-0002", readSecond.persistenceId);
		assertEquals(second.visionParams, readSecond.visionParams);
	}

	@Test
	public void oldTagNamesAndOutOfRangeValuesAreAccepted() throws Exception {
		File file = tmp.newFile("old.rbxCamConfig");
		Files.writeString(file.toPath(),
			"<?xml version=\"1.0\"?>\n<!-- old file -->\n<camConfig>\n"
			+ " <camera><name>Left</name><persistenceId>P1</persistenceId>"
			+ "<minArea>50</minArea><usbBandwidth>12</usbBandwidth><unknown>x</unknown></camera>\n"
			+ "</camConfig>\n");

		CamConfigItem item = CamConfig.readCamConfig(file.getPath()).getItemByName("Left");

		// The old minArea tag fills minBlobPixels, and the stored usbBandwidth of 12 is expected
		// back as 8.
		assertEquals(50, item.visionParams.getMinBlobPixels());
		assertEquals(8, item.usbBandwidth);
	}

	@Test
	public void malformedConfigIsReported() throws Exception {
		File file = tmp.newFile("bad.rbxCamConfig");
		Files.writeString(file.toPath(), "<camConfig version=1.1.0>\n</camConfig>\n");
		try {
			CamConfig.readCamConfig(file.getPath());
			fail("malformed config was read");
		}
		catch (RbxIOException ex) {
			// The unquoted version=1.1.0 must raise an RbxIOException whose message begins with
			// the quote error.
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("'\"' expected."));
		}
	}
}
