/*
 * Builds a Swing window around one main PodPanel, with File, Edit, Control, Gui and Help menus
 * whose items hand their work to that panel or to the main script panel it may contain. The
 * constructor runs config, layout, hooks and defaults in that order, and the defaults step
 * installs a fresh PodPanel through setMainPodPanel, which every later swap also goes through.
 * Control items are bound to the script panel's own actions when one exists and to disabled
 * placeholder actions otherwise. Panel events rebind those items, recompute which script file
 * actions are enabled and refresh the title. A global focus listener remembers the last focused
 * text component for the Edit menu, and a persistence delegate records location, visibility and
 * the main panel for session restore.
 */
package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Nexway;
import com.altavio.nexway.Pod;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.Statement;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

public class PodFrame extends JFrame {

    JMenuBar menuBar = new JMenuBar();
    JMenu menuFile = new JMenu("File");
    JMenuItem miFileNew = new JMenuItem("New Script");
    JMenuItem miFileOpen = new JMenuItem("Open Script");
    JMenuItem miFileSave = new JMenuItem("Save Script");
    JMenuItem miFileSaveAs = new JMenuItem("Save Script As...");
    JMenuItem miFileClose = new JMenuItem("Close");
    JMenu menuEdit = new JMenu("Edit");
    JMenuItem miEditUndo = new JMenuItem("Undo");
    JMenuItem miEditCut = new JMenuItem("Cut");
    JMenuItem miEditCopy = new JMenuItem("Copy");
    JMenuItem miEditPaste = new JMenuItem("Paste");
    JMenuItem miEditDelete = new JMenuItem("Delete");
    JMenu menuGui = new JMenu("Gui");
    JMenuItem miGuiHelp = new JMenuItem("Pod Gui Help");
    JMenuItem miGuiNew = new JMenuItem("New Pod Gui");
    JMenuItem miGuiOpen = new JMenuItem("Open Pod Gui...");
    JMenuItem miGuiSave = new JMenuItem("Save Pod Gui");
    JMenuItem miGuiSaveAs = new JMenuItem("Save Pod Gui As...");
    JMenuItem miGuiPack = new JMenuItem("Pack Window");
    JMenu menuControl = new JMenu("Control");
    /**
     * Control items get no text here; their label, hotkey and handler all come from whichever
     * action installMainScriptActions sets on them.
     */
    JMenuItem miControlRun = new JMenuItem();
    JMenuItem miControlRunLine = new JMenuItem();
    JMenuItem miControlRunStep = new JMenuItem();
    JMenuItem miControlPause = new JMenuItem();
    JMenuItem miControlResume = new JMenuItem();
    JMenuItem miControlStop = new JMenuItem();
    JMenuItem miControlTeach = new JMenuItem();
    JMenu menuHelp = new JMenu("Help");
    JMenuItem miHelpWebHelp = new JMenuItem("Tutorials and Reference");
    JMenuItem miHelpAbout = new JMenuItem("About");
    Action fileNewAction = new FileNewAction();
    Action fileOpenAction = new FileOpenAction();
    Action fileSaveAction = new FileSaveAction();
    Action fileSaveAsAction = new FileSaveAsAction();
    Action fileCloseAction = new FileCloseAction();
    Action editUndoAction = new EditUndoAction();
    Action editCutAction = new EditCutAction();
    Action editCopyAction = new EditCopyAction();
    Action editPasteAction = new EditPasteAction();
    /**
     * Placeholder Control actions, each created disabled with an empty handler, that fill the
     * Control menu while the main panel has no main script panel.
     */
    Action disabledRunAction = new RunFromTopAction();
    Action disabledRunLineAction = new RunLineAction();
    Action disabledRunStepAction = new RunLineStepAction();
    Action disabledPauseAction = new PauseAction();
    Action disabledResumeAction = new ResumeAction();
    Action disabledStopAction = new StopAction();
    Action disabledTeachAction = new TeachAction();

