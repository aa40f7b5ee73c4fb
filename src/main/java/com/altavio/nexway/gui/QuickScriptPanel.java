/*
 * Lets the user edit a quick script in the local tab, run it on the current pod, and follow it in
 * the "running" tab. runScriptFromTop records the run's sequence number, and scriptingInfoChanged
 * matches later pod events against it. Those events learn the script's modification id, switch to
 * the running tab when the command starts, and switch back when it finishes. They also highlight
 * the current command and show errors. Four flags tie the handlers together. needAssign goes true
 * whenever the local text is edited; myLastRunSeq and myLastScriptMod identify the last run;
 * switchToAssigned and switchToLocal hold pending tab switches.
 */
package com.altavio.nexway.gui;

import com.altavio.RbxGhostException;
import com.altavio.nexway.Pod;
import com.altavio.nexway.PodAction;
import com.altavio.nexway.ScriptingInfo;
import com.altavio.nexway.event.PodEventGen;
import com.altavio.nexway.event.ScriptingEvent;
import com.altavio.nexway.event.ScriptingListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Class {@link QuickScriptPanel} lets a quick script be edited and run
 * on the current pod, switching to the &quot;running&quot; tab while the
 * script executes.
 *
 */
public class QuickScriptPanel
        extends BasicScriptingPanel
        implements ScriptingListener {

    /**
     * True from any local text edit or a pod change until the next successful run, so positions
     * reported by the pod are only mapped onto local text that matches what was run.
     */
    private boolean needAssign = true;
    /**
     * Sequence number returned by runQuickScript, used to ask the pod whether that run has started
     * or finished; 0 means no run is tracked.
     */
    private int myLastRunSeq = 0;
    /**
     * Modification id of the quick script from our last run; it stays 0 until
     * handleQuickScriptChanged sees the pod report that run.
     */
    private int myLastScriptMod = 0;
    private boolean switchToAssigned = true;
    private boolean switchToLocal = false;

    public QuickScriptPanel() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lazily filled cache for the class literal used by the layout delegate.
     */
    static Class quickScriptPanelClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // A missing class is rethrown as an Error, so callers need no checked-exception
            // handling.
            throw( new NoClassDefFoundError(e.getMessage() ) );
        }
    }

    public PersistenceDelegate getLayoutDelegate() {
        return new QuickScriptPanelLayoutDelegate();
    }


    /**
     * Retrieves the currently displayed quick-script text.
     *
     * @return the quick-script text.
     */
    public String getQuickScript() {
        return pnlLocal.getScriptText();
    }


    /**
     * Returns null for an empty or null script, otherwise a one-element array holding the text;
     * restoreSession expects exactly this shape.
     */
    public Object[] getSessionInfo() {
        Object[] info = null;
        String script = getQuickScript();

        if (script != null && script.length() != 0) {
            info = new Object[1];
            info[0] = script;
        }

        return info;
    }


    protected int getSplitWeight() {
        return 1;
    }


    private void handleCurrCmdChanged(ScriptingInfo si, Pod pod) {
        if (si.getAction() != PodAction.IDLE) {
            // Positions are passed end first, the same order handleScriptingError uses for its
            // highlight call.
            highlightCurrent(si.getCurrCmdEndPos(), si.getCurrCmdStartPos() );
        }
    }


    public void handlePauseChanged(ScriptingInfo si) {
        boolean paused = si.getPaused();

        pauseAction.setEnabled( !paused );
        resumeAction.setEnabled( paused );
    }


    private void handleQuickScriptChanged(ScriptingInfo si, Pod pod) {
        int quickSeq = si.getQuickScriptSeq();
        String quickRep = si.getQuickScriptRep();
        int quickMod = si.getQuickScriptMod();

        setCurrent(si.getQuickScriptText(), si.getQuickScriptName(),
                quickSeq, quickRep, quickMod);

        // Adopts the pod's modification id only once per run, and only when the reported sequence
        // equals ours and the repository name matches the pod's. For example, run seq 7 followed
        // by a report with seq 7 and mod 12 on the same repository sets myLastScriptMod to 12.
        if (myLastScriptMod == 0 && myLastRunSeq != 0
                && myLastRunSeq == quickSeq
                && pod.getUsbor().getRepName().equals(quickRep))
        {
            myLastScriptMod = quickMod;
        }
    }


    private boolean handleScriptingError(ScriptingInfo si) {
        // Errors from any other modification of the quick script are ignored and the method
        // returns false.
        if (si.getErrorScriptMod() == myLastScriptMod) {
            // Error positions are only mapped onto the local text while it is unchanged since the
            // run.
            if (!needAssign) {
                int errStartPos = si.getErrorStartPos();
                int errEndPos = si.getErrorEndPos();

                if (errStartPos >= 0 && errEndPos >= 0) {
                    JViewport view = pnlLocal.scrollPane.getViewport();
                    Rectangle vr = view.getViewRect();
                    Rectangle er;

                    try {
                        er = pnlLocal.textArea.modelToView(errEndPos);
                    } catch(BadLocationException ex) {
                        er = null;
                    }

                    // When the error's end lies horizontally inside the viewport, scrolls back to
                    // column 0 and keeps the vertical position. Otherwise, while the assigned view
                    // is showing the current script, it copies its view to the local panel.
                    if (vr != null && er != null && er.x < vr.width) {
                        view.setViewPosition(new Point(0, vr.y) );
                    } else if (isCurrent(myLastScriptMod)
                          && tabPane.getSelectedComponent() == pnlAssigned)
                    {
                        syncViewsAssignedToLocal();
                    }

                    pnlLocal.highlight(errEndPos, errStartPos);
                }
            }

            // The message is the description followed by the quoted token when one exists; an
            // empty description leaves errMsg null, which clears the error text.
            String errMsg = null;
            String description = si.getErrorDescription();

            if (description != null && description.length() != 0) {
                String token = si.getErrorToken();

                if (token != null && token.length() != 0) {
                    errMsg = new StringBuffer().append(description).append(
                            " \"").append(token).append("\"").toString();
                } else {
                    errMsg = description;
                }
            }

            pnlLocal.setErrorText(errMsg);
            showLocalTab();
            // Cancels pending tab switches so the local tab showing the error is not replaced by
            // later events of the same run.
            switchToLocal = false;
            switchToAssigned = false;
            Toolkit.getDefaultToolkit().beep();

            return true;
        }

        return false;
    }


    private boolean isLocalScriptAssigned() {
        // True only when the local text is unchanged since the run, its modification id is known,
        // and isCurrent accepts that id.
        return !needAssign && myLastScriptMod != 0 && isCurrent(myLastScriptMod);
    }


    public boolean isQuickScriptDirty() {
        return pnlLocal.isDirty();
    }


    private boolean isQuickScriptRunning() {
        Pod pod = getPod();

        if (pod == null) {
            return false;
        }

        return (pod.getAction() != PodAction.IDLE
                && pod.getScriptingInfo().getCurrCmdIsInQuick() );
    }


    private void jbInit() throws Exception {
        String panelType = "Quick Script";

        pnlLocal.setPanelType( panelType);
        pnlAssigned.setPanelType(panelType);
        pnlHistory.setPanelType(panelType);
        pnlLocal.setScriptNameVisible(false);

        // Retitles the assigned tab only if it is present in the tab pane.
        int assignedNdx = tabPane.indexOfComponent(pnlAssigned);

        if (assignedNdx != -1) {
            tabPane.setTitleAt(assignedNdx, "running");
        }

        // The hotkeys fire whenever focus is anywhere inside this panel.
        InputMap inMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getActionMap();
        inMap.put(stopAction.getHotkey(), "stopScript");
        actionMap.put("stopScript", stopAction);
        inMap.put(runFromTopAction.getHotkey(), "runFromTop");
        actionMap.put("runFromTop", runFromTopAction);
        inMap.put(pauseAction.getHotkey(), "pauseScript");
        actionMap.put("pauseScript", pauseAction);
        inMap.put(resumeAction.getHotkey(), "resumeScript");
        actionMap.put("resumeScript", resumeAction);
        // Any insert or remove in the local editor marks the script as needing a new run before
        // positions are mapped again.
        pnlLocal.addDocumentListener(new DocumentHandler());
        pnlAssigned.getTextArea().addMouseListener(new MouseHandler());
        pnlAssigned.setUserHighlightEnabled(false);
    }


    public void pauseScript() {
        Pod pod = getPod();

        if (pod != null) {

            try {
                pod.pause();
            } catch(RbxGhostException ex) {
                // ignored
            }

        }
    }


    protected void podChanged(Pod oldPod, Pod newPod) {
        // Clears all run tracking, because sequence numbers and modification ids refer to the old
        // pod.
        needAssign = true;
        switchToAssigned = false;
        switchToLocal = false;
        myLastRunSeq = 0;
        myLastScriptMod = 0;
        setCurrent(null, null, 0, null, 0, false);

        if (oldPod != null) {
            PodEventGen peg = oldPod.getDefaultPodEventGen();
            peg.removeScriptingListener(this);
        }

        if (newPod != null) {
            PodEventGen peg = newPod.getDefaultPodEventGen();
            peg.addScriptingListener(this);

            ScriptingInfo si = newPod.getScriptingInfo();
            // Replays the new pod's current scripting state as a synthetic event, so the panel
            // reflects a script that is already running or paused.
            scriptingInfoChanged(new ScriptingEvent(newPod, si));
        } else if (tabPane.getSelectedComponent() == pnlAssigned) {
            showLocalTab();
        }
    }


    public void restoreSession(Object[] info) {
        if (info.length == 1 && info[0] instanceof String) {
            setQuickScript((String) info[0]);
        }
    }


    public void resumeScript() {
        Pod pod = getPod();

        if (pod != null) {

            try {
                pod.unpause();
            } catch(RbxGhostException ex) {
                // ignored
            }
        }
    }


    public void runScriptFromTop() {
        if (isPodAvailable()) {

            try {
                // Only after the pod accepts the run does the panel reset the modification id and
                // schedule the switch to the running tab; a failed run changes no state.
                myLastRunSeq = getPod().runQuickScript(pnlLocal.getScriptText() );
                myLastScriptMod = 0;
                needAssign = false;
                switchToAssigned = true;
            } catch(RbxGhostException ex) {
                // couldn't run the quick script
            }
        }

        // Clears any previous error text whether or not the run started.
        pnlLocal.setErrorText(null);
    }


    public void scriptingInfoChanged(ScriptingEvent e) {
        boolean errHandled = false;
        Pod pod = e.getPod();
        ScriptingInfo si = e.getScriptingInfo();

        if (si.pauseChanged() ) {
            handlePauseChanged(si);
        }

        // First error pass catches errors for our last modification id before
        // handleQuickScriptChanged can replace the current quick script.
        if (si.errorChanged() && si.getErrorIsInQuick()
                && myLastScriptMod == si.getErrorScriptMod()
                && myLastScriptMod != si.getQuickScriptMod() )
        {
            errHandled = handleScriptingError(si);
        }

        if (si.quickScriptChanged() ) {
            handleQuickScriptChanged(si, pod);
        }

        if (si.currCmdChanged() && si.getCurrCmdIsInQuick() ) {
            handleCurrCmdChanged(si, pod);
        }

        // An error handled above is not handled twice.
        if (!errHandled && si.errorChanged() && si.getErrorIsInQuick() ) {
            handleScriptingError(si);
        }

        // The running tab is shown once the pod reports our run started; the switch back is then
        // armed for when it finishes.
        if (switchToAssigned && pod.isPodCmdStarted(myLastRunSeq) ) {
            if (isLocalScriptAssigned() ) {
                syncViewsLocalToAssigned();
            }

            showAssignedTab();
            switchToAssigned = false;
            switchToLocal = true;
        }

        if (switchToLocal && pod.isPodCmdFinished(myLastRunSeq) ) {
            if (tabPane.getSelectedComponent() == pnlAssigned) {
                showLocalTab();
            }

            switchToLocal = false;
        }

        // Clears the current-command display when the pod goes idle or execution moves outside the
        // quick script.
        if (si.getAction() == PodAction.IDLE
                || (si.currCmdChanged() && !si.getCurrCmdIsInQuick() ))
        {
            setCurrent(null, null, 0, null, 0, false);
        }
    }


    private class MouseHandler
            extends MouseAdapter {
        /**
         * A left click on the running view stops a running quick script. If the local text still
         * matches, it first syncs the views and moves the local caret to the clicked position. It
         * always returns to the local tab.
         */
        public void mouseReleased(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)
                    && e.getSource() == pnlAssigned.getTextArea() ) {

                if (isQuickScriptRunning() ) {
                    if (isLocalScriptAssigned() ) {
                        syncViewsAssignedToLocal();
                        Point clickPt = e.getPoint();
                        int pos = pnlAssigned.textArea.viewToModel(clickPt);
                        pnlLocal.setCaretPosition(pos);
                    }

                    try {
                        getPod().stopScript();
                    } catch(RbxGhostException ex) {
                        // couldn't stop the script
                    }
                }

                showLocalTab();
            }
        }
    }


    public void setQuickScript(String script) {
        pnlLocal.setScript(script, null);
    }


    /**
     * When a running quick script is shown in the running tab, switches to the local tab first and
     * places the caret at the current command's start if the texts match. The stop request is then
     * sent in every case.
     */
    public void stopScript() {
        Pod pod = getPod();

        if (pod != null) {
            if (isQuickScriptRunning()
                    && tabPane.getSelectedComponent() == pnlAssigned)
            {
                if (isLocalScriptAssigned() ) {
                    syncViewsAssignedToLocal();
                    int pos = pod.getScriptingInfo().getCurrCmdStartPos();
                    pnlLocal.setCaretPosition(pos);
                }

                showLocalTab();
            }

            try {
                pod.stopScript();
            } catch(RbxGhostException ex) {
                // couldn't stop the script
            }
        }
    }


    private class DocumentHandler
            implements DocumentListener {
        /**
         * Attribute changes do not alter the script text, so they leave needAssign untouched.
         */
        public void changedUpdate(DocumentEvent e) {}

        public void insertUpdate(DocumentEvent e) {
            needAssign = true;
        }

        public void removeUpdate(DocumentEvent e) {
            needAssign = true;
        }
    }


    private static class QuickScriptPanelLayoutDelegate
            extends BasicScriptingPanel.BasicScriptingPanelLayoutDelegate {
        protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
            super.initialize(type, oldInstance, newInstance, out);
        }

        protected Expression instantiate(Object oldInstance, Encoder out) {
            // An AdhocPanel is encoded as a no-argument QuickScriptPanel construction, so saved
            // layouts holding either class restore into this one.
            if (oldInstance instanceof AdhocPanel) {
                return new Expression(oldInstance, quickScriptPanelClass == null ? (quickScriptPanelClass = classForName("com.altavio.nexway.gui.QuickScriptPanel")) : quickScriptPanelClass, "new", new Object[0]);
            } else {
                return super.instantiate(oldInstance, out);
            }
        }

        /**
         * Allows an AdhocPanel or QuickScriptPanel instance to be reused as a QuickScriptPanel
         * during encoding.
         */
        protected boolean mutatesTo(Object oldInstance, Object newInstance) {
            return (oldInstance instanceof QuickScriptPanel
                    || oldInstance instanceof AdhocPanel) &&
                    (newInstance instanceof QuickScriptPanel);
        }
    }
}
