/*
 * Tests CfgConfig through its public calls: a config holding each kind of part is written by
 * CfgWriter, read back by CfgSaxParser and must write out the same text. Other tests check name
 * and port conflicts, the classic config's ROM and RAM figures and image CRC, pod duplication and
 * servo removal. The static write helper turns a config into its file text and is also used by
 * ConfigEditorTest.
 */
package com.altavio.usbor.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altavio.internal.Crc32;
import com.altavio.usbor.ServoProperty;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class CfgConfigTest {

	/** The config as CfgWriter writes it to a file. */
	public static String write(CfgConfig config) throws Exception {
		// Writing to memory gives the file text as a string, so round trips and saved files can be
		// compared whole with assertEquals.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CfgWriter.write(config, out);
		return out.toString("UTF-8");
	}

	@Test
	public void aFileWithEveryKindOfPartReadsBackUnchanged() throws Exception {
		// Each kind of part appears once: a parent servo, a VT servo that inherits from it, a jump
		// servo, a digout, an ADC sensor and a quadrature sensor. Together with the DECEL/MAXSPD
		// settings, this lets the text comparison cover every kind of record.
		CfgConfig config = new CfgConfig();
		config.setName("Every");
		CfgAbstractServo parent = config.createAbstractServo("Arm");
		parent.setPropertyType(ServoProperty.DECEL, false);
		parent.setPropertyValue(ServoProperty.DECEL, 25);
		parent.setDecelTracksAccel(true);
		parent.setPropertyType(ServoProperty.MAXSPD, false);
		parent.setPropertyValue(ServoProperty.MAXSPD, 300);
		CfgPod pod = config.createPod("Body");
		CfgVtServo vt = config.createVtServo(1, "Elbow", pod, -1);
		vt.setParent(parent);
		vt.setPropertyValue(ServoProperty.MINPOS, -700);
		vt.setPropertyType(ServoProperty.MINPOS, false);
		config.createJumpServo(2, "Jaw", pod, -1);
		CfgDigout lamp = config.createDigout(3, "Lamp", pod, -1);
		lamp.setAbsiEnabled(true);
		config.createAdc(5, "Light", pod, -1);
		CfgQuadrature wheel = config.createQuadrature(7, "Wheel", pod, -1);
		wheel.setMaxLow(40);
		wheel.setMinHigh(200);

		String text = write(config);
		CfgConfig read = new CfgSaxParser().parse(text);
		// Equal text shows that the parser restores everything the writer emits. The checks that
		// follow also read the values back through the getters.
		assertEquals(text, write(read));

		assertTrue(read.getDigouts("Lamp")[0].isAbsiEnabled());
		assertEquals(config.getRamCost(), read.getRamCost());
		CfgAbstractServo readParent = read.getAbstractServo("Arm");
		assertTrue(readParent.getDecelTracksAccel());
		assertEquals(25, readParent.getPropertyValue(ServoProperty.DECEL, true));
		assertFalse(readParent.isPropertyVarNoAccDec(ServoProperty.DECEL));
		// Arrays.toString turns both byte images into strings, so the contents are compared rather
		// than array identity, and a failure prints the bytes.
		assertEquals(Arrays.toString(config.buildMicroConfig()), Arrays.toString(read.buildMicroConfig()));
	}

	@Test
	public void conflictingNamesAndPortsAreFoundAndRefused() throws Exception {
		CfgConfig config = CfgConfig.createClassicConfig();
		CfgPod pod = config.getPods()[0];
		assertEquals(0, config.getNameConflicts().length);
		assertEquals(0, config.getPortConflicts().length);

		CfgServo first = pod.getServos()[0], second = pod.getServos()[1];
		// The two names differ only in case yet clash, and getNameConflicts reports both parts of
		// the clash, giving 2.
		second.setName(first.getName().toUpperCase());
		assertEquals(2, config.getNameConflicts().length);
		second.setName("Other");

		CfgDigout digout = pod.getDigouts()[0];
		digout.setPort(first.getPort());
		// A servo and a digout on one port conflict, and both are listed in this order.
		// buildMicroConfig then refuses the config with a message that mentions "output".
		assertEquals(Arrays.asList(first, digout), Arrays.asList(config.getPortConflicts()));
		try {
			config.buildMicroConfig();
			fail("A port conflict must refuse the config");
		} catch (ConfigException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("output"));
		}
	}

	@Test
	public void classicCostsAndImage() throws Exception {
		CfgConfig config = CfgConfig.createClassicConfig();
		assertEquals(481, config.getRomFree());
		assertEquals(412, config.getRamFree());
		// For the classic config, ROM cost plus ROM free is 1413: 932 + 481.
		assertEquals(1413 - 481, config.getRomCost());

		byte[] image = config.buildMicroConfig();
		// Bytes 1 and 2 hold the image size, high byte first; 0x01 and 0x20 would give 288. A CRC
		// run over that many bytes, stored CRC included, leaves 0.
		int size = (image[1] & 0xFF) << 8 | image[2] & 0xFF;
		assertEquals(0, new Crc32().runCrc(image, 0, size));
		// Flipping one bit of byte 10 must change the residue, which shows that the checked span
		// covers that byte.
		image[10] ^= 1;
		assertNotEquals(0, new Crc32().runCrc(image, 0, size));
	}

	@Test
	public void duplicatingAPodWithNoFreeQuadraturePortCopiesEveryPart() throws Exception {
		CfgConfig config = new CfgConfig();
		CfgPod pod = config.createPod("Wheels");
		// Odd ports 1, 3, 5 and so on up to 2*count-1 get one quadrature each; with a count of 4
		// that is 1, 3, 5, 7, so none is left free for the copy.
		for (int port = 1; port < 2 * config.getQuadPortCount(); port += 2)
			config.createQuadrature(port, null, pod, -1);
		config.createDigout(1, null, pod, -1);

		CfgPod copy = config.duplicatePod(pod);
		assertEquals(pod.getSensorCount(), copy.getSensorCount());
		assertEquals(1, copy.getDigoutCount());
	}

	@Test
	public void aRemovedServoLosesItsIdAndTheOthersMoveUp() throws Exception {
		CfgConfig config = CfgConfig.createClassicConfig();
		CfgPod pod = config.getPods()[0];
		CfgServo[] servos = pod.getServos();
		config.removeServo(servos[0]);
		// The removed servo's id becomes 0 and the two left are renumbered 1 and 2.
		assertEquals(0, servos[0].getId());
		assertArrayEquals(new int[] { 1, 2 }, new int[] { servos[1].getId(), servos[2].getId() });
	}
}