    /**
     * Last text component to gain keyboard focus anywhere in the application, because the focus
     * listener is global; it may belong to another window, and once set it is only ever replaced
     * by another text component, never reset to null.
     */
    private JTextComponent lastFocusedText = null;
    private PodPanel mainPodPanel = null;
    /**
     * Only stored and returned by getPreferredVisible; setting it neither shows nor hides the
     * frame.
     */
    private boolean prefVisible = false;
    /**
     * A single instance is kept so setMainPodPanel can detach exactly this listener from the old
     * panel.
     */
    private final PodPanelHandler podPanelHandler = new PodPanelHandler();
    /**
     * Held in a field because windowClosed must pass the same instance to
     * removePropertyChangeListener.
     */
    private final FocusHandler focusHandler = new FocusHandler();
    /**
     * Script file actions whose enabled state follows whether a main script panel exists; the
     * array must come after those action fields, since field initializers run in textual order and
     * an earlier position would fill it with nulls.
     */
    private final Action[] mainDependent = new Action[]{
            fileNewAction, fileOpenAction, fileSaveAction, fileSaveAsAction
    };

    public PodFrame() {
        this(null);
    }

    public PodFrame(Pod pod) {
        // Exceptions from building the UI are printed and swallowed, so construction still
        // completes.
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null pod is not forwarded, leaving the fresh default panel without a pod.
        if (pod != null) setPod(pod);
    }

    public PodPanel getMainPodPanel() {
        return mainPodPanel;
    }

    public boolean getPreferredVisible() {
        return prefVisible;
    }

    /**
     * Returns a new PodFrameSessionDelegate on each call, for registering with an Encoder through
     * setPersistenceDelegate, the same way that delegate registers the main panel's own delegate.
     */
    public PersistenceDelegate getSessionDelegate() {
        return new PodFrameSessionDelegate();
    }

    private void handleGuiHelp() {
        JOptionPane.showMessageDialog(this, "Right-click on any panel to modify the Gui.");
    }

    private void handleGuiNew() {
        mainPodPanel.newPodGui();
    }

    private void handleGuiOpen() {
        mainPodPanel.openPodGui();

        // pack window if it is smaller than the opened gui needs
        boolean doResize = false;
        // Only a shortfall matters: the frame is packed when either dimension is below the
        // preferred size. For example, a 400x300 frame with a 500x250 preferred size is packed
        // because of its width, while a 600x400 frame is kept as it is.
        Dimension size = getSize();
        Dimension min = getPreferredSize();
        if (size.width < min.width) {
            size.width = min.width;
            doResize = true;
        }
        if (size.height < min.height) {
            size.height = min.height;
            doResize = true;
        }
        // pack applies the whole preferred size, so the adjusted values in size only decide
        // whether it runs.
        if (doResize) pack();

        // Refreshes the enabled state of the script file actions once the panel has loaded the
        // gui.
        validateMenuItems();
    }

    private void handleGuiPack() {
        mainPodPanel.pack(true);
    }

    private void handleGuiSave() {
        mainPodPanel.savePodGui();
    }

    private void handleGuiSaveAs() {
        mainPodPanel.savePodGuiAs();
    }

    private void initConfig() {
        // Menu mnemonics open a menu with Alt plus the letter, while the item mnemonics below act
        // only while their menu is open.
        menuFile.setMnemonic(KeyEvent.VK_F);
        menuEdit.setMnemonic(KeyEvent.VK_E);
        menuGui.setMnemonic(KeyEvent.VK_G);
        menuControl.setMnemonic(KeyEvent.VK_C);
        menuHelp.setMnemonic(KeyEvent.VK_H);

        miGuiHelp.setMnemonic(KeyEvent.VK_H);
        miGuiNew.setMnemonic(KeyEvent.VK_N);
        miGuiOpen.setMnemonic(KeyEvent.VK_O);
        miGuiSave.setMnemonic(KeyEvent.VK_S);
        miGuiSaveAs.setMnemonic(KeyEvent.VK_A);
        miGuiPack.setMnemonic(KeyEvent.VK_P);

        miHelpWebHelp.setMnemonic(KeyEvent.VK_T);
        // F1 works as an accelerator for web help even when the Help menu is closed.
        miHelpWebHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        miHelpAbout.setMnemonic(KeyEvent.VK_A);
    }

