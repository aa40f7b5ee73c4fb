/*
 * Runs the Nexus's board jobs end to end. @BeforeClass starts a single Nexus with a log file, log
 * level 2 and heartbeat intervals. The jobs then drive its GUI through NexusFixture, talk to it as
 * TCP clients, or launch a separate JVM. They depend on one another through the shared temporary
 * folder and the board's state; for example, job6b reopens the config that job4 wrote. After a
 * download the board comes back as a new NxsUsbor, so the next job waits for it with
 * awaitUsbor(old) and selects it again before using a tab.
 */
package com.altavio.nexus;

import static com.altavio.nexus.NexusFixture.await;
import static com.altavio.nexus.NexusFixture.awaitUsbor;
import static com.altavio.nexus.NexusFixture.click;
import static com.altavio.nexus.NexusFixture.edt;
import static com.altavio.nexus.NexusFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altavio.internal.RbxUtil;
import com.altavio.nexus.NexusFixture.Client;
import com.altavio.usbor.NxsUsbor;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgWriter;
import com.altavio.usbor.config.gui.ConfigDownloadDialog;
import com.altavio.usbor.config.gui.ConfigEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The Nexus's board jobs, each as a user starts it, against the simulated board of the usborJni
 * stand-in. The jobs share one Nexus and run in job order; downloads reset the board.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NexusBoardTest {

	/**
	 * Static, so the folder lasts for the whole class: it holds the logs and the files the jobs
	 * write, including the Three.rbxUsborConfig that job6b opens after job4 leaves it there.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static NexusFrame frame;
	private static File logFile;

	@BeforeClass
	public static void startNexus() throws Exception {
		logFile = new File(tmp.getRoot(), "Nexus.log");
		// job1 expects the phb of 12 to reach clients unchanged, while the shb of 100 comes back
		// as an shbi of 20.
		frame = NexusFixture.start(tmp.getRoot(), "-logFile", logFile.getPath(), "-logLevel", "2", "-phb", "12", "-shb", "100");
	}

	private static NxsUsbor usbor() throws Exception {
		return awaitUsbor(null);
	}

	/** Waits until the board is the one selected in Detected Devices, as the tabs act on that one. */
	private static NxsUsbor selected(NxsUsbor usbor) throws Exception {
		// The check is by identity, so a board that came back as a new NxsUsbor after a download
		// has to be selected again; the list is read on the event thread through edt.
		await("the board in Detected Devices", () -> edt(() -> frame.pnlMaint.lstUsbor.getSelectedValue() == usbor));
		return usbor;
	}

	@Test
	public void job1_startsListeningWithItsOptions() throws Exception {
		assertEquals("Usbor Nexus 1.1.0", frame.getTitle());
		assertEquals("Listening for Nexway connections on TCP/IP port: " + NexusFixture.port, edt(() -> frame.lblPort.getText()));
		assertTrue(logFile.length() > 0);
		assertTrue(new File(tmp.getRoot(), "Nexus_native.log").exists());
		try (Client client = new Client()) {
			client.open("usbor usborName=\"" + usbor().getName() + "\"");
			// An invalid sensor interval falls back to the sensor default.
			client.await("<uHb><phbi>12</phbi><shbi>20</shbi>");
		}
	}

	@Test
	public void job1b_badOptionPrintsUsage() throws Exception {
		// The bad option is tried in a separate JVM with the same class path, so its exit ends
		// that process and not the test's; stderr is merged so the error and the usage text land
		// in one string.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.altavio.nexus.Nexus", "-bogus").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// readAllBytes returns only after the child closes its output; the wait then only has to
		// collect the exit code, allowing 30 seconds.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(out, out.contains("Unknown option: bogus") && out.contains("Usbor Nexus Options:"));
	}

	@Test
	public void job2_boardIsListedAndShownInInfo() throws Exception {
		NxsUsbor usbor = usbor();
		assertEquals(11, usbor.getName().length());
		selected(usbor);
		// The Info tab fills in after selection, so its text is polled for the config name before
		// the status, version and pod line are checked.
		await("the Info tab", () -> texts(frame.pnlMaint.pnlInfo).contains("Config Name: Classic"));
		String info = texts(frame.pnlMaint.pnlInfo);
		assertTrue(info, info.contains("OK\n") && info.contains("1.0.0\n") && info.contains("Pod: Pod4  Servos: 6  Digouts: 2  Sensors: 8"));
	}

	@Test
	public void job3_servesClients() throws Exception {
		String name = usbor().getName();
		// Two connections: one opened as nexus gets the Nexus's version and board list, and the
		// other opened on the board sends pod commands.
		try (Client nexus = new Client(); Client client = new Client()) {
			nexus.open("nexus");
			nexus.send("<msg id=\"2\"><identifyNexus/></msg><msg id=\"3\"><refreshNexus/></msg>");
			nexus.await("<nexusVer>1.1.0</nexusVer>");
			nexus.await("<usbor name=\"" + name + "\"/>");

			client.open("usbor usborName=\"" + name + "\"");
			// The new client must show up in the Nexways list as an entry containing junit; the
			// model is scanned on the event thread.
			await("the client in the Nexways tab", () -> edt(() -> {
				for (int i = 0; i < frame.lstReps.getModel().getSize(); i++)
					if (String.valueOf(frame.lstReps.getModel().getElementAt(i)).contains("junit"))
						return true;
				return false;
			}));
			client.send("<msg id=\"2\"><idUb/></msg>");
			client.await("<npod>4</npod><pod podId=\"1\"><name>Pod1</name><nsrv>6</nsrv>");
			client.send("<msg id=\"3\"><rfPd podId=\"1\"/></msg>");
			client.await("<msg id=\"3\"><OK/></msg>");
			client.send("<msg id=\"4\"><runQuickScript podId=\"1\" seq=\"1\" scriptName=\"q\">move 1 to 500</runQuickScript></msg>");
			// repName is matched by [^"]* because its value is not fixed here; both the start and
			// the finish of seq 1 must arrive.
			client.await("<pss podId=\"1\"><podCmdStart repName=\"[^\"]*\" seq=\"1\"/>");
			client.await("<podCmdFinish repName=\"[^\"]*\" seq=\"1\"/>");
			// The pod heartbeat's positions must come to show servo 1 at 500, the target of the
			// quick script.
			client.awaitAnywhere("<pHb podId=\"1\"><pos>[^<]*s1 500");

			// Pause, unpause and stop go out together, and only the stop's OK under id 7 is
			// awaited.
			client.send("<msg id=\"5\"><pse podId=\"1\"/></msg><msg id=\"6\"><upse podId=\"1\"/></msg><msg id=\"7\"><stp podId=\"1\"/></msg>");
			client.await("<msg id=\"7\"><OK/></msg>");
			client.send("<msg id=\"8\"><pwrServos podId=\"1\" value=\"off\"/></msg>");
			client.await("<pwr>s1 0 s2 0");
			client.send("<msg id=\"9\"><pwrServos podId=\"1\" value=\"on\"/></msg>");
			client.send("<msg id=\"10\"><setPhbIntvl value=\"15\"/></msg><msg id=\"11\"><setShbIntvl value=\"30\"/></msg>");
			client.await("<msg id=\"11\"><OK/></msg>");
			client.await("<uHb><phbi>15</phbi><shbi>30</shbi>");
		}
	}

	@Test
	public void job3b_errorsReachTheClient() throws Exception {
		try (Client client = new Client()) {
			client.open("usbor usborName=\"" + usbor().getName() + "\"");
			client.send("<msg id=\"2\"><runQuickScript podId=\"2\" seq=\"1\" scriptName=\"q\">move 1 to bogus</runQuickScript></msg>");
			// In move 1 to bogus the bad word starts at offset 10 and ends before 15, so the
			// expected error has startPos 10, endPos 15, number 101 and the token bogus.
			client.await("<psx podId=\"2\"><err [^>]*startPos=\"10\" endPos=\"15\"[^>]* ern=\"101\" ert=\"bogus\"");
		}
		try (Client unknown = new Client()) {
			// This connection sends its own open without Client.open, naming a board that does not
			// exist; the reply is error 514 with ermp -1 and the unknown name as the token.
			unknown.send("<msg id=\"1\"><open><usbor myName=\"junit\" usborName=\"NOSUCHUSBOR\"/></open></msg>");
			unknown.await("<msg id=\"1\"><err ern=\"514\" ermp=\"-1\" ert=\"NOSUCHUSBOR\"");
		}
	}

	private static File writeConfig(CfgConfig config, String fileName) throws Exception {
		File file = new File(tmp.getRoot(), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			CfgWriter.write(config, out);
		}
		return file;
	}

	@Test
	public void job4_configTabDownloadsAConfig() throws Exception {
		NxsUsbor old = selected(usbor());
		CfgConfig config = CfgConfig.createClassicConfig();
		// Removing the pod at index 3 of the classic config leaves three pods, the count checked
		// after the download.
		config.removePod(config.getPods()[3]);
		config.setName("Three");
		config.setId(7);
		File file = writeConfig(config, "Three.rbxUsborConfig");
		ConfigPanel panel = frame.pnlMaint.pnlConfig;
		edt(() -> {
			panel.setConfigFile(file);
			panel.parseConfigFile();
			return null;
		});
		assertTrue(panel.txtInfo.getText(), panel.txtInfo.getText().contains("Config Name: Three  ID: 7"));
		await("the download button", () -> panel.btnDownloadConfig.isEnabled());
		click(panel.btnDownloadConfig);

		// The download resets the board, and awaitUsbor(old) waits for its replacement; the old
		// object is left as a ghost.
		NxsUsbor back = awaitUsbor(old);
		assertTrue(old.isGhost());
		assertEquals("Three", back.getConfigName());
		assertEquals(3, back.getPodCount());
		await("the new config in Info", () -> texts(frame.pnlMaint.pnlInfo).contains("Config Name: Three"));
	}

	@Test
	public void job4b_badConfigsAreNotDownloaded() throws Exception {
		NxsUsbor usbor = selected(usbor());
		ConfigPanel panel = frame.pnlMaint.pnlConfig;
		File bad = new File(tmp.getRoot(), "Bad.rbxUsborConfig");
		// The XML is truncated, and the file is only set here, not parsed, so the parse error
		// appears when the download button is pressed.
		Files.writeString(bad.toPath(), "<rbxUsborConfig><name>Bad");
		edt(() -> {
			panel.setConfigFile(bad);
			return null;
		});
		await("the download button", () -> panel.btnDownloadConfig.isEnabled());
		click(panel.btnDownloadConfig);
		assertTrue(panel.txtInfo.getText().startsWith("The following error occurred while parsing"));
		// Waits half a second so that a download, had one started, would show as updating.
		Thread.sleep(500);
		assertFalse(usbor.isDeviceUpdating());

		// A config image that fails its CRC is refused by the board, which keeps its config.
		byte[] image = CfgConfig.createClassicConfig().buildMicroConfig();
		image[10] ^= 1;
		// The loader is read from target/devBin, relative to the working directory; the board
		// resets anyway, so the test waits for its replacement and compares config names.
		usbor.updateConfig(RbxUtil.readBinFile("target/devBin/cfgloader-1.0.0.rbxUsborBin"), image);
		NxsUsbor back = awaitUsbor(usbor);
		assertEquals(usbor.getConfigName(), back.getConfigName());
	}

	@Test
	public void job5_firmwareTabDownloadsFirmware() throws Exception {
		FirmwarePanel panel = frame.pnlMaint.pnlFirmware;
		File bad = new File(tmp.getRoot(), "bad.rbxUsborBin");
		Files.writeString(bad.toPath(), "not a firmware image\n");
		NxsUsbor old = selected(usbor());
		edt(() -> {
			panel.setFirmwareFile(bad);
			return null;
		});
		click(panel.btnDownloadFirmware);
		// Downloading a file that is not a firmware image still resets the board, which comes back
		// marked as not having good firmware.
		NxsUsbor needsFirmware = awaitUsbor(old);
		assertFalse(needsFirmware.isFirmwareGood());

		selected(needsFirmware);
		edt(() -> {
			panel.setFirmwareFile("target/devBin/firmware-1.0.0.rbxUsborBin");
			return null;
		});
		click(panel.btnDownloadFirmware);
		NxsUsbor back = awaitUsbor(needsFirmware);
		assertTrue(back.isFirmwareGood());
		assertEquals("1.0.0", back.getFirmwareVersion());
	}

	@Test
	public void job6_calibrationTabDownloadsValues() throws Exception {
		NxsUsbor old = selected(usbor());
		CalibrationPanel panel = frame.pnlMaint.pnlCalibration;
		await("the calibration buttons", () -> panel.btnDownloadCalibration.isEnabled());
		click(panel.btnRefresh);
		// Refresh reads the board's values into the spinners; spinner 33 must show 128 before
		// anything is written.
		assertEquals(128, ((Number) panel.spinners[33].getValue()).intValue());
		edt(() -> {
			// Sets every spinner to 77 through the all-value spinner and its button, then
			// downloads, all in one event-thread task.
			panel.spnAll.setValue(77);
			panel.btnAll.doClick();
			panel.btnDownloadCalibration.doClick();
			return null;
		});
		NxsUsbor back = awaitUsbor(old);
		assertEquals(77, back.getCalibration()[33]);
		selected(back);
		await("the calibration buttons", () -> panel.btnRefresh.isEnabled());
		edt(() -> {
			// Spinner 0 is zeroed first, so seeing 77 after Refresh shows the value came from the
			// board and not from the panel.
			panel.setValue(0, 0);
			panel.btnRefresh.doClick();
			return null;
		});
		assertEquals(77, ((Number) panel.spinners[0].getValue()).intValue());
	}

	private static <T extends Window> T showing(Class<T> type) throws Exception {
		// A one-element array carries the match out of the lambda; if several windows of the type
		// are showing, the last one listed is returned.
		Object[] found = new Object[1];
		await(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found[0] = w;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	@Test
	public void job6b_configEditorOpensPreloadedAndDownloads() throws Exception {
		NxsUsbor old = selected(usbor());
		ConfigPanel panel = frame.pnlMaint.pnlConfig;
		edt(() -> {
			panel.setConfigFile(new File(tmp.getRoot(), "Three.rbxUsborConfig"));
			return null;
		});
		click(panel.btnOpenEditor);
		ConfigEditor editor = showing(ConfigEditor.class);
		// The editor opens preloaded with the file chosen in the Config tab, which is the Three
		// config written by job4.
		assertEquals("Three.rbxUsborConfig", editor.getUndecoratedConfigName());

		// Adding a pod makes four, the count the board reports after the download; the editor is
		// left with that pod unsaved.
		click(NexusFixture.menuItem(editor.getJMenuBar(), "Configuration", "New", "Pod"));
		click(NexusFixture.menuItem(editor.getJMenuBar(), "Configuration", "Download to Usbor..."));
		JDialog dialog = showing(ConfigDownloadDialog.class);
		JButton download = edt(() -> {
			// The first JButton in the dialog's first content component is taken as the download
			// button.
			for (Component c : ((Container) dialog.getContentPane().getComponent(0)).getComponents())
				if (c instanceof JButton)
					return (JButton) c;
			return null;
		});
		JList<?> boards = edt(() -> NexusFixture.find(dialog, JList.class));
		// The dialog's board list must preselect the board chosen in the Nexus before download is
		// clicked.
		await("the board in the download list", () -> edt(() -> boards.getSelectedValue() == old));
		click(download);
		NxsUsbor back = awaitUsbor(old);
		assertEquals("Three", back.getConfigName());
		assertEquals(4, back.getPodCount());
		edt(() -> {
			dialog.dispose();
			return null;
		});

		// Closing with the new pod unsaved asks first, and Cancel keeps the editor open.
		SwingUtilities.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
		JDialog[] prompt = new JDialog[1];
		await("the prompt", () -> edt(() -> {
			for (Window w : Window.getWindows())
				if (w.getOwner() == editor && w.isShowing() && w instanceof JDialog)
					prompt[0] = (JDialog) w;
			return prompt[0] != null;
		}));
		edt(() -> {
			// Setting the option pane's value to Cancel answers the prompt as its Cancel button
			// would.
			NexusFixture.find(prompt[0], JOptionPane.class).setValue("Cancel");
			return null;
		});
		await("the prompt to close", () -> edt(() -> !prompt[0].isShowing()));
		assertTrue(edt(() -> editor.isShowing()));
		edt(() -> {
			editor.dispose();
			return null;
		});
	}

	@Test
	public void job7_helpAboutShowsTheAboutBox() throws Exception {
		// The click is queued with invokeLater, and the test then polls Window.getWindows for a
		// showing NexusAbout.
		javax.swing.SwingUtilities.invokeLater(() -> frame.miHelpAbout.doClick());
		await("the about box", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof NexusAbout && w.isShowing())
					return true;
			return false;
		});
		for (Window w : Window.getWindows())
			if (w instanceof JDialog)
				w.dispose();
	}
}
