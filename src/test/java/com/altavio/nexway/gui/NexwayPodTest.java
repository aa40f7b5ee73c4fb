/*
 * Drives the pod window that NexwayTest.openPod1 opens for Pod1 against the simulated board. The
 * jobs run in name order and share one Nexus, one Nexway, and the static panel and pod set before
 * the first job. Scripts are set into panels and started on the event thread. Results are then
 * checked by polling the pod's servo properties or the texts the panels show. Later jobs build on
 * earlier ones: the script saved in job 2, the emptied text area, and servo positions left by
 * earlier moves.
 */
package com.altavio.nexway.gui;

import static com.altavio.nexus.NexusFixture.await;
import static com.altavio.nexus.NexusFixture.button;
import static com.altavio.nexus.NexusFixture.click;
import static com.altavio.nexus.NexusFixture.edt;
import static com.altavio.nexus.NexusFixture.find;
import static com.altavio.nexus.NexusFixture.greenPixels;
import static com.altavio.nexus.NexusFixture.paint;
import static com.altavio.nexus.NexusFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altavio.internal.ui.RbxLabel;
import com.altavio.nexus.NexusFixture;
import com.altavio.nexway.Pod;
import com.altavio.nexway.ServoProperty;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The Nexway's pod window driving the simulated board of Pod1 through the Nexus, and its camera
 * viewers; they share one Nexus and one Nexway and run in job order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NexwayPodTest {

	/**
	 * A class rule, so one folder serves every job: it is the user dir of both Nexus and Nexway
	 * and holds the saved script and session files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in openPod1 and read by every job and helper below.
	 */
	private static PodPanel panel;
	private static Pod pod;

	@BeforeClass
	public static void openPod1() throws Exception {
		// Both programs must be up and connected before the pod window can be opened through the
		// Nexway's tree.
		NexwayTest.startBoth(tmp.getRoot());
		panel = NexwayTest.openPod1().getMainPodPanel();
		// The panel may not have its pod yet when the window first shows, so it is awaited before
		// being cached.
		await("the pod", () -> panel.getPod() != null);
		pod = panel.getPod();
	}

	/**
	 * Searches on the event thread; returns the first component of the type in tree order, the
	 * panel itself included, or null.
	 */
	private static <T> T component(Class<T> type) throws Exception {
		return edt(() -> find(panel, type));
	}

	/**
	 * Reads the POS property from the pod model, not from any panel text, so asserts do not depend
	 * on display formatting.
	 */
	private static int pos(int servo) {
		return pod.getServo(servo).getPropertyValue(ServoProperty.POS);
	}

	/**
	 * Sets the panel's local script text and starts it from the top within one event-thread task,
	 * so the run sees the new text; callers then poll for the effects.
	 */
	private static void run(BasicScriptingPanel scripter, String script) throws Exception {
		edt(() -> {
			scripter.pnlLocal.getTextArea().setText(script);
			scripter.runScriptFromTop();
			return null;
		});
	}

	@Test
	public void job1_panelsShowLiveValues() throws Exception {
		// One script feeds the three panels checked below: servo 1's position, the sensor that
		// follows it, and digout 1.
		run(component(QuickScriptPanel.class), "move 1 to 500\ndigout 1 on");
		await("pos 500", () -> texts(component(ServoPropPanel.class)).contains("500"));
		// The ADC on port 1 reads servo 1: (500 + 1400) * 255 / 2800.
		await("the sensor", () -> texts(component(SensorPanel.class)).contains("173"));
		DigoutPanel digouts = component(DigoutPanel.class);
		// Gathers every RbxLabel in the digout panel and passes as soon as any of them reports 1.
		await("digout 1 lit", () -> edt(() -> {
			java.util.List<RbxLabel> values = new java.util.ArrayList<RbxLabel>();
			collect(digouts, RbxLabel.class, values);
			// Only digout 1 is on.
			for (RbxLabel l : values)
				if (l.getIntData() == 1)
					return true;
			return false;
		}));
	}

	@Test
	public void job2_mainScriptRunsReportsErrorsAndAsksBeforeDropping() throws Exception {
		MainScriptPanel main = component(MainScriptPanel.class);
		// Waiting for -300 confirms that the script reached its last line, after the move to 300.
		run(main, "move 2 to 300\nmove 2 to -300\n");
		await("the script's end", () -> pos(2) == -300);

		// The second line has a bad number, so the panel reports it and the run stops there.
		run(main, "move 2 to 0\nmove 2 to bogus\n");
		ErrorPanel log = component(ErrorPanel.class);
		await("the reported error", () -> texts(log).contains("Number is invalid. \"bogus\""));
		// The bad line is the second one, and its reported index is 1, so error lines count from
		// zero.
		assertEquals(1, pod.getScriptingInfo().getErrorLine());
		// A run after an error still works and moves servo 2.
		run(main, "move 2 to 100\n");
		await("the next run", () -> pos(2) == 100);

		File saved = new File(tmp.getRoot(), "two.rbxScript");
		PodFrame frame = (PodFrame) SwingUtilities.getWindowAncestor(panel);
		// Started with invokeLater because the menu action opens a modal file chooser that would
		// block an edt() call; NexwayTest.choose answers it from this thread.
		SwingUtilities.invokeLater(frame.miFileSaveAs::doClick);
		NexwayTest.choose(saved);
		// Both the file and the cleared dirty flag are awaited, because saving finishes after the
		// chooser closes.
		await("the saved script", () -> saved.exists() && !main.isLocalScriptDirty());
		edt(() -> {
			// The append marks the script changed, so the New and Open below must ask before
			// dropping it.
			main.pnlLocal.getTextArea().append("move 2 to 0\n");
			return null;
		});
		SwingUtilities.invokeLater(frame.miFileNew::doClick);
		// Cancel keeps the edit in place.
		NexwayTest.answer("Cancel");
		assertTrue(edt(() -> main.pnlLocal.getTextArea().getText().endsWith("move 2 to 0\n")));
		SwingUtilities.invokeLater(frame.miFileOpen::doClick);
		// Don't Save drops the appended line; the opened file holds the text as saved: "move 2 to
		// 100\n".
		NexwayTest.answer("Don't Save");
		NexwayTest.choose(saved);
		await("the opened script", () -> edt(() -> main.pnlLocal.getTextArea().getText().equals("move 2 to 100\n")));
	}

	@Test
	public void job3_quickScriptPausesResumesAndStops() throws Exception {
		QuickScriptPanel quick = component(QuickScriptPanel.class);
		// The low maximum speed makes the long moves slow enough to catch servo 3 partway and
		// pause it.
		run(quick, "maxspd 3 to 5\nmove 3 to 1000\nmove 3 to -1000");
		await("the move", () -> pos(3) > 50);
		edt(() -> {
			quick.pauseScript();
			return null;
		});
		await("the pause", () -> pod.isPaused());
		// The pause holds the servo: its position is unchanged 400 ms later.
		int held = pos(3);
		Thread.sleep(400);
		assertEquals(held, pos(3));
		edt(() -> {
			quick.resumeScript();
			return null;
		});
		await("the move again", () -> pos(3) > held);
		edt(() -> {
			quick.stopScript();
			return null;
		});
		// An action of 0 means the pod is idle after the stop.
		await("idle", () -> pod.getAction() == 0);
		// The last property heartbeat may come after the command heartbeat.
		Thread.sleep(400);
		int stopped = pos(3);
		Thread.sleep(400);
		// The stop emptied the queue: the servo stays where it stopped.
		assertEquals(stopped, pos(3));
		// The servo stopped before reaching the first target of 1000.
		assertTrue(stopped < 1000);
	}

	@Test
	public void job4_teachJogsAndAddsToTheScript() throws Exception {
		MainScriptPanel main = component(MainScriptPanel.class);
		edt(() -> {
			// Clears the script so that the only line found afterwards is the one that Add
			// inserts.
			main.pnlLocal.getTextArea().setText("");
			main.setTeachVisible(true);
			return null;
		});
		TeachPanel teach = NexwayTest.showing(TeachPanel.class);
		int before = pos(4);
		Action[] jog = edt(() -> {
			// Finds the press action for servo 4 with a positive step and pairs it with the
			// release action of the same suffix. For example, the key "prssA410" has key character
			// 'A', servo '4' and step 10, and pairs with "relA410".
			for (Object key : teach.getActionMap().keys()) {
				String k = key.toString();
				// Keys are "prss" or "rel", the key, the servo id and the step: servo 4, step > 0.
				if (k.startsWith("prss") && k.charAt(5) == '4' && Integer.parseInt(k.substring(6)) > 0)
					return new Action[] { teach.getActionMap().get(k), teach.getActionMap().get("rel" + k.substring(4)) };
			}
			return null;
		});
		edt(() -> {
			// One press starts the jog, and the servo keeps moving until the release below.
			jog[0].actionPerformed(new ActionEvent(teach, 0, "press"));
			return null;
		});
		await("the jog", () -> pos(4) > before);
		edt(() -> {
			jog[1].actionPerformed(new ActionEvent(teach, 0, "release"));
			return null;
		});
		click(teach.btnAdd);
		String text = edt(() -> main.pnlLocal.getTextArea().getText());
		// Add inserts a move line for servo 4 that carries the "->" marker while the teach panel
		// shows.
		assertTrue(text, text.contains(" 4 to ") && text.contains("->"));
		edt(() -> {
			main.setTeachVisible(false);
			return null;
		});
		// Hiding the teach panel takes the markers out of the script text.
		assertTrue(!edt(() -> main.pnlLocal.getTextArea().getText()).contains("->"));
	}

	@Test
	public void job5_historyKeepsEachScript() throws Exception {
		QuickScriptPanel quick = component(QuickScriptPanel.class);
		ScriptHistoryPanel history = quick.pnlHistory;
		// Each run appends to the history, and the area shows the newest entry.
		run(quick, "digout 2 on");
		await("the first in the history", () -> edt(() -> history.getTextArea().getText().equals("digout 2 on")));
		run(quick, "digout 2 off");
		await("both in the history", () -> edt(() -> history.getTextArea().getText().equals("digout 2 off")));
		edt(() -> {
			java.util.List<javax.swing.JButton> buttons = new java.util.ArrayList<javax.swing.JButton>();
			collect(history, javax.swing.JButton.class, buttons);
			for (javax.swing.JButton b : buttons)
				if (b.getIcon() == com.altavio.image.RbxImages.icnPrevRecord)
					b.doClick();
			return null;
		});
		assertEquals("digout 2 on", edt(() -> history.getTextArea().getText()));
	}

	/** Every component of the type inside c, in tree order. */
	private static <T> void collect(Container c, Class<T> type, java.util.List<T> into) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				into.add(type.cast(child));
			if (child instanceof Container)
				collect((Container) child, type, into);
		}
	}

	@Test
	public void job6_powerOffHoldsServos() throws Exception {
		MainScriptPanel main = component(MainScriptPanel.class);
		edt(() -> {
			button(main, "Power Off").doClick();
			return null;
		});
		// POWER reaching 0 on servo 5 confirms that the button took effect on the board.
		await("power off", () -> pod.getServo(5).getPropertyValue(ServoProperty.POWER) == 0);
		run(component(QuickScriptPanel.class), "jump 5 to 200");
		Thread.sleep(500);
		// While power is off the jump does not move the servo, which has not moved in any earlier
		// job.
		assertEquals(0, pos(5));
		edt(() -> {
			button(main, "Power On").doClick();
			return null;
		});
		// No script is run again, so reaching 200 shows that the jump was held while power was off
		// rather than dropped.
		await("the move after power on", () -> pos(5) == 200);
	}

	@Test
	public void job7_propertyHeartbeatIntervalFromTheBoardNode() throws Exception {
		// The board node is named by the usbor's serial number.
		RbxNode board = NexwayTest.node(UsborNode.class, pod.getUsbor().getSerialNumber());
		// A value outside the prompt's rule is refused with a message, and the board stays.
		enterInterval(board, "0");
		JOptionPane refusal = NexwayTest.showing(JOptionPane.class);
		assertEquals("The interval must be 5-63, or 255 to disable.", refusal.getMessage());
		edt(() -> {
			// Dismissing the refusal leaves the interval unchanged for the accepted value below.
			refusal.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		enterInterval(board, "12");
		await("the new interval", () -> pod.getUsbor().getPropertyHeartbeatInterval() == 12);
		UsborDetailPanel detail = (UsborDetailPanel) board.getDetailPanel();
		// The detail card is refreshed on each poll, since it may show the old interval until the
		// board reports 12.
		await("the detail card", () -> edt(() -> {
			detail.refresh();
			return detail.lblPropHbInterval.getText().startsWith("12");
		}));
	}

	/** Right-clicks the board node and enters value in its popup's interval prompt. */
	private static void enterInterval(RbxNode board, String value) throws Exception {
		NexwayFrame frame = NexwayTest.frame;
		edt(() -> {
			java.awt.Rectangle row = frame.pnlConnections.tree.getPathBounds(new TreePath(board.getPath()));
			frame.pnlConnections.tree.dispatchEvent(new MouseEvent(frame.pnlConnections.tree, MouseEvent.MOUSE_RELEASED, 0, 0,
					row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		javax.swing.JPopupMenu popup = NexwayTest.showing(javax.swing.JPopupMenu.class);
		// The first popup item opens a modal input prompt, so it is clicked later on the event
		// thread while this thread waits for the prompt.
		SwingUtilities.invokeLater(((javax.swing.JMenuItem) popup.getComponent(0))::doClick);
		JOptionPane input = NexwayTest.showing(JOptionPane.class);
		edt(() -> {
			// Setting the input value and then OK submits the value as if it were typed and
			// confirmed.
			input.setInputValue(value);
			input.setValue(JOptionPane.OK_OPTION);
			return null;
		});
	}

	@Test
	public void job8_cameraViewersShowFramesAndBlobsAndComeBack() throws Exception {
		NexwayFrame frame = NexwayTest.frame;
		// Cam1 must be selected so that both open items act on that camera.
		NexwayTest.select(NexwayTest.node(CamNode.class, "Cam1"));
		click(frame.miOpenCamSource);
		click(frame.miOpenCamCognits);
		CamCognitFrame cognits = (CamCognitFrame) window(CamCognitFrame.class);
		Frame source = window(CamSourceFrame.class);
		// A blob shows as more than 300 green pixels, counted by greenPixels, in the cognit
		// viewer.
		await("the blob", () -> greenPixels(paint(cognits)) > 300);
		java.awt.image.BufferedImage first = paint(source);
		// Checks every second pixel in both directions for a blue channel that differs by more
		// than 100 from the first snapshot, which shows the source frames change.
		await("moving frames", () -> {
			java.awt.image.BufferedImage now = paint(source);
			for (int y = 0; y < now.getHeight(); y += 2)
				for (int x = 0; x < now.getWidth(); x += 2)
					if (Math.abs((now.getRGB(x, y) & 0xFF) - (first.getRGB(x, y) & 0xFF)) > 100)
						return true;
			return false;
		});

		edt(() -> {
			com.altavio.nexway.CognitionParams cp = cognits.getLocalCognitionParams();
			// A minimum of 5000 blob pixels is more than the blob has, so no green remains once
			// the local parameters are applied.
			cp.setMinBlobPixels(5000);
			cognits.setLocalCognitionParams(cp);
			cognits.setCognitionParamsVisible(true);
			return null;
		});
		edt(() -> {
			button(cognits, "Apply Local Parameters (F9)").doClick();
			return null;
		});
		await("no blob", () -> greenPixels(paint(cognits)) == 0);
		assertTrue(texts(cognits).contains("5000\n5000"));
		// The default values go into the spinners, whose arrows still step them.
		edt(() -> {
			button(cognits, "Default Values").doClick();
			java.util.List<javax.swing.JSpinner> spinners = new java.util.ArrayList<javax.swing.JSpinner>();
			collect(cognits.getContentPane(), javax.swing.JSpinner.class, spinners);
			for (javax.swing.JSpinner spinner : spinners)
				if (spinner.getNextValue() != null)
					spinner.setValue(spinner.getNextValue());
			return null;
		});

		File session = new File(tmp.getRoot(), "cams.rbxNexwaySession");
		SwingUtilities.invokeLater(frame.miFileSaveAs::doClick);
		NexwayTest.choose(session);
		// The session name confirms the save; New then closes both viewers and Open must reopen
		// them from the file.
		await("the session", () -> edt(() -> frame.getUndecoratedSessionName().equals("cams.rbxNexwaySession")));
		SwingUtilities.invokeLater(frame.miFileNew::doClick);
		await("closed viewers", () -> !cognits.isShowing() && !source.isShowing());
		SwingUtilities.invokeLater(frame.miFileOpen::doClick);
		NexwayTest.choose(session);
		window(CamCognitFrame.class);
		window(CamSourceFrame.class);
	}

	/**
	 * Uses the class's simple name as the label in a timeout message.
	 */
	private static Frame window(Class<? extends Frame> type) throws Exception {
		return NexusFixture.window(type.getSimpleName(), type::isInstance);
	}
}