    private void initDefaults() {
        // Runs last in jbInit because setMainPodPanel needs the BorderLayout content pane, the
        // menu items and the hooks set up before it, and it calls pack once the menu bar exists.
        setMainPodPanel(new PodPanel());
    }

    private void initHooks() {
        // top-level menu handlers
        miFileNew.setAction(fileNewAction);
        // Script file items take their text, mnemonic and enabled state from their actions, so
        // enabling or disabling an action is enough to grey out its item.
        miFileOpen.setAction(fileOpenAction);
        miFileSave.setAction(fileSaveAction);
        miFileSaveAs.setAction(fileSaveAsAction);
        miFileClose.setAction(fileCloseAction);
        // The Edit menu's listener recomputes Undo's enabled state each time the menu opens.
        menuEdit.addMenuListener(new EditMenuHandler());
        miEditUndo.setAction(editUndoAction);
        miEditCut.setAction(editCutAction);
        miEditCopy.setAction(editCopyAction);
        miEditPaste.setAction(editPasteAction);

        // gui menu handlers
        GuiMenuHandler guiMenuHandler = new GuiMenuHandler();
        // One shared listener serves every Gui item and tells them apart by event source.
        miGuiHelp.addActionListener(guiMenuHandler);
        miGuiNew.addActionListener(guiMenuHandler);
        miGuiOpen.addActionListener(guiMenuHandler);
        miGuiSave.addActionListener(guiMenuHandler);
        miGuiSaveAs.addActionListener(guiMenuHandler);
        miGuiPack.addActionListener(guiMenuHandler);

        // help menu handlers
        HelpMenuHandler helpMenuHandler = new HelpMenuHandler();
        miHelpWebHelp.addActionListener(helpMenuHandler);
        miHelpAbout.addActionListener(helpMenuHandler);

        // cleanup dependencies on closing
        addWindowListener(new WindowHandler());

        // update edit menu functionality based on which components have focus
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Registered on the application-wide focus manager, so it hears focus changes in every
        // window and holds a reference to this frame until windowClosed removes it.
        kfm.addPropertyChangeListener("focusOwner", focusHandler);
    }

    private void initLayout() {
        // add menu items to their parent menus
        menuFile.add(miFileNew);
        menuFile.add(miFileOpen);
        menuFile.addSeparator();
        menuFile.add(miFileSave);
        menuFile.add(miFileSaveAs);
        menuFile.addSeparator();
        menuFile.add(miFileClose);

        menuEdit.add(miEditUndo);
        menuEdit.addSeparator();
        menuEdit.add(miEditCut);
        menuEdit.add(miEditCopy);
        menuEdit.add(miEditPaste);
        menuEdit.add(miEditDelete);

        menuGui.add(miGuiHelp);
        menuGui.addSeparator();
        menuGui.add(miGuiNew);
        menuGui.add(miGuiOpen);
        menuGui.addSeparator();
        menuGui.add(miGuiSave);
        menuGui.add(miGuiSaveAs);
        menuGui.addSeparator();
        menuGui.add(miGuiPack);

        // Teach is placed first in the Control menu, ahead of the run items.
        menuControl.add(miControlTeach);
        menuControl.addSeparator();
        menuControl.add(miControlRun);
        menuControl.add(miControlRunLine);
        menuControl.add(miControlRunStep);
        menuControl.addSeparator();
        menuControl.add(miControlPause);
        menuControl.add(miControlResume);
        menuControl.addSeparator();
        menuControl.add(miControlStop);

        menuHelp.add(miHelpWebHelp);
        menuHelp.add(miHelpAbout);

        // add top-level menus to menu bar
        menuBar.add(menuFile);
        menuBar.add(menuEdit);
        // Control sits before Gui in the menu bar, which differs from the order in which the menus
        // are declared.
        menuBar.add(menuControl);
        menuBar.add(menuGui);
        menuBar.add(menuHelp);

        setJMenuBar(menuBar);
        // BorderLayout is required because setMainPodPanel adds each panel at CENTER.
        getContentPane().setLayout(new BorderLayout());
        setIconImage(RbxImages.icnAltavioIconInv16.getImage());
    }

