/*
 * Starts a Nexus, and then a Nexway connected to it, in one JVM and checks the Nexway's jobs
 * against the simulated board. The jobs run in name order and share the static frame, plus the
 * layout and session files that earlier jobs leave in the temporary folder. NexwayPodTest reuses
 * startBoth, node, select, showing, answer, choose and openPod1. Modal dialogs are opened with
 * invokeLater and answered from the test thread through showing, because an edt() call that opened
 * them would block until they closed.
 */
package com.altavio.nexway.gui;

import static com.altavio.nexus.NexusFixture.await;
import static com.altavio.nexus.NexusFixture.click;
import static com.altavio.nexus.NexusFixture.edt;
import static com.altavio.nexus.NexusFixture.find;
import static com.altavio.nexus.NexusFixture.menuItem;
import static com.altavio.nexus.NexusFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altavio.internal.ui.UiUtils;
import com.altavio.nexus.NexusFixture;
import com.altavio.nexway.Nexway;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The Nexway's jobs, started as NexwayApp starts it, against a Nexus with the simulated board
 * in the same JVM. They share one Nexway and run in job order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NexwayTest {

	/**
	 * A class rule, so every job shares one user dir with its last session, default layout and
	 * saved files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by startBoth once the Nexway window shows; NexwayPodTest reads it too.
	 */
	static NexwayFrame frame;

	@BeforeClass
	public static void startNexway() throws Exception {
		startBoth(tmp.getRoot());
	}

	/** Starts a Nexus with the simulated board, then the Nexway as NexwayApp does, both in dir. */
	static void startBoth(File dir) throws Exception {
		NexusFixture.start(dir);
		NexusFixture.awaitUsbor(null);
		// The last session names the Nexus, which the Nexway reaches through its -port option.
		NexwayFrame.Session last = new NexwayFrame.Session();
		last.addNexus("localhost");
		// The session is written before the Nexway starts, so the Nexway opens it as its last
		// session.
		NexwayFrame.writeSession(last, new File(dir, "last.rbxNexwaySession"));
		// The Nexus in this JVM set the port property from its own -port; the Nexway's must set it again.
		System.clearProperty("com.altavio.nexus.port");
		// The same port as the Nexus, so the Nexway's connection to localhost reaches the Nexus in
		// this JVM.
		NexwayApp.main(new String[] { "-port", String.valueOf(NexusFixture.port), "-rbxUserDir", dir.getPath() });
		// The Nexus frame was the main window until now, so the wait lasts until the main window
		// is a showing NexwayFrame.
		await("the Nexway window", () -> UiUtils.getMainWindow() instanceof NexwayFrame && UiUtils.getMainWindow().isShowing());
		frame = (NexwayFrame) UiUtils.getMainWindow();
	}

	/**
	 * Polls the tree on the event thread until a node of the type and name exists, since nodes
	 * appear as connections report.
	 */
	static RbxNode node(Class<?> type, String name) throws Exception {
		RbxNode[] found = new RbxNode[1];
		await(name, () -> edt(() -> {
			found[0] = findNode(frame.pnlConnections.rootNode, type, name);
			return found[0] != null;
		}));
		return found[0];
	}

	/**
	 * Depth-first search; returns the first node in preorder whose class and toString both match,
	 * or null.
	 */
	private static RbxNode findNode(RbxNode node, Class<?> type, String name) {
		if (type.isInstance(node) && node.toString().equals(name))
			return node;
		for (int i = 0; i < node.getChildCount(); i++) {
			RbxNode found = findNode((RbxNode) node.getChildAt(i), type, name);
			if (found != null)
				return found;
		}
		return null;
	}

	static void select(RbxNode node) throws Exception {
		edt(() -> {
			frame.pnlConnections.tree.setSelectionPath(new TreePath(node.getPath()));
			return null;
		});
	}

	/**
	 * Scans every showing window and returns the first component of the type in any of them; find
	 * tests the window itself too, so a dialog class can be waited for directly.
	 */
	static <T> T showing(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		await(type.getSimpleName(), () -> edt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (found[0] = find(w, type)) != null)
					return true;
			return false;
		}));
		return type.cast(found[0]);
	}

	/** Answers the option dialog showing with the option of that text. */
	static void answer(String option) throws Exception {
		// Setting the pane's value to the option text closes its dialog with that option chosen.
		JOptionPane pane = showing(JOptionPane.class);
		edt(() -> {
			pane.setValue(option);
			return null;
		});
	}

	/** Answers the file chooser showing with a file. */
	static void choose(File file) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			// Approving after setting the file acts like picking the file and pressing the approve
			// button.
			chooser.approveSelection();
			return null;
		});
	}

	/** The pod windows showing. */
	static java.util.List<PodFrame> podFrames() throws Exception {
		return edt(() -> {
			java.util.List<PodFrame> frames = new java.util.ArrayList<PodFrame>();
			for (Frame f : Frame.getFrames())
				if (f instanceof PodFrame && f.isShowing())
					frames.add((PodFrame) f);
			return frames;
		});
	}

	static PodFrame openPod1() throws Exception {
		select(node(PodNode.class, "Pod1"));
		click(frame.miOpenGui);
		// Passes only while exactly one pod window shows.
		await("the pod window", () -> podFrames().size() == 1);
		return podFrames().get(0);
	}

	@Test
	public void job1_startsWithItsOptionsAndTheLastSession() throws Exception {
		// The title comes from the Nexway window as started by NexwayApp.
		assertEquals("Usbor Nexway 1.1.0", frame.getTitle());
		select(node(NexusNode.class, "localhost"));
		// The connection named in the last session uses the -port option and shows as Connected.
		await("the connection on the -port port", () -> texts(frame).contains("Connected"));
	}

	@Test
	public void job2_newAndRemovedConnections() throws Exception {
		// The new-Nexus dialog is modal, so it is opened later and filled from the test thread.
		SwingUtilities.invokeLater(frame.miConnectNewNexus::doClick);
		NewNexusDialog dialog = showing(NewNexusDialog.class);
		edt(() -> {
			// A name in the .invalid domain never resolves, so the connection fails and keeps
			// retrying.
			find(dialog, JTextField.class).setText("nexus.invalid");
			dialog.getRootPane().getDefaultButton().doClick();
			return null;
		});
		RbxNode nowhere = node(NexusNode.class, "nexus.invalid");
		// A new connection is a change to the session, to be saved or dropped.
		assertEquals("last.rbxNexwaySession (modified)", edt(() -> frame.getSessionName()));
		select(nowhere);
		// A failed connection turns its node red.
		await("a red node", () -> Color.RED.equals(nowhere.getForeground()));
		assertTrue(texts(frame).contains("(retrying)"));
		click(frame.miConnectRemoveNexus);
		await("the removal", () -> edt(() -> findNode(frame.pnlConnections.rootNode, NexusNode.class, "nexus.invalid") == null));
	}

	@Test
	public void job2b_aDroppedNexwayStopsPinging() throws Exception {
		// The Nexway is dropped at once; the job passes once garbage collection has stopped its
		// pinger thread, found by that thread's name.
		new Nexway("dropped");
		await("the dropped Nexway's pinger to stop", () -> {
			System.gc();
			System.runFinalization();
			return Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getName().equals("Altavio - Nexway Pinger : dropped"));
		});
	}

	@Test
	public void job3_treeShowsBoardPodsAndCameras() throws Exception {
		// The board's node is named by the usbor's serial, taken from the Nexus side.
		String serial = NexusFixture.awaitUsbor(null).getName();
		node(UsborNode.class, serial);
		node(CamNode.class, "Cam2");
		select(node(PodNode.class, "Pod4"));
		PodDetailPanel detail = (PodDetailPanel) node(PodNode.class, "Pod4").getDetailPanel();
		// Six servos and eight sensors are expected for Pod4 of the simulated board.
		await("the pod's counts", () -> "6".equals(detail.lblServoCount.getText()) && "8".equals(detail.lblSensorCount.getText()));

		// A shopping list for the pod's values takes only the properties that exist.
		com.altavio.nexway.PodShoppingList list = ((PodNode) node(PodNode.class, "Pod4")).getPod().createShoppingList();
		// With N servo properties, index N-1 is accepted and index N throws
		// IllegalArgumentException.
		list.addServoProperty(com.altavio.nexway.ServoProperty.getCount() - 1);
		try {
			list.addServoProperty(com.altavio.nexway.ServoProperty.getCount());
			org.junit.Assert.fail("A property past the last one must be refused");
		} catch (IllegalArgumentException ex) {
		}
	}

	@Test
	public void job4_podWindowOpensWithTheClassicLayout() throws Exception {
		PodFrame pod = openPod1();
		await("the pod window", () -> pod.isShowing());
		PodPanel panel = pod.getMainPodPanel();
		// Opening a pod window with no layout writes default.rbxPodGui into the user dir.
		assertTrue(new File(tmp.getRoot(), "default.rbxPodGui").exists());
		assertEquals("default.rbxPodGui", panel.getUndecoratedPodGuiName());
		assertNotNull(panel.getMainScriptPanel());
		assertEquals(7, panel.getPodComponents().length);
		// SIM appears among the values the pod window shows once the pod is live.
		await("pod values", () -> texts(pod).contains("SIM"));

		// Opening leaves the layout unmodified; a divider drag afterwards modifies it.
		Thread.sleep(300);
		assertEquals("default.rbxPodGui", edt(() -> panel.getPodGuiName()));
		edt(() -> {
			// The Error Log sits directly in a split pane; moving that pane's divider 30 pixels
			// changes the layout.
			javax.swing.JSplitPane split = (javax.swing.JSplitPane) find(panel, ErrorPanel.class).getParent();
			split.setDividerLocation(split.getDividerLocation() - 30);
			return null;
		});
		await("the modified layout", () -> edt(() -> panel.getPodGuiName().endsWith("(modified)")));
	}

	@Test
	public void job5_layoutsSaveOpenAndAskBeforeDropping() throws Exception {
		PodFrame pod = openPod1();
		PodPanel panel = pod.getMainPodPanel();
		File saved = new File(tmp.getRoot(), "split.rbxPodGui");
		ErrorPanel log = find(panel, ErrorPanel.class);
		edt(() -> {
			PodGuiUtils.splitComponent(log, javax.swing.SwingConstants.EAST);
			return null;
		});
		assertTrue(panel.getPodGuiName().endsWith("(modified)"));
		SwingUtilities.invokeLater(pod.miGuiSaveAs::doClick);
		// The chooser gets "split" with no extension, and the save adds .rbxPodGui, as the awaited
		// file name shows.
		choose(new File(tmp.getRoot(), "split"));
		await("the save", () -> saved.exists() && !panel.isLayoutDirty());

		edt(() -> {
			// The layout is changed again after the save, so New must ask before dropping it.
			PodGuiUtils.removeComponent(find(panel, EmptyPanel.class));
			return null;
		});
		SwingUtilities.invokeLater(pod.miGuiNew::doClick);
		answer("Don't Save");
		// A new layout has a single component.
		await("the new layout", () -> edt(() -> panel.getPodComponents().length == 1));

		SwingUtilities.invokeLater(pod.miGuiOpen::doClick);
		choose(saved);
		// The saved layout has eight components: job 4's seven plus the Empty Filler from the
		// split.
		await("the saved layout", () -> edt(() -> panel.getPodComponents().length == 8));
		assertEquals("split.rbxPodGui", panel.getPodGuiName());
	}

	@Test
	public void job6_popupSplitsReplacesAndRemoves() throws Exception {
		PodPanel panel = openPod1().getMainPodPanel();
		EmptyPanel empty = find(panel, EmptyPanel.class);
		PodComponentPopup popup = empty.getPopupMenu();
		edt(() -> {
			// The item is clicked, but the panel stays, as the assert below shows.
			menuItem(popup, "Replace With", "Main Script").doClick();
			return null;
		});
		// Only one Main Script per layout.
		assertTrue(edt(() -> find(panel, EmptyPanel.class) == empty));
		edt(() -> {
			menuItem(popup, "Replace With", "Pod Event Log").doClick();
			return null;
		});
		PodLogPanel podLog = edt(() -> find(panel, PodLogPanel.class));
		assertNotNull(podLog);
		edt(() -> {
			// The pod event log shows the digout change that a quick script makes.
			podLog.getPod().runQuickScript("digout 2 on");
			return null;
		});
		await("the logged digout", () -> texts(podLog).contains("Digout 2 = 1"));

		int before = edt(() -> panel.getPodComponents().length);
		edt(() -> {
			PodComponentPopup p = podLog.getPopupMenu();
			menuItem(p, "Split This Panel", "Down").doClick();
			return null;
		});
		// Splitting adds one component to the layout.
		assertEquals(before + 1, (int) edt(() -> panel.getPodComponents().length));
		edt(() -> {
			PodComponentPopup p = podLog.getPopupMenu();
			menuItem(p, "Remove This Panel").doClick();
			return null;
		});
		// Removing one half of a split leaves the other half in the split's place.
		EmptyPanel left = edt(() -> find(panel, EmptyPanel.class));
		assertFalse(edt(() -> left.getParent() instanceof RbxSplitPane && ((RbxSplitPane) left.getParent()).getRightComponent() == null));
		// After the removal the count is back to where it was before the split.
		assertEquals(before, (int) edt(() -> panel.getPodComponents().length));
	}

	@Test
	public void job7_sessionsBringBackConnectionsAndPodWindows() throws Exception {
		openPod1();
		File session = new File(tmp.getRoot(), "two.rbxNexwaySession");
		SwingUtilities.invokeLater(frame.miFileSaveAs::doClick);
		choose(session);
		// The session file holds the localhost connection and the open pod window.
		await("the session", () -> edt(() -> frame.getUndecoratedSessionName().equals("two.rbxNexwaySession")));

		SwingUtilities.invokeLater(frame.miFileNew::doClick);
		// New closes every pod window and empties the connection tree.
		await("a new session", () -> podFrames().isEmpty() && edt(() -> frame.pnlConnections.rootNode.getChildCount() == 0));

		SwingUtilities.invokeLater(frame.miFileOpen::doClick);
		choose(session);
		// Opening the session brings back the localhost connection first, and then the pod window.
		node(NexusNode.class, "localhost");
		await("the pod window", () -> podFrames().size() == 1);
		PodPanel panel = podFrames().get(0).getMainPodPanel();
		// The layout of job 6, with its Empty Filler beside the Error Log, comes back with it.
		await("its layout", () -> edt(() -> panel.getPodComponents().length == 8 && find(panel, EmptyPanel.class) != null));
	}

	@Test
	public void job8_helpAboutShowsTheAboutBox() throws Exception {
		// Opened later because the about box may be modal; the job only checks that one shows.
		SwingUtilities.invokeLater(frame.miHelpAbout::doClick);
		await("the about box", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof NexwayFrame_AboutBox && w.isShowing())
					return true;
			return false;
		});
	}
}
