package com.altavio.nexway.gui;

import com.altavio.RbxGhostException;
import com.altavio.image.RbxImages;
import com.altavio.internal.Log;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Pod;
import com.altavio.nexway.PodAction;
import com.altavio.nexway.PodScript;
import com.altavio.nexway.ScriptingInfo;
import com.altavio.nexway.event.PodEventGen;
import com.altavio.nexway.event.ScriptingEvent;
import com.altavio.nexway.event.ScriptingListener;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.Statement;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

//  --------------------------------------------------------------------------
//  Main Script Panel
//  -----------------
//  The main script panel shows a file, and runs it on a Pod.		
//  --------------------------------------------------------------------------
public class MainScriptPanel extends BasicScriptingPanel implements
		ScriptingListener {

	RunLineAction runLineAction = new RunLineAction();

	RunLineStepAction runLineStepAction = new RunLineStepAction();

	private AssignScriptAction assignScriptAction = new AssignScriptAction();

	TeachAction teachMenuAction = new TeachAction();

	TeachBtnAction teachBtnAction = new TeachBtnAction();

	private JButton btnRunLine = new JButton();

	private JButton btnRunLineStep = new JButton();

	private JButton btnAssign = new JButton();

	private JButton btnPowerServosOff = new JButton();

	private JButton btnPowerServosOn = new JButton();

	private JToggleButton btnTeach = new JToggleButton();

	/**
	 * Class object for MainScriptPanel, looked up lazily by the layout
	 * delegate.
	 */
	static Class mainScriptPanelClass;

	/**
	 * This is the teach dialog. It's created on the first teach opening, and
	 * re-created each time the panel is re-hosted in a different window.
	 */
	private TeachDialog dlgTeach = null;

	/** Code for the current teach type. */
	private String teachType = "move";

	/** Code for the amount of the teach data to record. */
	private String teachWhich = "all";

	/** This is the first-servo ID. */
	private int teachFirstServoId = 1;

	/** This is the offset that may be applied to teaches. */
	private Point teachOffset = new Point(0, 0);

	private boolean teaching = false;

	private boolean addingTeachMove = false;

	private NavHandler navHandler = new NavHandler();

	// switchToAssigned => switch to the "assigned" tab the next time
	// the script starts.
	// switchToLocal => switch to the "local" tab once the same script
	// has finished.
	private boolean switchToAssigned = true;

	private boolean switchToLocal = false;

	// needAssign == true means that the panel shouldn't assume
	// that pod has received the script most recently sent to
	// it from pnlLocal.
	private boolean needAssign = true;

	// showingError == true means that highlighting is being performed
	// to show the start/stop of the section of code that's generated the
	// most recent error message.
	private boolean showingError = false;

	// Suppresses the error beep while podChanged replays the pod's state.
	private boolean noBeep = false;

	private int myLastAssignedSeq = 0;

	private int myLastAssignedMod = 0;

	private int myLastRunSeq = 0;

	// --------------------------------------------------------------------------
	// Public constructor.
	// --------------------------------------------------------------------------
	public MainScriptPanel() {
		// Setup failures are only printed, so the panel may be partly initialised.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// --------------------------------------------------------------------------
	// Assigns the main script to the pod.
	// --------------------------------------------------------------------------
	public void assignScript() {
		assignScript(false);
	}

	// --------------------------------------------------------------------------
	// Assigns the main script text to the pod. If force == true then
	// the assign occurs even if pod appears to think it's already got it.
	// --------------------------------------------------------------------------
	public void assignScript(boolean force) {
		Pod pod = getPod();
		if (pod != null && (force || !isLocalScriptAssigned())) {
			try {
				// Keep the sequence so a later main-script event can be matched to this assign.
				myLastAssignedSeq = pod.assignMainScript(getLocalScriptText(),
						getLocalScriptName());
				myLastAssignedMod = 0; // Will know when Event comes in.
				needAssign = false;
			} catch (RbxGhostException ex) {
			}
		}
		// The local error text is cleared even when no assign was needed or the pod is absent.
		pnlLocal.setErrorText(null);
	}

	// --------------------------------------------------------------------------
	// Looks up a class by name, rethrowing a missing class as
	// NoClassDefFoundError.
	// --------------------------------------------------------------------------
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// --------------------------------------------------------------------------
	// Creates the teach dialog, owned by this panel's window.
	// Used on first opening and whenever the panel is moved to a
	// different window.
	// --------------------------------------------------------------------------
	private void createTeachDialog() {
		// Callers must destroy any existing dialog first. AncestorHandler re-hosts by destroying
		// and then creating.
		if (dlgTeach != null)
			throw new RuntimeException("Teach Dialog already exists!");
		Window teachOwner = SwingUtilities.windowForComponent(this);
		TeachDialog td;
		// Before the panel is in a window, the dialog gets no owner.
		if (teachOwner instanceof Frame)
			td = new TeachDialog((Frame) teachOwner, false /* non-modal */);
		else if (teachOwner instanceof Dialog)
			td = new TeachDialog((Dialog) teachOwner, false /* non-modal */);
		else
			td = new TeachDialog((Frame) null, false /* non-modal */);
		// The offset object is shared with the dialog.
		td.setType(teachType);
		td.setWhich(teachWhich);
		td.setFirstServoId(teachFirstServoId);
		td.setPod(getPod());
		// setTeachOffset changes this Point in place and then has the dialog follow it. Replacing
		// the object would break the sharing, which is why getTeachOffset returns a copy.
		td.setSharedOffsetObject(teachOffset);
		td.setMainScriptPanel(this);
		dlgTeach = td;
	}

	private void destroyTeachDialog() {
		if (dlgTeach != null) {
			// Closing first puts the text, caret and actions back before the dialog is released.
			setTeachVisible(false);
			dlgTeach.setPod(null);
			dlgTeach.setMainScriptPanel(null);
			dlgTeach.dispose();
			dlgTeach = null;
		}
	}

	public PersistenceDelegate getLayoutDelegate() {
		return new MainScriptPanelLayoutDelegate();
	}

	// --------------------------------------------------------------------------
	// Returns the Local script.
	// --------------------------------------------------------------------------
	public PodScript getLocalScript() {
		return pnlLocal.getScript();
	}

	// --------------------------------------------------------------------------
	// Gets the name of the local script.
	// --------------------------------------------------------------------------
	public String getLocalScriptName() {
		return pnlLocal.getScriptName();
	}

	// --------------------------------------------------------------------------
	// Gets the path of the local script.
	// --------------------------------------------------------------------------
	public String getLocalScriptPath() {
		return pnlLocal.getScriptPath();
	}

	// --------------------------------------------------------------------------
	// Gets the text of the local script.
	// --------------------------------------------------------------------------
	public String getLocalScriptText() {
		return pnlLocal.getScriptText();
	}

	public Object[] getSessionInfo() {
		Object[] info = null;
		// We shouldn't try to save session while teaching.
		if (teaching)
			setTeachVisible(false);
		// A dirty script is some part of our session
		if (isLocalScriptDirty()) {
			// Save name, text and path so the dirty script can be restored.
			PodScript localScript = getLocalScript();
			// Emptiness is tested on the undecorated path, but the path stored is
			// getLocalScriptPath. A fully empty dirty script saves nothing, and null is returned.
			if (localScript.getName().length() != 0
					|| localScript.getText().length() != 0
					|| pnlLocal.getUndecoratedScriptPath().length() != 0)
				info = new Object[] { localScript.getName(), localScript.getText(),
						getLocalScriptPath() };
		} else {
			// A clean script is restored from its path.
			String path = getLocalScriptPath();
			if (path.length() != 0)
				info = new Object[] { path };
		}
		return info;
	}

	// Override.
	protected int getSplitWeight() {
		return 1;
	}

	// --------------------------------------------------------------------------
	// Gets the first servo ID.
	// --------------------------------------------------------------------------
	public int getTeachFirstServoId() {
		return teachFirstServoId;
	}

	// --------------------------------------------------------------------------
	// Gets the current offset
	// --------------------------------------------------------------------------
	public Point getTeachOffset() {
		return new Point(teachOffset);
	}

	// --------------------------------------------------------------------------
	// Gets the current teach type.
	// --------------------------------------------------------------------------
	public String getTeachType() {
		return teachType;
	}

	// --------------------------------------------------------------------------
	// Gets the current teach data store behavior.
	// --------------------------------------------------------------------------
	public String getTeachWhich() {
		return teachWhich;
	}

	private void handleCurrCmdChanged(ScriptingInfo si, Pod pod) {
		if (si.getAction() != PodAction.IDLE)
			highlightCurrent(si.getCurrCmdEndPos(), si.getCurrCmdStartPos());
		// A new current command clears any shown error.
		pnlAssigned.setErrorText(null);
		showingError = false;
	}

	private void handleMainScriptChanged(ScriptingInfo si, Pod pod) {
		int mainSeq = si.getMainScriptSeq();
		String mainRep = si.getMainScriptRep();
		int mainMod = si.getMainScriptMod();
		// Mod 0 means the pod's mod for our last assign isn't known yet. It is learned here only
		// for the sequence we assigned and on our own rep name.
		if (myLastAssignedMod == 0 && myLastAssignedSeq != 0
				&& myLastAssignedSeq == mainSeq
				&& pod.getUsbor().getRepName().equals(mainRep))
			myLastAssignedMod = mainMod;
		setCurrent(si.getMainScriptText(), si.getMainScriptName(), mainSeq,
				mainRep, mainMod);
		pnlAssigned.setErrorText(null);
		showingError = false;
	}

	public void handlePauseChanged(ScriptingInfo si) {
		boolean paused = si.getPaused();
		// Pause and resume are enabled opposite to each other, so only one applies at a time.
		pauseAction.setEnabled(!paused);
		resumeAction.setEnabled(paused);
	}

	private boolean handleScriptingError(ScriptingInfo si, Pod pod) {
		// Error code 0 leaves every view untouched.
		if (si.getErrorCode() == 0)
			return true;
		int errStartPos = si.getErrorStartPos();
		int errEndPos = si.getErrorEndPos();
		String errMsg = null;
		String description = si.getErrorDescription();
		if (description == null || description.length() == 0) {
			// errMsg remains null
		} else {
			String token = si.getErrorToken();
			if (token == null || token.length() == 0) {
				errMsg = description;
			} else {
				// Example: description Unknown command with token foo gives: Unknown command
				// "foo".
				errMsg = description + " \"" + token + '\"';
			}
		}
		// =====================================================================
		// How it integrates with main script's state
		// =====================================================================
		// If we have a highlight position, we want to scroll the view to
		// contain that position. The scroll happens before the highlight.
		if (isCurrent(si.getErrorScriptMod())) {
			// Negative positions skip scrolling and highlighting, but the message is still shown.
			if (errStartPos >= 0 && errEndPos >= 0) {
				JViewport view = pnlAssigned.scrollPane.getViewport();
				Rectangle vr = view.getViewRect();
				Rectangle er;
				try {
					er = pnlAssigned.textArea.modelToView(errEndPos);
				} catch (BadLocationException ex) {
					er = null;
				}
				// If the error fits within a view scrolled fully left,
				// scroll back to the left edge.
				if (vr != null && er != null && er.x < vr.width) {
					view.setViewPosition(new Point(0, vr.y));
				}
				// Highlight takes the end offset first, then the start, as in the other highlight
				// calls here.
				pnlAssigned.highlight(errEndPos, errStartPos);
			}
			pnlAssigned.setErrorText(errMsg);
			showingError = true;
		}
		// =====================================================================
		// How it integrates with local script sync state
		// =====================================================================
		// Only for errors from our own most recent run.
		if (myLastRunSeq == si.getErrorSeq()
				&& pod.getUsbor().getRepName().equals(si.getErrorRep())) {
			// Positions from the assigned text are valid in the local text only while no edit has
			// been made since assigning.
			if (!needAssign) {
				// Local script is still what was assigned, so show the
				// error there.
				if (errStartPos >= 0 && errEndPos >= 0) {
					pnlLocal.highlight(errEndPos, errStartPos);
					if (isCurrent(myLastAssignedMod))
						syncViewsAssignedToLocal();
				}
				showLocalTab();
			} else if (isCurrent(myLastAssignedMod)) {
				// Local script has changed since assigning, so show the
				// assigned one.
				showAssignedTab();
			}
	
			pnlLocal.setErrorText(errMsg);
	
			// No tab switching is pending after an error.
			switchToAssigned = false;
			switchToLocal = false;
	
			if (!noBeep)
				Toolkit.getDefaultToolkit().beep();
		}
		return true;
	}

	// --------------------------------------------------------------------------
	// Handles the spacebar: toggles pause of a running script.
	// --------------------------------------------------------------------------
	void handleSpacebar() {
		Pod pod = getPod();
		if (pod == null)
			return;
		// Space does nothing unless the pod is running something.
		if (pod.getAction() != PodAction.IDLE) {
			if (pod.isPaused())
				resumeScript();
			else
				pauseScript();
		}
	}

	private void initConfig() {
		String panelType = "Main Script";
		pnlLocal.setPanelType(panelType);
		pnlAssigned.setPanelType(panelType);
		pnlHistory.setPanelType(panelType);
		btnAssign.setText("Assign");
		btnPowerServosOff.setText("Power Off");
		btnPowerServosOff.setToolTipText("Power All Servos Off");
		btnPowerServosOn.setText("Power On");
		btnPowerServosOn.setToolTipText("Power All Servos On");
		btnRunLine.	setDisabledIcon	(RbxImages.icnRunLineDisabled16);
		btnRunLineStep.	setDisabledIcon	(RbxImages.icnRunStepDisabled16);
		btnTeach.setDisabledIcon(RbxImages.icnTeachDisabled16);
		// Clicking these buttons doesn't take focus from the script text, so its caret line stays
		// put.
		btnRunLine.setRequestFocusEnabled(false);
		btnRunLineStep.setRequestFocusEnabled(false);
		btnTeach.setRequestFocusEnabled(false);
		btnAssign.setRequestFocusEnabled(false);
		btnPowerServosOff.setRequestFocusEnabled(false);
		btnPowerServosOn.setRequestFocusEnabled(false);
		Color dkBlue = new Color(0, 0, 130);
		Color yellow = Color.YELLOW;
		JTextArea ta = pnlLocal.getTextArea();
		ta.setBackground(dkBlue);
		ta.setForeground(yellow);
		ta.setCaretColor(yellow);
		ta.setSelectedTextColor(dkBlue);
		ta.setSelectionColor(yellow);
		ta = pnlAssigned.getTextArea();
		ta.setBackground(dkBlue);
		ta.setForeground(yellow);
		ta.setCaretColor(yellow);
		ta.setSelectedTextColor(dkBlue);
		ta.setSelectionColor(yellow);
		ta = pnlHistory.getTextArea();
		ta.setBackground(dkBlue);
		ta.setForeground(yellow);
		ta.setCaretColor(yellow);
		ta.setSelectedTextColor(dkBlue);
		ta.setSelectionColor(yellow);
	}

	private void initDefaults() {
		newLocalScript();
	}

	private void initHooks() {
		pnlLocal.addDocumentListener(new DocumentHandler());
		btnTeach.setAction(teachBtnAction);
		btnRunLine.setAction(runLineAction);
		btnRunLineStep.setAction(runLineStepAction);
		btnAssign.setAction(assignScriptAction);
		ActionListener pwrBtnListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pod pod = getPod();
				if (pod != null) {
					try {
						// One listener serves both buttons. The source decides between on and off.
						pod.powerAllServos(e.getSource() == btnPowerServosOn);
					} catch (RbxGhostException ex) {
					}
				}
			}
		};
		btnPowerServosOff.addActionListener(pwrBtnListener);
		btnPowerServosOn.addActionListener(pwrBtnListener);
		btnRunLine.setText("");
		btnRunLineStep.setText("");
		btnTeach.setText("");
		// Hotkeys work while focus is on any component inside this panel.
		InputMap inMap = this
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = this.getActionMap();
		inMap.put(stopAction.getHotkey(), "stopScript");
		actionMap.put("stopScript", stopAction);
		inMap.put(runFromTopAction.getHotkey(), "runFromTop");
		actionMap.put("runFromTop", runFromTopAction);
		inMap.put(runLineAction.getHotkey(), "runLine");
		actionMap.put("runLine", runLineAction);
		inMap.put(runLineStepAction.getHotkey(), "runLineStep");
		actionMap.put("runLineStep", runLineStepAction);
		inMap.put(teachBtnAction.getHotkey(), "openTeach");
		actionMap.put("openTeach", teachBtnAction);
		inMap.put(pauseAction.getHotkey(), "pauseScript");
		actionMap.put("pauseScript", pauseAction);
		inMap.put(resumeAction.getHotkey(), "resumeScript");
		actionMap.put("resumeScript", resumeAction);
		pnlAssigned.getTextArea().addMouseListener(new MouseHandler());
		pnlLocal.getTextArea().addMouseListener(new MouseHandler());
		addAncestorListener(new AncestorHandler());
		listenForPopupTrigger(btnRunLine);
		listenForPopupTrigger(btnRunLineStep);
		listenForPopupTrigger(btnTeach);
		listenForPopupTrigger(btnAssign);
		listenForPopupTrigger(btnPowerServosOff);
		listenForPopupTrigger(btnPowerServosOn);
	}

	private void initLayout() {
		// Zero margins keep the toolbar compact, except under the Aqua look and feel.
		if (!UiUtils.isAquaLaf()) {
			Insets insets = new Insets(0, 0, 0, 0);
			btnRunLine.setMargin(insets);
			btnRunLineStep.setMargin(insets);
			btnAssign.setMargin(insets);
			btnTeach.setMargin(insets);
			btnPowerServosOff.setMargin(insets);
			btnPowerServosOn.setMargin(insets);
		}
		// Indexes 1 and 2 put the run-line buttons right after the toolbar's first item.
		toolBar.add(btnRunLine, 1);
		toolBar.add(btnRunLineStep, 2);
		toolBar.addSeparator();
		toolBar.add(btnTeach);
		toolBar.addSeparator();
		toolBar.add(btnAssign);
		toolBar.addSeparator();
		toolBar.add(btnPowerServosOff);
		toolBar.add(btnPowerServosOn);
	}

	private void insertTeachCaret() {
		JTextArea ta = pnlLocal.getTextArea();
		((UndoableTextArea) ta).setIgnoreUndoableEdits(true);
		int pos = ta.getCaretPosition();
		try {
			int line = ta.getLineOfOffset(pos);
			while (line >= ta.getLineCount())
				ta.append("\n");
			int arrowPos = ta.getLineStartOffset(line);
			// Put a three-character "->\n" line at the start of the caret's line. The caret then
			// goes to its end and is dragged back, so exactly the arrow is selected. The caret is
			// hidden and the selection is shown, so the arrow reads as the insertion point.
			ta.insert("->\n", arrowPos);
			ta.setCaretPosition(arrowPos + 3);
			ta.moveCaretPosition(arrowPos);
			ta.getCaret().setSelectionVisible(true);
			ta.getCaret().setVisible(false);
		} catch (BadLocationException ex) {
		}
		((UndoableTextArea) ta).setIgnoreUndoableEdits(false);
	}

	// --------------------------------------------------------------------------
	// Insert the new position list at the caret.
	// Postcondition: the teach arrow line after the insertion is selected.
	// --------------------------------------------------------------------------
	void insertTeachMove(String teachMove) {
		JTextArea ta = pnlLocal.getTextArea();
		// The flag tells NavHandler that this caret movement comes from the insert. Without it,
		// the insert would close teach mode.
		addingTeachMove = true;
		int pos = ta.getCaretPosition();
		ta.insert(teachMove + "\n", pos);
		// Skip past the inserted move and its newline, so pos lands on the arrow line again.
		// Example: arrow at 10 and a move of length 8 gives pos 19, and 19..22 is reselected.
		pos += teachMove.length() + 1;
		ta.setCaretPosition(pos + 3);
		ta.moveCaretPosition(pos);
		addingTeachMove = false;
	}

	protected boolean isLocalScriptAssigned() {
		// The pod counts as holding our text only if no edit came after the assign, its mod is
		// known, and that mod is still current.
		return isPodAvailable() && !needAssign && myLastAssignedMod != 0
				&& isCurrent(myLastAssignedMod);
	}

	public boolean isLocalScriptDirty() {
		return pnlLocal.isDirty();
	}

	public boolean isTeachVisible() {
		return dlgTeach != null && dlgTeach.isVisible();
	}

	// --------------------------------------------------------------------------
	// Component initialization.
	// --------------------------------------------------------------------------
	private void jbInit() throws Exception {
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}

	// --------------------------------------------------------------------------
	// Loads local script from the given path.
	// --------------------------------------------------------------------------
	public boolean loadLocalScript(String path) {
		return pnlLocal.loadScript(path);
	}

	// --------------------------------------------------------------------------
	// Makes local script a new, blank script.
	// --------------------------------------------------------------------------
	public void newLocalScript() {
		pnlLocal.newScript();
	}

	// --------------------------------------------------------------------------
	// Opens a script into the local script.
	// --------------------------------------------------------------------------
	public void openLocalScript() {
		pnlLocal.openScript();
	}

	// --------------------------------------------------------------------------
	// Pauses execution of the main script at the next opportunity.
	// --------------------------------------------------------------------------
	public void pauseScript() {
		Pod pod = getPod();
		if (pod != null)
			try {
				pod.pause();
			} catch (RbxGhostException ex) {
				;
			}
	}

	protected void podChanged(Pod oldPod, Pod newPod) {
		// If we're holding out for a switch to local, but the pod is gone
		// then switch to local now.
		if (switchToLocal && newPod == null)
			showLocalTab();
		// The new pod hasn't received our script yet.
		switchToAssigned = false;
		switchToLocal = false;
		needAssign = true;
		myLastAssignedSeq = 0;
		myLastAssignedMod = 0;
		myLastRunSeq = 0;
		pnlAssigned.setUserHighlightEnabled(false);
		// Move the scripting listener from the old pod to the new one, so events come only from
		// the current pod.
		if (oldPod != null) {
			PodEventGen peg = oldPod.getDefaultPodEventGen();
			peg.removeScriptingListener(this);
		}
		if (newPod != null) {
			PodEventGen peg = newPod.getDefaultPodEventGen();
			peg.addScriptingListener(this);
		}
		if (dlgTeach != null)
			dlgTeach.setPod(newPod);
		// Connecting, we take the scripting state from the new pod.
		// Disconnecting, we clear the highlighting unless an error is shown.
		if (newPod != null) {
			ScriptingInfo si = newPod.getScriptingInfo();
			// podChanged replays the new pod's whole state through the listener. The beep is muted
			// so a stale error doesn't sound on connect.
			noBeep = true;
			scriptingInfoChanged(new ScriptingEvent(newPod, si));
			noBeep = false;
		} else if (!showingError)
			clearHighlight();
	}

	private void removeTeachCaret() {
		JTextArea ta = pnlLocal.getTextArea();
		((UndoableTextArea) ta).setIgnoreUndoableEdits(true);
		// The selection is the teach arrow, so this deletes it. The caret is then put at the start
		// of the line that held it.
		ta.replaceSelection("");
		ta.getCaret().setVisible(true);
		int pos = ta.getCaretPosition();
		try {
			int line = ta.getLineOfOffset(pos);
			if (line <= 0)
				ta.setCaretPosition(0);
			else
				ta.setCaretPosition(ta.getLineStartOffset(line));
		} catch (BadLocationException ex) {
		}
		((UndoableTextArea) ta).setIgnoreUndoableEdits(false);
	}

	// --------------------------------------------------------------------------
	// Restores session information from the given data. Tolerated
	// formats are (1) (path), (2) (local script, path), or (3) (x, y, z).
	// In last case, x,y are name/text and z is path.
	// --------------------------------------------------------------------------
	public void restoreSession(Object[] info) {
		// Session arrays of any other length, or with other element types, are ignored.
		if (info.length == 1) {
			if (info[0] instanceof String)
				loadLocalScript((String) info[0]);
		} else if (info.length == 2) {
			if (info[0] instanceof RbxScript && info[1] instanceof String) {
				String scriptText = ((RbxScript) info[0]).text;
				String path = (String) info[1];
				// The two-element form carries no name, so the restored script's name is null.
				PodScript podScript = new PodScript(scriptText, null);
				setLocalScript(podScript, path);
			}
		} else if (info.length == 3) {
			if (info[0] instanceof String && info[1] instanceof String
					&& info[2] instanceof String) {
				String name = (String) info[0];
				String text = (String) info[1];
				String path = (String) info[2];
				PodScript podScript = new PodScript(text, name);
				setLocalScript(podScript, path);
			}
		}
	}

	public void resumeScript() {
		Pod pod = getPod();
		if (pod != null)
			try {
				pod.unpause();
			} catch (RbxGhostException ex) {
				;
			}
	}

	// --------------------------------------------------------------------------
	// Assigns the local script if needed and runs it from the top.
	// --------------------------------------------------------------------------
	public void runScriptFromTop() {
		assignScript();
		if (isPodAvailable())
			try {
				// The returned sequence ties later started, finished and error events to this run.
				myLastRunSeq = getPod().runMainLines(-1, -1);
				switchToAssigned = true;
			} catch (RbxGhostException ex) {
			}
	}

	// --------------------------------------------------------------------------
	// Assigns the local script if needed and runs the given line.
	// --------------------------------------------------------------------------
	private void runScriptLine(int line) {
		assignScript();
		if (isPodAvailable())
			try {
				myLastRunSeq = getPod().runMainLines(line, line);
				switchToAssigned = true;
			} catch (RbxGhostException ex) {
			}
	}

	// --------------------------------------------------------------------------
	// Runs the line at the caret position.
	// --------------------------------------------------------------------------
	public void runScriptLine() {
		JTextArea ta = pnlLocal.getTextArea();
		try {
			int line = ta.getLineOfOffset(ta.getCaretPosition());
			runScriptLine(line);
		} catch (BadLocationException ex) {
			Log.get().log(0, this, "runScriptLine",
					"JTextArea threw BadLocationException");
		}
	}

	// --------------------------------------------------------------------------
	// Runs the line at the caret position and moves caret
	// to the next line in the local script.
	// --------------------------------------------------------------------------
	public void runScriptLineStep() {
		JTextArea ta = pnlLocal.getTextArea();
		try {
			int line = ta.getLineOfOffset(ta.getCaretPosition());
			runScriptLine(line);
			int lineCnt = ta.getLineCount();
			// Clamp to the last line, so stepping on the final line leaves the caret there.
			// Example: 5 lines with the caret on line 4 stays on 4.
			if (++line >= lineCnt)
				line = lineCnt - 1;
			pnlLocal.setCaretPosition(ta.getLineStartOffset(line));
		} catch (BadLocationException ex) {
			Log.get().log(0, this, "runScriptLineStep",
					"JTextArea threw BadLocationException");
		}
	}

	// --------------------------------------------------------------------------
	// Saves the local script at the current path.
	// --------------------------------------------------------------------------
	public void saveLocalScript() {
		// A changed name needs a new assign.
		String prevName = pnlLocal.getScriptName();
		pnlLocal.saveScript();
		String newName = pnlLocal.getScriptName();
		// The null-aware comparison makes any name change, including to or from null, require a
		// new assign.
		if (prevName != newName || prevName != null && !prevName.equals(newName)
				|| newName != null && !newName.equals(prevName))
			needAssign = true;
	}

	// --------------------------------------------------------------------------
	// Allows user to specify new path then saves local script there.
	// --------------------------------------------------------------------------
	public void saveLocalScriptAs() {
		String prevName = pnlLocal.getScriptName();
		pnlLocal.saveScriptAs();
		String newName = pnlLocal.getScriptName();
		if (prevName != newName || prevName != null && !prevName.equals(newName)
				|| newName != null && !newName.equals(prevName))
			needAssign = true;
	}

	public void scriptingInfoChanged(ScriptingEvent e) {
		Pod pod = e.getPod();
		ScriptingInfo si = e.getScriptingInfo();
		if (si.pauseChanged())
			handlePauseChanged(si);
		// Handle an error in our last assigned script before a different
		// main script replaces it.
		boolean errHandled = false;
		if (si.errorChanged() && !si.getErrorIsInQuick()) {
			if (myLastAssignedMod == si.getErrorScriptMod()
					&& si.getMainScriptMod() != si.getErrorScriptMod())
				errHandled = handleScriptingError(si, pod);
		}
		if (si.mainScriptChanged())
			handleMainScriptChanged(si, pod);
		if (si.currCmdChanged() && !si.getCurrCmdIsInQuick())
			handleCurrCmdChanged(si, pod);
		// An error handled above is not handled twice.
		if (!errHandled && si.errorChanged() && !si.getErrorIsInQuick()) {
			handleScriptingError(si, pod);
		}
		// The assigned tab is shown once our last run has started on the pod, and the local tab
		// again once it has finished. The switch back happens only if the user is still on the
		// assigned tab.
		if (switchToAssigned && pod.isPodCmdStarted(myLastRunSeq)) {
			if (isLocalScriptAssigned())
				syncViewsLocalToAssigned();
			showAssignedTab();
			switchToAssigned = false;
			switchToLocal = true;
		}
		if (switchToLocal && pod.isPodCmdFinished(myLastRunSeq)) {
			if (tabPane.getSelectedComponent() == pnlAssigned)
				showLocalTab();
			switchToLocal = false;
		}
		// Clear the run highlight when idle or running a quick command,
		// unless an error is being shown.
		if ((si.getAction() == PodAction.IDLE || //
				si.currCmdChanged() && si.getCurrCmdIsInQuick()) && !showingError) {
			clearHighlight();
		}
	}

	// --------------------------------------------------------------------------
	// Sets the local script.
	// --------------------------------------------------------------------------
	public void setLocalScript(PodScript script, String path) {
		pnlLocal.setScript(script, path);
	}

	public void setTeachFirstServoId(int servoId) {
		// Unchanged values return early and don't fire a layout-change notification. The same
		// holds in the other teach setters.
		if (teachFirstServoId == servoId)
			return;
		teachFirstServoId = servoId;
		if (dlgTeach != null)
			dlgTeach.setFirstServoId(servoId);
		notifyPodPanelLayoutChanged();
	}

	public void setTeachOffset(int x, int y) {
		if (x == teachOffset.x && y == teachOffset.y)
			return;
		teachOffset.setLocation(x, y);
		if (dlgTeach != null)
			dlgTeach.followMainLoc();
		notifyPodPanelLayoutChanged();
	}

	public void setTeachOffset(Point offset) {
		setTeachOffset(offset.x, offset.y);
	}

	public void setTeachType(String type) {
		// Only "move" and "jump" are accepted. Values that come from the dialog through
		// teachTypeChanged are not checked.
		if ("move".equals(type) || "jump".equals(type)) {
			if (teachType.equals(type))
				return;
			teachType = type;
			if (dlgTeach != null)
				dlgTeach.setType(type);
			notifyPodPanelLayoutChanged();
			return;
		}
		throw new IllegalArgumentException("Unknown teach type: " + type);
	}

	public void setTeachVisible(boolean visible) {
		if (dlgTeach == null) {
			if (visible)
				createTeachDialog();
			else
				return;
		}
		// Repeating the current state is a no-op, so the arrow is never inserted twice.
		if (dlgTeach.isVisible() == visible)
			return;
		if (visible) {
			// Teaching stops any running script.
			if (isPodAvailable()) {
				Pod pod = getPod();
				// Teaching stops any running script. A failed stop is ignored.
				if (pod.getAction() != PodAction.IDLE)
					try {
						pod.stopScript();
					} catch (RbxGhostException ex) {
					}
			}
			runFromTopAction.setEnabled(false);
			runLineAction.setEnabled(false);
			runLineStepAction.setEnabled(false);
			btnAssign.setEnabled(false);
			showLocalTab();
			btnTeach.setSelected(true);
			// The arrow is inserted before the navigation filter is installed, and teaching is set
			// last. That way the arrow's own caret moves don't close teach mode.
			insertTeachCaret();
			pnlLocal.getTextArea().setNavigationFilter(navHandler);
			dlgTeach.setVisible(true);
			teachBtnAction.reflectTeachState(true);
			teachMenuAction.reflectTeachState(true);
			teaching = true;
		} else {
			dlgTeach.setVisible(false);
			teachBtnAction.reflectTeachState(false);
			teachMenuAction.reflectTeachState(false);
			// The filter is removed before the arrow is, so removing the arrow can't re-enter
			// setDot.
			pnlLocal.getTextArea().setNavigationFilter(null);
			removeTeachCaret();
			btnTeach.setSelected(false);
			runFromTopAction.setEnabled(true);
			runLineAction.setEnabled(true);
			runLineStepAction.setEnabled(true);
			btnAssign.setEnabled(true);
			teaching = false;
			showLocalTab();
		}
	}

	public void setTeachWhich(String which) {
		// Only "all" and "movedOnly" are accepted.
		if ("all".equals(which) || "movedOnly".equals(which)) {
			if (teachWhich.equals(which))
				return;
			teachWhich = which;
			if (dlgTeach != null)
				dlgTeach.setWhich(which);
			notifyPodPanelLayoutChanged();
			return;
		}
		throw new IllegalArgumentException("Unknown teach which: " + which);
	}

	// --------------------------------------------------------------------------
	// Stops execution of the main script immediately.
	// --------------------------------------------------------------------------
	public void stopScript() {
		Pod pod = getPod();
		if (pod != null) {
			ScriptingInfo si = pod.getScriptingInfo();
			// Stopping a run of our assigned script from the assigned tab moves the local caret to
			// the command that was running. Nothing is moved while teaching or for quick commands.
			if (!teaching && pod.getAction() != PodAction.IDLE
					&& !si.getCurrCmdIsInQuick() && isLocalScriptAssigned()
					&& tabPane.getSelectedComponent() == pnlAssigned) {
				syncViewsAssignedToLocal();
				pnlLocal.setCaretPosition(si.getCurrCmdStartPos());
			}
			try {
				pod.stopScript();
			} catch (RbxGhostException ex) {
				;
			}
		}
	}

	// --------------------------------------------------------------------------
	// Records a first servo ID change made in the teach dialog.
	// --------------------------------------------------------------------------
	void teachFirstServoIdChanged(int servoId) {
		if (teachFirstServoId == servoId)
			return;
		teachFirstServoId = servoId;
		notifyPodPanelLayoutChanged();
	}

	void teachOffsetChanged() {
		notifyPodPanelLayoutChanged();
	}

	// --------------------------------------------------------------------------
	// Records a teach type change made in the teach dialog.
	// --------------------------------------------------------------------------
	void teachTypeChanged(String type) {
		if (teachType.equals(type))
			return;
		teachType = type;
		notifyPodPanelLayoutChanged();
	}

	// --------------------------------------------------------------------------
	// Records a teach which change made in the teach dialog.
	// --------------------------------------------------------------------------
	void teachWhichChanged(String which) {
		if (teachWhich.equals(which))
			return;
		teachWhich = which;
		notifyPodPanelLayoutChanged();
	}

	// --------------------------------------------------------------------------
	// Persists the teach settings along with the panel layout.
	// --------------------------------------------------------------------------
	private static class MainScriptPanelLayoutDelegate extends
			BasicScriptingPanelLayoutDelegate {
		protected void initialize(Class type, Object oldInstance,
				Object newInstance, Encoder out) {
			super.initialize(type, oldInstance, newInstance, out);
			MainScriptPanel oldRp = (MainScriptPanel) oldInstance;
			MainScriptPanel newRp = (MainScriptPanel) newInstance;
			String teachType = oldRp.getTeachType();
			// Only settings that differ from a fresh panel's values are written to the layout.
			if (!teachType.equals(newRp.getTeachType()))
				out.writeStatement(new Statement(oldInstance, "setTeachType",
						new Object[] { teachType }));
			String teachWhich = oldRp.getTeachWhich();
			if (!teachWhich.equals(newRp.getTeachWhich()))
				out.writeStatement(new Statement(oldInstance, "setTeachWhich",
						new Object[] { teachWhich }));
			int teachFirst = oldRp.getTeachFirstServoId();
			if (teachFirst != newRp.getTeachFirstServoId())
				out.writeStatement(new Statement(oldInstance,
						"setTeachFirstServoId",
						new Object[] { new Integer(teachFirst) }));
			Point teachOffset = oldRp.getTeachOffset();
			if (!teachOffset.equals(newRp.getTeachOffset()))
				out.writeStatement(new Statement(oldInstance, "setTeachOffset",
						new Object[] { new Integer(teachOffset.x),
								new Integer(teachOffset.y) }));
		}

		protected Expression instantiate(Object oldInstance, Encoder out) {
			// A persisted RotePanel is rebuilt as a MainScriptPanel through its no-argument
			// constructor. The class is looked up once and cached.
			if (oldInstance instanceof RotePanel) {
				return new Expression(
						oldInstance,
						mainScriptPanelClass == null ? (mainScriptPanelClass = classForName("com.altavio.nexway.gui.MainScriptPanel"))
								: mainScriptPanelClass, "new", new Object[0]);
			} else {
				return super.instantiate(oldInstance, out);
			}
		}

		protected boolean mutatesTo(Object oldInstance, Object newInstance) {
			// Lets a MainScriptPanel layout also update from a RotePanel instance.
			return (oldInstance instanceof MainScriptPanel || oldInstance instanceof RotePanel)
					&& newInstance instanceof MainScriptPanel;
		}
	}

	// --------------------------------------------------------------------------
	// Teach action for the menu; also updates its name.
	// --------------------------------------------------------------------------
	class TeachAction extends TeachBtnAction {
		void reflectTeachState(boolean visible) {
			super.reflectTeachState(visible);
			putValue("Name", visible ? TEXT_WHEN_VISIBLE : TEXT_WHEN_HIDDEN);
		}
	}

	// --------------------------------------------------------------------------
	// Toggles teach mode; used by the teach button and the F5 hotkey.
	// --------------------------------------------------------------------------
	class TeachBtnAction extends RbxAction {
		protected static final String TEXT_WHEN_VISIBLE = "Close Teach Mode";

		protected static final String TEXT_WHEN_HIDDEN = "Open Teach Mode";

		protected static final String TIP_WHEN_VISIBLE = "Close Teach Mode (F5)";

		protected static final String TIP_WHEN_HIDDEN = "Open Teach Mode (F5)";

		TeachBtnAction() {
			setActionParams(TEXT_WHEN_HIDDEN, TIP_WHEN_HIDDEN, KeyEvent.VK_T,
					-1);
			putValue("AcceleratorKey", getHotkey());
			putValue("SmallIcon", RbxImages.icnTeach16);
		}

		public void actionPerformed(ActionEvent e) {
			setTeachVisible(!isTeachVisible());
		}

		KeyStroke getHotkey() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		}

		void reflectTeachState(boolean visible) {
			putValue("ShortDescription", visible ? TIP_WHEN_VISIBLE
					: TIP_WHEN_HIDDEN);
		}
	}

	class AssignScriptAction extends RbxAction {
		AssignScriptAction() {
			setActionParams("Assign", "Assign Script to Pod", KeyEvent.VK_A, -1);
		}

		public void actionPerformed(ActionEvent e) {
			assignScript(true);
		}
	}

	class RunLineStepAction extends RbxAction {
		RunLineStepAction() {
			setActionParams("Execute Line and Step", "Execute Line and Step (F8)",
					KeyEvent.VK_S, -1);
			putValue("AcceleratorKey", getHotkey());
			putValue("SmallIcon", RbxImages.icnRunStep16);
		}

		public void actionPerformed(ActionEvent e) {
			runScriptLineStep();
		}

		KeyStroke getHotkey() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
		}
	}

	class RunLineAction extends RbxAction {
		RunLineAction() {
			setActionParams("Execute Line", "Execute Line (F7)", KeyEvent.VK_L,
					-1);
			putValue("AcceleratorKey", getHotkey());
			putValue("SmallIcon", RbxImages.icnRunLine16);
		}

		public void actionPerformed(ActionEvent e) {
			runScriptLine();
		}

		KeyStroke getHotkey() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
		}
	}

	private class DocumentHandler implements DocumentListener {
		public void changedUpdate(DocumentEvent e) {
		}

		public void insertUpdate(DocumentEvent e) {
			needAssign = true;
		}

		public void removeUpdate(DocumentEvent e) {
			needAssign = true;
		}
	}

	// --------------------------------------------------------------------------
	// Re-creates or drops the teach dialog when the panel changes windows.
	// --------------------------------------------------------------------------
	private class AncestorHandler implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
			if (dlgTeach == null)
				return;
			Window oldTeachOwner = dlgTeach.getOwner();
			Window newTeachOwner = SwingUtilities.windowForComponent(MainScriptPanel.this);
			// The dialog is rebuilt only when the panel lands in a different window. Doing so
			// closes teach mode.
			if (newTeachOwner != null && newTeachOwner != oldTeachOwner) {
				MainScriptPanel.this.destroyTeachDialog();
				MainScriptPanel.this.createTeachDialog();
			}
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			if (dlgTeach == null)
				return;
			Container removedCont = event.getAncestor();
			Window removedWindow = SwingUtilities
					.windowForComponent(removedCont);
			// Dropped only when the removed ancestor is in the window that owns the dialog.
			if (removedWindow == dlgTeach.getOwner())
				destroyTeachDialog();
		}
	}

	private class NavHandler extends NavigationFilter {
		/**
		 * While teaching, any user caret move closes teach mode first. The dot is adjusted because
		 * closing removes the selected arrow.
		 */
		public void setDot(FilterBypass fb, final int dot, Position.Bias bias) {
			if (MainScriptPanel.this.teaching && !addingTeachMove) {
				final FilterBypass fb2 = fb;
				final Position.Bias bias2 = bias;
				// Deferred until after the current caret update, because closing teach mode edits
				// the document.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JTextArea ta = pnlLocal.getTextArea();
						int selStart = ta.getSelectionStart();
						int selEnd = ta.getSelectionEnd();
						int newDot = dot;
						// Example: with the arrow selected at 20..23, a dot of 22 becomes 20 and a
						// dot of 30 becomes 27.
						if (dot > selStart && dot <= selEnd)
							// A dot inside the teach arrow moves to its start.
							newDot = selStart;
						else if (dot > selEnd)
							// A dot past the teach arrow shifts back by its length.
							newDot -= (selEnd - selStart);
						setTeachVisible(false);
						NavHandler.super.setDot(fb2, newDot, bias2);
					}
				});
			} else
				super.setDot(fb, dot, bias);
		}
	}

	private class MouseHandler extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// Press with a click count of 2, by which time the first click has placed the caret on
			// the line to run.
			if (e.getSource() == pnlLocal.getTextArea()
					&& e.getClickCount() == 2)
				runScriptLine();
		}

		public void mouseReleased(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)
					&& e.getSource() == pnlAssigned.textArea) {
				if (isLocalScriptAssigned()) {
					syncViewsAssignedToLocal();
					// Place the local caret where the assigned script was
					// clicked.
					Point clickPt = e.getPoint();
					// The click position in the assigned text is used in the local text. This is
					// valid only because the assigned check above ensures both hold the same
					// script.
					int pos = pnlAssigned.textArea.viewToModel(clickPt);
					pnlLocal.setCaretPosition(pos);
				}
				Pod pod = getPod();
				// A click in the assigned view stops a running main script, but not a quick
				// command.
				if (pod != null && pod.getAction() != PodAction.IDLE
						&& !pod.getScriptingInfo().getCurrCmdIsInQuick())
					try {
						pod.stopScript();
					} catch (RbxGhostException ex) {
					}
				showLocalTab();
			}
		}
	}

}