    // hooks up the control menu items with the appropriate panel's actions
    // if the main pod panel doesn't contain a main script panel, it disables the menu items
    private void installMainScriptActions() {
        // Both conditions must hold; otherwise all seven Control items fall back to the disabled
        // placeholders.
        if (mainPodPanel != null && mainPodPanel.containsMainScriptPanel()) {
            MainScriptPanel msp = mainPodPanel.getMainScriptPanel();

            // use panel's actions
            miControlTeach.setAction(msp.teachMenuAction);
            // Sharing the script panel's action objects means its enabled state and handlers drive
            // these menu items directly, with no syncing in this class.
            miControlRun.setAction(msp.runFromTopAction);
            miControlRunLine.setAction(msp.runLineAction);
            miControlRunStep.setAction(msp.runLineStepAction);
            miControlPause.setAction(msp.pauseAction);
            miControlResume.setAction(msp.resumeAction);
            miControlStop.setAction(msp.stopAction);

            // menu items show no icons
            miControlTeach.setIcon(null);
            miControlRun.setIcon(null);
            miControlRunLine.setIcon(null);
            miControlRunStep.setIcon(null);
            miControlPause.setIcon(null);
            miControlResume.setIcon(null);
            miControlStop.setIcon(null);
        }
        else {
            // The placeholders keep the Control labels and hotkeys visible in the menu while
            // nothing can run.
            miControlTeach.setAction(disabledTeachAction);
            miControlRun.setAction(disabledRunAction);
            miControlRunLine.setAction(disabledRunLineAction);
            miControlRunStep.setAction(disabledRunStepAction);
            miControlPause.setAction(disabledPauseAction);
            miControlResume.setAction(disabledResumeAction);
            miControlStop.setAction(disabledStopAction);
        }
    }

    private void jbInit() throws Exception {
        // Order matters: items are configured, placed into menus and wired to handlers before the
        // main panel is installed.
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }

    public void setMainPodPanel(PodPanel newPodPanel) {
        // Rejecting null keeps mainPodPanel non-null after any successful call, which the methods
        // that dereference it rely on.
        if (newPodPanel == null) throw new NullPointerException("Main Pod Panel cannot be null");

        // remove listener and old panel
        PodPanel oldPodPanel = mainPodPanel;
        if (oldPodPanel != null) {
            // The listener is detached before the swap so events from the replaced panel no longer
            // rebind the menus or retitle this frame.
            oldPodPanel.removePodPanelListener(podPanelHandler);
            // mainPodPanel still refers to the old panel at this point, because the field is
            // reassigned only below.
            getContentPane().remove(mainPodPanel);
        }

        // add new main pod panel, and initialize action state for new panel if there is a scripter
        mainPodPanel = newPodPanel;
        getContentPane().add(newPodPanel, BorderLayout.CENTER);
        // Control actions are bound here, before the listener is added, so the first binding for a
        // new panel comes from this call rather than from a panel event.
        installMainScriptActions();

        // add listener to panel
        newPodPanel.addPodPanelListener(podPanelHandler);
        validateMenuItems();
        validateTitle();
        // pack resizes the frame to fit the new panel's preferred size.
        pack();
    }

    public void setNexway(Nexway nexway) {
        // setNexway and setPod both forward to the current main panel and rely on one being
        // installed.
        mainPodPanel.setNexway(nexway);
    }

    public void setPod(Pod pod) {
        mainPodPanel.setPod(pod);
    }

    public void setPreferredVisible(boolean visible) {
        prefVisible = visible;
    }

    // ensure only enabled if there is a script panel
    private void validateMenuItems() {
        // Only the four actions in mainDependent follow this flag; Close stays enabled either way.
        boolean hasScripter = mainPodPanel.containsMainScriptPanel();
        for (int ii = 0; ii < mainDependent.length; ii++) {
            mainDependent[ii].setEnabled(hasScripter);
        }
    }

