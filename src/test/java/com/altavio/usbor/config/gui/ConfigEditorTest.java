/*
 * Drives a real, visible ConfigEditor: each test opens a fresh one, and closeEditor disposes every
 * window afterwards. All Swing work runs on the event thread through edt. Menu items that open a
 * modal dialog are clicked with invokeLater, and the dialog is then found by polling with
 * showing(). The node and select helpers find the tree node of a config object and select it, as
 * the item and button tests need.
 */
package com.altavio.usbor.config.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgPod;
import com.altavio.usbor.config.CfgServo;
import com.altavio.usbor.config.CfgConfigTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import static com.altavio.nexus.NexusFixture.find;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Config Editor's own jobs, through its menus, buttons, tree and detail panels. */
public class ConfigEditorTest {

	/**
	 * Each test gets its own directory for saved files, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConfigEditor editor;

	/**
	 * invokeAndWait blocks until the call has run on the event thread, and FutureTask keeps its
	 * result. If the call threw, task.get throws an ExecutionException wrapping that exception.
	 */
	static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Only for actions that return at once. An action that opens a modal dialog would keep
	 * invokeAndWait from returning until the dialog closed.
	 */
	static void click(AbstractButton item) throws Exception {
		edt(() -> {
			item.doClick();
			return null;
		});
	}

	@Before
	public void openEditor() throws Exception {
		editor = edt(() -> {
			ConfigEditor e = new ConfigEditor();
			e.setExitOnClose(false);
			e.pack();
			e.setVisible(true);
			return e;
		});
	}

