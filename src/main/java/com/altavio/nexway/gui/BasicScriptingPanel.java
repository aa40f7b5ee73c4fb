/*
 * Abstract pod panel showing scripts in three tabs (local, assigned, history) beneath a toolbar of
 * run, pause, resume and stop buttons, each bound to an action that calls the matching abstract
 * method a subclass implements. The constructor builds the UI in a fixed order: configuration,
 * layout, hooks, then defaults. setCurrent pushes a script into the assigned tab and history,
 * skipping exact repeats, while the highlight and view-sync methods delegate to the tab panels.
 * Size and history-limit changes are reported through notifyPodPanelLayoutChanged, and the layout
 * delegate persists the panel's size and history limit.
 */
package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public abstract class BasicScriptingPanel extends PodComponent {
    protected JToolBar toolBar = new JToolBar();
    protected JButton btnRunFromTop = new JButton();
    protected JButton btnPause = new JButton();
    protected JButton btnResume = new JButton();
    protected JButton btnStop = new JButton();
    protected JTabbedPane tabPane = new JTabbedPane();

    protected ScriptLocalPanel pnlLocal = new ScriptLocalPanel();
    protected ScriptAssignedPanel pnlAssigned = new ScriptAssignedPanel();
    protected ScriptHistoryPanel pnlHistory = new ScriptHistoryPanel();
    protected RunFromTopAction runFromTopAction = new RunFromTopAction();
    protected PauseAction pauseAction = new PauseAction();
    protected ResumeAction resumeAction = new ResumeAction();
    protected StopAction stopAction = new StopAction();

    /**
     * Writes statements that rebuild a saved panel: its current size becomes the preferred size of
     * the recreated one, and the history limit is written only when it differs from the fresh
     * instance's.
     */
    protected static class BasicScriptingPanelLayoutDelegate extends PodComponentLayoutDelegate {
	protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
	    super.initialize(type, oldInstance, newInstance, out);
	    BasicScriptingPanel oldSp = (BasicScriptingPanel)oldInstance;
	    BasicScriptingPanel newSp = (BasicScriptingPanel)newInstance;
	    Dimension d = oldSp.getSize();
	    out.writeStatement(new Statement(oldInstance, "setPreferredSize", new Object[] { d }));
	    int oldHistLimit = oldSp.getHistoryLimit();
	    // For example, a limit of 50 on the old panel against 20 on the new one writes
	    // setHistoryLimit(50); equal limits write nothing.
	    if (oldHistLimit != newSp.getHistoryLimit()) {
		out.writeStatement(new Statement(oldInstance, "setHistoryLimit", new Object[] { new Integer(oldHistLimit) }));
	    }
	}
    }

    /**
     * Any exception while building the UI is printed instead of thrown, so the object is still
     * constructed.
     */
    public BasicScriptingPanel() {
	try {
	    jbInit();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Adds the script to history by default.
     */
    protected void setCurrent(String newScript, String scriptName, int scriptSeq, String scriptRep, int scriptMod) {
	setCurrent(newScript, scriptName, scriptSeq, scriptRep, scriptMod, true);
    }

    protected void setCurrent(String newScript, String scriptName, int scriptSeq, String scriptRep, int scriptMod, boolean addToHistory) {
	// The early return needs every check to match: the modification number, the sequence and rep
	// pair, and both the text and the name already shown; a difference in any one re-sets the
	// assigned script.
	if (isCurrent(scriptMod) && isCurrent(scriptSeq, scriptRep)) {
	    String asnText = pnlAssigned.getScriptText();
	    String asnName = pnlAssigned.getScriptName();
	    if (asnText.equals(newScript) && asnName.equals(scriptName)) {
		// don't set it if it's exactly the same
		return;
	    }
	}
	pnlAssigned.setAssignedScript(newScript, scriptName, scriptSeq, scriptRep, scriptMod);
	// History grows only when the assigned script was actually replaced and the caller asked for
	// it.
	if (addToHistory) {
	    pnlHistory.addToHistory(newScript);
	}
    }

    protected boolean isCurrent(int mod) {
	return pnlAssigned.isAssignedScript(mod);    
    }

    protected boolean isCurrent(int scriptSeq, String scriptRep) {
	return pnlAssigned.isAssignedScript(scriptSeq, scriptRep);
    }
    
    protected void clearHighlight() {
	pnlAssigned.clearHighlight();
    }

    protected void highlightCurrent(int startPos, int endPos) {
	pnlAssigned.highlight(startPos, endPos);
    }

    protected void highlightCurrentLineOfOffset(int offset) {
	pnlAssigned.highlightLineOfOffset(offset);
    }

    public int getHistoryLimit() {
	return pnlHistory.getLimit(); 
    }

    /**
     * Only a real change updates the history panel and reports a layout change, so setting the
     * same limit again notifies nothing.
     */
    public void setHistoryLimit(int limit) {
	if (pnlHistory.getLimit() != limit) {
	    pnlHistory.setLimit(limit);
	    notifyPodPanelLayoutChanged();
	}
    }

    public PersistenceDelegate getLayoutDelegate() {
	return new BasicScriptingPanelLayoutDelegate();
    }

    public abstract void runScriptFromTop();
    public abstract void pauseScript();
    public abstract void resumeScript();
    public abstract void stopScript();

    /**
     * The toolbar and buttons do not take focus when clicked, while the panel itself is focusable
     * and a focus-cycle root, keeping keyboard traversal inside it.
     */
    private void initConfig() {
	btnRunFromTop.setDisabledIcon(RbxImages.icnRunDisabled16);
	btnPause.setDisabledIcon(RbxImages.icnPauseDisabled16);
	btnResume.setDisabledIcon(RbxImages.icnResumeDisabled16);
	btnStop.setDisabledIcon(RbxImages.icnStopDisabled16);
	toolBar.setFloatable(false);

	toolBar.setRequestFocusEnabled(false);
	btnRunFromTop.setRequestFocusEnabled(false);
	btnPause.setRequestFocusEnabled(false);
	btnResume.setRequestFocusEnabled(false);
	btnStop.setRequestFocusEnabled(false);
	setFocusable(true);
	setFocusCycleRoot(true);
    }

    private void initDefaults() {
	// Resume starts disabled; the other three actions keep their initial enabled state.
	resumeAction.setEnabled(false);
    }

    private void initHooks() {
	btnRunFromTop.setAction(runFromTopAction);
	btnPause.setAction(pauseAction);
	btnResume.setAction(resumeAction);
	btnStop.setAction(stopAction);

	// Setting an action copies its name onto the button, so the text is cleared afterwards to
	// leave icon-only buttons; swapping these two steps would bring the text back.
	btnRunFromTop.setText("");
	btnPause.setText("");
	btnResume.setText("");
	btnStop.setText("");

	addComponentListener(new ResizeHandler());

	// Mouse events reach the deepest component under the pointer, so each child is registered
	// separately for popup triggers.
	listenForPopupTrigger(btnRunFromTop);
	listenForPopupTrigger(btnPause);
	listenForPopupTrigger(btnResume);
	listenForPopupTrigger(btnStop);
	listenForPopupTrigger(pnlLocal);
	listenForPopupTrigger(pnlAssigned);
	listenForPopupTrigger(pnlHistory);
	listenForPopupTrigger(tabPane);
	listenForPopupTrigger(toolBar);
    }

    private void initLayout() {
	// Outside the Aqua look and feel, button margins are zeroed so the toolbar stays compact.
	if (!UiUtils.isAquaLaf()) {
	    Insets insets = new Insets(0,0,0,0);
	    btnRunFromTop.setMargin(insets);
	    btnPause.setMargin(insets);
	    btnResume.setMargin(insets);
	    btnStop.setMargin(insets);
	}
	toolBar.add(btnRunFromTop);
	toolBar.add(btnPause);
	toolBar.add(btnResume);
	toolBar.add(btnStop);


	// The strings are the visible tab titles.
	tabPane.add(pnlLocal, "local");
	tabPane.add(pnlAssigned, "assigned");
	tabPane.add(pnlHistory, "history");

	setLayout(new BorderLayout());
	add(toolBar, BorderLayout.NORTH);
	add(tabPane, BorderLayout.CENTER);
    }

    protected void showLocalTab() {
	showTab(pnlLocal);
    }

    protected void showAssignedTab() {
	showTab(pnlAssigned);
    }

    protected void showHistoryTab() {
	showTab(pnlHistory);
    }

    private class ResizeHandler extends ComponentAdapter {
	/**
	 * Null until the first resize event arrives.
	 */
	private Dimension lastSize = null;
	/**
	 * The first size comes from the initial layout and is only remembered. A later resize reports
	 * a layout change when the panel's size differs from the last one seen.
	 */
	public void componentResized(ComponentEvent e) {
	    Dimension size = getSize();
	    if (lastSize != null && !size.equals(lastSize)) {
		notifyPodPanelLayoutChanged();
	    }
	    lastSize = size;
	}
    }

    /**
     * The panel must be one of the three tabs added in initLayout; otherwise setSelectedComponent
     * throws IllegalArgumentException.
     */
    protected void showTab(JPanel panel) {
	if (tabPane.getSelectedComponent() != panel) {
	    tabPane.setSelectedComponent(panel);
	}
    }

    /**
     * Copies the assigned tab's scroll position onto the local tab so both show the same region;
     * the method below does the reverse.
     */
    protected void syncViewsAssignedToLocal() {
	Point viewpt = pnlAssigned.scrollPane.getViewport().getViewPosition();
	pnlLocal.scrollPane.getViewport().setViewPosition(viewpt);
    }

    protected void syncViewsLocalToAssigned() {
	Point viewpt = pnlLocal.scrollPane.getViewport().getViewPosition();
	pnlAssigned.scrollPane.getViewport().setViewPosition(viewpt);
    }

    /**
     * Configuration and layout come first, then actions are attached, then defaults are set, so
     * resume is disabled after it is bound to its button, which follows the action's enabled
     * state.
     */
    private void jbInit() throws Exception {
	initConfig();
	initLayout();
	initHooks();
	initDefaults();
    }

    /**
     * Binds F9 as accelerator and the run icon, and calls runScriptFromTop; the three action
     * classes below follow the same pattern with F2, F3 and Escape.
     */
    class RunFromTopAction extends RbxAction {
	RunFromTopAction() {
	    setActionParams("Run Script From Top", "Run From Top (F9)", KeyEvent.VK_R, -1);
	    // getHotkey runs inside the constructor, so it must not depend on state set later.
	    putValue(Action.ACCELERATOR_KEY, getHotkey());
	    putValue(Action.SMALL_ICON, RbxImages.icnRun16);
	}

	public void actionPerformed(ActionEvent e) {
	    runScriptFromTop();
	}

	KeyStroke getHotkey() {
	    return KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
	}
    }

    /**
     * Pause action, F2, calls pauseScript.
     */
    class PauseAction extends RbxAction {
	PauseAction() {
	    setActionParams("Pause Pod", "Pause Pod (F2)", KeyEvent.VK_P, -1);
	    putValue(Action.ACCELERATOR_KEY, getHotkey());
	    putValue(Action.SMALL_ICON, RbxImages.icnPause16);
	}

	public void actionPerformed(ActionEvent e) {
	    pauseScript();
	}

	KeyStroke getHotkey() {
	    return KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
	}
    }

    /**
     * Resume action, F3, calls resumeScript; initDefaults disables it at startup.
     */
    class ResumeAction extends RbxAction {
	ResumeAction() {
	    setActionParams("Unpause/Resume Pod", "Unpause/Resume Pod (F3)", KeyEvent.VK_U, -1);
	    putValue(Action.ACCELERATOR_KEY, getHotkey());
	    putValue(Action.SMALL_ICON, RbxImages.icnResume16);
	}

	public void actionPerformed(ActionEvent e) {
	    resumeScript();
	}

	KeyStroke getHotkey() {
	    return KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
	}
    }

    /**
     * Stop action, Escape, calls stopScript.
     */
    class StopAction extends RbxAction {
	StopAction() {
	    setActionParams("Stop Script", "Stop Script (ESC)", KeyEvent.VK_T, -1);
	    putValue(Action.ACCELERATOR_KEY, getHotkey());
	    putValue(Action.SMALL_ICON, RbxImages.icnStop16);
	}

	public void actionPerformed(ActionEvent e) {
	    stopScript();
	}

	KeyStroke getHotkey() {
	    return KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	}
    }


}