    private void validateTitle() {
        StringBuffer sb = new StringBuffer();

        // format
        //     Pod1 - Usbor: <serial>
        sb.append("Pod");
        // For pod id 3 and a null serial the title reads "Pod3 - Usbor: Unknown"; an id of 0 or
        // below gives "Pod Unknown - Usbor: " followed by the serial, or "Unknown" again if that
        // is null too.
        int podId = mainPodPanel.getPodId();
        if (podId > 0) sb.append(podId);
        else {
            sb.append(' ');
            sb.append("Unknown");
        }
        sb.append(" - Usbor: ");
        String serial = mainPodPanel.getUsborSerialNumber();
        if (serial != null) sb.append(serial);
        else sb.append("Unknown");

        setTitle(sb.toString());
    }

    static class PodFrameSessionDelegate extends DefaultPersistenceDelegate {
        /**
         * The statements written here are replayed on decoding in the same order: location, then
         * preferred visibility, then the main panel. Visibility goes through setPreferredVisible,
         * so restoring it only records the flag and does not show the frame.
         */
        protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
            PodFrame oldPf = (PodFrame) oldInstance;
            PodFrame newPf = (PodFrame) newInstance;

            // set location
            Point p = oldPf.getLocation();
            // The coordinates are boxed as Integer arguments to match setLocation(int, int).
            out.writeStatement(new Statement(
                    oldInstance,
                    "setLocation",
                    new Object[]{
                            new Integer(p.x), new Integer(p.y)
                    }
            ));

            // store visibility as preferred
            out.writeStatement(new Statement(
                    oldInstance,
                    "setPreferredVisible",
                    new Object[]{new Boolean(oldPf.isVisible())}
            ));