	@After
	public void closeEditor() throws Exception {
		edt(() -> {
			// This also closes dialogs and popups a test left open, so the next test's showing()
			// cannot find a stale one.
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	/** The first showing component of the type, in any window. */
	static <T> T showing(Class<T> type) throws Exception {
		// Dialogs opened through invokeLater appear some time later, so each check runs on the
		// event thread and is retried every 50 ms for up to 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T found = edt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing()) {
						T c = find(w, type);
						if (c != null)
							return c;
					}
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		fail("No " + type.getSimpleName() + " showing");
		// fail throws AssertionError, so this return only satisfies the compiler.
		return null;
	}

	/** Answers the file chooser that the menu item opens. */
	private void choose(JMenuItem item, File file) throws Exception {
		// invokeLater rather than click, because the chooser is modal: a click through
		// invokeAndWait would block until the chooser closed.
		SwingUtilities.invokeLater(item::doClick);
		JFileChooser chooser = showing(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			// approveSelection closes the chooser as if Open or Save had been pressed, and the
			// item's code goes on with the selected file.
			chooser.approveSelection();
			return null;
		});
	}

	/** Closes the message box showing and returns its message. */
	private static String dismissMessage() throws Exception {
		JOptionPane pane = showing(JOptionPane.class);
		return edt(() -> {
			String msg = String.valueOf(pane.getMessage());
			// Setting the value closes the dialog that shows the pane, as pressing OK would.
			pane.setValue(JOptionPane.OK_OPTION);
			return msg;
		});
	}

	private RbxNode node(Object cfgObject) throws Exception {
		return edt(() -> findNode(editor.pnlMain.rootNode, cfgObject));
	}

	/**
	 * Depth-first search matching by identity. It returns null once the object's node has been
	 * removed, which the servo removal test relies on.
	 */
	private static RbxNode findNode(RbxNode node, Object cfgObject) {
		if (node.getConfigObject() == cfgObject)
			return node;
		for (int i = 0; i < node.getChildCount(); i++) {
			RbxNode found = findNode((RbxNode) node.getChildAt(i), cfgObject);
			if (found != null)
				return found;
		}
		return null;
	}

	private void select(Object cfgObject) throws Exception {
		RbxNode node = node(cfgObject);
		edt(() -> {
			// The tests select a pod before each New item, which makes that pod the selection when
			// the item runs.
			editor.pnlMain.tree.setSelectionPath(new TreePath(node.getPath()));
			return null;
		});
	}

	@Test
	public void newBlankAndClassicConfigurations() throws Exception {
		click(editor.miFileNewClassic);
		CfgConfig classic = editor.config;
		assertEquals("Classic", classic.getName());
		assertEquals(4, classic.getPodCount());
		CfgPod pod = classic.getPods()[3];
		assertEquals(6, pod.getServoCount());
		assertEquals(2, pod.getDigoutCount());
		assertEquals(8, pod.getSensorCount());
		// A config just created by the menu does not count as changed.
		assertFalse(classic.isDirty());

		click(editor.miFileNewBlank);
		assertEquals(0, editor.config.getPodCount());
	}

	@Test
	public void saveAsChecksTheNameAndASavedFileOpensUnchanged() throws Exception {
		click(editor.miFileNewClassic);
		edt(() -> {
			editor.config.getPods()[0].setName("Left");
			return null;
		});
		SwingUtilities.invokeLater(editor.miFileSaveAs::doClick);
		JFileChooser chooser = showing(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(new File(tmp.getRoot(), "Much_too_long_a_name"));
			chooser.approveSelection();
			return null;
		});
		// A name that is too long is refused with a message, and the chooser is shown again for a
		// second try. The accepted name "Arm-1_ok" shows that a hyphen, a digit and an underscore
		// pass.
		assertTrue(dismissMessage().startsWith("Config name too long"));
		JFileChooser again = showing(JFileChooser.class);
		edt(() -> {
			again.setSelectedFile(new File(tmp.getRoot(), "Arm-1_ok"));
			again.approveSelection();
			return null;
		});
		// Saving adds the .rbxUsborConfig extension to the chosen name.
		File saved = new File(tmp.getRoot(), "Arm-1_ok.rbxUsborConfig");
		long end = System.currentTimeMillis() + 10000;
		// The save may finish after the chooser has closed, so this waits, for up to 10 seconds,
		// until the config is no longer dirty.
		while (edt(() -> editor.config.isDirty()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		String text = CfgConfigTest.write(editor.config);
		// The file holds exactly the CfgWriter text, and the config takes its name from the file
		// name.
		assertEquals(text, Files.readString(saved.toPath()));
		assertEquals("Arm-1_ok", editor.config.getName());

		click(editor.miFileNewBlank);
		choose(editor.miFileOpen, saved);
		// An empty task on the event thread lets events already queued by the open run before the
		// checks.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(text, CfgConfigTest.write(editor.config));
		assertEquals("Left", editor.config.getPods()[0].getName());
	}

	@Test
	public void configurationMenuTreePopupAndMoveButtons() throws Exception {
		click(editor.miFileNewClassic);
		CfgConfig config = editor.config;
		assertTrue(editor.submenuConfigNew.getMenuComponent(0) instanceof JMenuItem);

		CfgPod pod = config.getPods()[0];
		select(pod);
		click(editor.miNewVtServo);
		select(pod);
		click(editor.miNewJumpServo);
		select(pod);
		click(editor.miNewDigout);
		select(pod);
		click(editor.miNewAdc);
		select(pod);
		click(editor.miNewQuad);
		// Pod 0 starts as 6 servos, 2 digouts and 8 sensors, like pod 3 above. Two servos, one
		// digout and two sensors added give 8, 3 and 10.
		assertEquals(8, pod.getServoCount());
		assertEquals(3, pod.getDigoutCount());
		assertEquals(10, pod.getSensorCount());
		int parents = config.getAbstractServos().length;
		click(editor.miNewParentServo);
		assertEquals(parents + 1, config.getAbstractServos().length);
		click(editor.miNewPod);
		assertEquals(5, config.getPodCount());

		select(pod);
		click(editor.miDuplicatePod);
		assertEquals(6, config.getPodCount());
		// The duplicate is appended after the five pods, at index 5.
		CfgPod copy = config.getPods()[5];
		assertEquals(pod.getServoCount(), copy.getServoCount());
		assertEquals(pod.getSensorCount(), copy.getSensorCount());
		select(copy);
		click(editor.miConfigRemoveItem);
		assertEquals(5, config.getPodCount());

		select(pod);
		// Down moves the selected pod from index 0 to 1, and Up moves it back.
		click(editor.btnDown);
		assertEquals(pod, config.getPods()[1]);
		click(editor.btnUp);
		assertEquals(pod, config.getPods()[0]);

		CfgServo servo = pod.getServos()[0];
		select(servo);
		click(editor.miConfigRemoveItem);
		assertEquals(7, pod.getServoCount());
		assertEquals(null, node(servo));

		edt(() -> {
			java.awt.Rectangle row = editor.pnlMain.tree.getRowBounds(0);
			// A right-button release marked as a popup trigger, a few pixels inside row 0, so the
			// tree shows its popup whatever the platform's trigger event is.
			editor.pnlMain.tree.dispatchEvent(new MouseEvent(editor.pnlMain.tree, MouseEvent.MOUSE_RELEASED, 0, 0, row.x + 5, row.y + 5,
					1, true, MouseEvent.BUTTON3));
			return null;
		});
		javax.swing.JPopupMenu popup = showing(javax.swing.JPopupMenu.class);
		assertEquals("New", edt(() -> ((JMenuItem) popup.getComponent(0)).getText()));
	}

	@Test
	public void detailPanelsEditTheConfigAndShowConflictsAndCosts() throws Exception {
		click(editor.miFileNewClassic);
		CfgConfig config = editor.config;
		CfgPod pod = config.getPods()[0];
		select(pod);
		PodPanel panel = edt(() -> find(editor.pnlMain.pnlDetail, PodPanel.class));
		assertNotNull(panel);
		// The pod's panel follows the model: a new servo raises its costs and gives a new id.
		int ramCost = edt(() -> panel.pnlIdAndCost.getRamCost());
		// The servo is added through the model, not the panel, so a change in the panel's figures
		// shows that it follows the model. Port 20 is used only here.
		edt(() -> config.createVtServo(20, null, pod, -1));
		assertTrue(edt(() -> panel.pnlIdAndCost.getRamCost()) > ramCost);
		assertEquals(pod.getId(), (int) edt(() -> panel.pnlIdAndCost.getId()));

		edt(() -> {
			// setText alone, with no Enter, is enough for the panel to rename the pod.
			panel.txtName.setText("Head");
			return null;
		});
		assertEquals("Head", pod.getName());

		CfgServo[] servos = pod.getServos();
		edt(() -> {
			// Putting servo 1 on servo 0's port marks both nodes red, while servo 2 keeps its
			// normal look.
			servos[1].setPort(servos[0].getPort());
			return null;
		});
		assertTrue(node(servos[0]).isRedAlert() && node(servos[1]).isRedAlert());
		assertFalse(node(servos[2]).isRedAlert());

		assertEquals(String.valueOf(config.getRomFree()), edt(() -> editor.lblRomFree.getText()));
		assertTrue(edt(() -> editor.pnlCost.isShowing() && editor.pnlCost.getRamCost() == config.getRamCost()));
		// Copies of pod 1 are added until RAM is overspent. The label must then show the negative
		// free figure in the red-alert color.
		while (config.getRamFree() >= 0)
			edt(() -> config.duplicatePod(config.getPods()[1]));
		assertEquals(String.valueOf(config.getRamFree()), edt(() -> editor.lblRamFree.getText()));
		assertEquals(UiUtils.RED_ALERT, edt(() -> editor.lblRamFree.getForeground()));
	}

	@Test
	public void helpAboutShowsTheAboutBox() throws Exception {
		SwingUtilities.invokeLater(editor.miHelpAbout::doClick);
		long end = System.currentTimeMillis() + 10000;
		while (!edt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ConfigEditorAbout && w.isShowing())
					return true;
			return false;
		}))
			if (System.currentTimeMillis() > end)
				fail("No about box");
			else
				Thread.sleep(50);
	}
}