            // The panel's own delegate is registered on the encoder before the setMainPodPanel
            // statement is written, so the panel argument is encoded with that delegate.
            PodPanel mainPp = oldPf.getMainPodPanel();
            out.setPersistenceDelegate(mainPp.getClass(), mainPp.getSessionDelegate());
            out.writeStatement(new Statement(
                    oldInstance,
                    "setMainPodPanel",
                    new Object[]{mainPp}
            ));
        }
    }


    // *********************************************************************************************


    class TeachAction extends RbxAction {
        TeachAction() {
            // Placeholder for the Teach item: its label and F5 hotkey stay visible in the menu
            // while the action is disabled and its handler does nothing.
            setActionParams("Open Teach Mode", "Open Teach Mode (F5)", KeyEvent.VK_T, -1);
            // The accelerator comes from getHotkey, which returns F5, the key named in the second
            // text argument.
            putValue(ACCELERATOR_KEY, getHotkey());
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // no-op
        }

        KeyStroke getHotkey() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
        }
    }


    // *********************************************************************************************


    class StopAction extends RbxAction {
        StopAction() {
            // Escape is this placeholder's accelerator; because the action is disabled, pressing
            // it through this item does nothing.
            setActionParams("Stop Script", "Stop Script (ESC)", KeyEvent.VK_T, -1);
            putValue(ACCELERATOR_KEY, getHotkey());
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // no-op
        }

        KeyStroke getHotkey() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        }
    }


    // *********************************************************************************************


    class ResumeAction extends RbxAction {
        ResumeAction() {
            // Same placeholder pattern as Teach and Stop, with F3 as the hotkey.
            setActionParams("Unpause/Resume Pod", "Unpause/Resume Pod (F3)", KeyEvent.VK_U, -1);
            putValue(ACCELERATOR_KEY, getHotkey());
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // no-op
        }

        KeyStroke getHotkey() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
        }
    }


    // *********************************************************************************************


    class PauseAction extends RbxAction {
        PauseAction() {
            // Same placeholder pattern, with F2 as the hotkey.
            setActionParams("Pause Pod", "Pause Pod (F2)", KeyEvent.VK_P, -1);
            putValue(ACCELERATOR_KEY, getHotkey());
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // no-op
        }

        KeyStroke getHotkey() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        }
    }


    // *********************************************************************************************


    class RunLineStepAction extends RbxAction {
        RunLineStepAction() {
            // Same placeholder pattern, with F8 as the hotkey.
            setActionParams("Execute Line and Step", "Execute Line and Step (F8)", KeyEvent.VK_S, -1);
            putValue(ACCELERATOR_KEY, getHotkey());
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // no-op
        }

        KeyStroke getHotkey() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
        }
    }


    // *********************************************************************************************


    class RunLineAction extends RbxAction {
        RunLineAction() {
            // Same placeholder pattern, with F7 as the hotkey.
            setActionParams("Execute Line", "Execute Line (F7)", KeyEvent.VK_L, -1);
            putValue(ACCELERATOR_KEY, getHotkey());
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // no-op
        }

        KeyStroke getHotkey() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
        }
    }


    // *********************************************************************************************


    class RunFromTopAction extends RbxAction {
        RunFromTopAction() {
            // Same placeholder pattern, with F9 as the hotkey.
            setActionParams("Run From Top", "Run From Top (F9)", KeyEvent.VK_R, -1);
            putValue(ACCELERATOR_KEY, getHotkey());
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            // no-op
        }

        KeyStroke getHotkey() {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
        }
    }


    // *********************************************************************************************


    private class EditPasteAction extends DefaultEditorKit.PasteAction {
        EditPasteAction() {
            // The paste itself is inherited from DefaultEditorKit.PasteAction, which acts on the
            // text component TextAction resolves; this constructor passes the name, the mnemonic
            // key P and the key V to RbxAction.setActionParams.
            RbxAction.setActionParams(this, "Paste", KeyEvent.VK_P, KeyEvent.VK_V);
        }
    }


    // *********************************************************************************************


    private class EditCopyAction extends DefaultEditorKit.CopyAction {
        EditCopyAction() {
            // Copy behaviour is inherited from DefaultEditorKit.CopyAction; only the name and the
            // keys are set here.
            RbxAction.setActionParams(this, "Copy", KeyEvent.VK_C, KeyEvent.VK_C);
        }
    }

    // *********************************************************************************************


    private class EditCutAction extends DefaultEditorKit.CutAction {
        EditCutAction() {
            // Cut behaviour is inherited from DefaultEditorKit.CutAction, with T as the mnemonic
            // key and X as the other key.
            RbxAction.setActionParams(this, "Cut", KeyEvent.VK_T, KeyEvent.VK_X);
        }
    }


    // *********************************************************************************************


    private class EditUndoAction extends TextAction {
        EditUndoAction() {
            super("Undo");
            RbxAction.setActionParams(this, "Undo", KeyEvent.VK_U, KeyEvent.VK_Z);
        }

        public void actionPerformed(ActionEvent e) {
            // TextAction.getTextComponent returns the event source when it is a text component and
            // otherwise the text component that most recently had focus.
            JTextComponent txt = getTextComponent(e);
            // Text components that are not Undoable are ignored, and canUndo is checked first so
            // undo is called only when there is something to undo.
            if (txt instanceof Undoable) {
                Undoable u = (Undoable) txt;
                if (u.canUndo()) u.undo();
            }
        }
    }


    // *********************************************************************************************


    private class FileCloseAction extends RbxAction {
        FileCloseAction() {
            setActionParams("Close Window", KeyEvent.VK_C, -1);
        }

        public void actionPerformed(ActionEvent e) {
            // hide only makes the window invisible; the frame keeps its panel, menus and
            // listeners.
            hide();
        }
    }


    // *********************************************************************************************


    private class FileSaveAsAction extends RbxAction {
        FileSaveAsAction() {
            setActionParams("Save Script As...", KeyEvent.VK_A, -1);
        }

        public void actionPerformed(ActionEvent e) {
            // Each script file action looks up the script panel when clicked and does nothing if
            // there is none, independent of the enabled state set by validateMenuItems.
            MainScriptPanel rp = mainPodPanel.getMainScriptPanel();
            if (rp != null) rp.saveLocalScriptAs();
        }
    }


    // *********************************************************************************************


    private class FileSaveAction extends RbxAction {
        FileSaveAction() {
            setActionParams("Save Script", KeyEvent.VK_S, KeyEvent.VK_S);
        }

        public void actionPerformed(ActionEvent e) {
            MainScriptPanel rp = mainPodPanel.getMainScriptPanel();
            if (rp != null) rp.saveLocalScript();
        }
    }


    // *********************************************************************************************


    private class FileOpenAction extends RbxAction {
        FileOpenAction() {
            setActionParams("Open Script...", KeyEvent.VK_O, KeyEvent.VK_O);
        }

        public void actionPerformed(ActionEvent e) {
            MainScriptPanel rp = mainPodPanel.getMainScriptPanel();
            if (rp != null) rp.openLocalScript();
        }
    }


    // *********************************************************************************************


    private class FileNewAction extends RbxAction {
        FileNewAction() {
            setActionParams("New Script", KeyEvent.VK_N, KeyEvent.VK_N);
        }

        public void actionPerformed(ActionEvent e) {
            MainScriptPanel rp = mainPodPanel.getMainScriptPanel();
            if (rp != null) rp.newLocalScript();
        }
    }


    // *********************************************************************************************


    private class EditMenuHandler implements MenuListener {
        public void menuCanceled(MenuEvent e) {
            // no-op
        }

        public void menuDeselected(MenuEvent e) {
            // Undo is re-enabled when the menu closes so its key is not blocked by a state
            // computed for the open menu; the action still checks canUndo itself.
            editUndoAction.setEnabled(true);
        }

        public void menuSelected(MenuEvent e) {
            // Uses the globally tracked last text component; if none has been seen yet, Undo's
            // enabled state is left as it was.
            JTextComponent lt = lastFocusedText;
            if (lt != null) {
                // Undo is enabled only for an Undoable component that has something to undo.
                boolean canUndo = (lt instanceof Undoable) && ((Undoable) lt).canUndo();
                editUndoAction.setEnabled(canUndo);
            }
        }
    }


    // *********************************************************************************************


    private class FocusHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            // update last focused text if needed
            Component comp = (Component) e.getNewValue();
            // The property name check repeats the focusOwner filter used at registration.
            if (comp instanceof JTextComponent && "focusOwner".equals(e.getPropertyName())) {
                lastFocusedText = (JTextComponent) comp;
            }
        }
    }


    // *********************************************************************************************


    private class HelpMenuHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The cast holds because this listener is added only to the two Help menu items in
            // initHooks.
            JMenuItem mi = (JMenuItem) e.getSource();
            if (mi == miHelpWebHelp) {
                UiUtils.openUsborWebHelp(PodFrame.this);
            }
            else if (mi == miHelpAbout) {
                NexwayFrame.showAboutDialog(PodFrame.this);
            }
        }
    }


    // *********************************************************************************************


    private class GuiMenuHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Identity comparison against the item fields picks the handler; a source that matches
            // none of them is ignored.
            JMenuItem mi = (JMenuItem) e.getSource();
            if (mi == miGuiHelp) {
                handleGuiHelp();
            }
            else if (mi == miGuiNew) {
                handleGuiNew();
            }
            else if (mi == miGuiOpen) {
                handleGuiOpen();
            }
            else if (mi == miGuiSave) {
                handleGuiSave();
            }
            else if (mi == miGuiSaveAs) {
                handleGuiSaveAs();
            }
            else if (mi == miGuiPack) {
                handleGuiPack();
            }
        }
    }

    private class PodPanelHandler implements PodPanelListener {
        /**
         * A component added to or removed from the main panel may be the main script panel, so
         * both add and remove events rebind the Control items and refresh the script file actions.
         */
        public void podComponentAdded(PodPanelEvent e) {
            // we are only listening to the main pod panel
            installMainScriptActions();
            validateMenuItems();
        }

        public void podComponentRemoved(PodPanelEvent e) {
            installMainScriptActions();
            validateMenuItems();
        }

        /**
         * Changes to the pod designation rebuild the title from the main panel's pod id and
         * serial; the event's source is not checked because this listener is attached only to the
         * main panel.
         */
        public void podDesignationChanged(PodPanelEvent e) {
            // assumes only listening to one pod panel (the main one)
            validateTitle();
        }
    }

    private class WindowHandler extends WindowAdapter {
        /**
         * Runs after the window is disposed: the pod is released by passing null through the main
         * panel, and the global focus listener is removed so no further focus events reach this
         * frame.
         */
        public void windowClosed(WindowEvent e) {
            // release the pod when this window closes
            setPod(null);
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .removePropertyChangeListener("focusOwner", focusHandler);
        }
    }
}
