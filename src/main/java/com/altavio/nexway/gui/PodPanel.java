/*
 * A Swing panel that shows a pod layout (a PodGui) in its center and a status bar along its
 * bottom, and binds both to one pod named by a Nexway, a Usbor serial number and a pod ID. The
 * setPod and setNexway methods store that designation, and validatePod resolves it to a live Pod
 * and passes the Pod to every registered PodComponent. Two Swing timers run while the containing
 * window is visible, started and stopped by VisibilityHandler: one re-runs validatePod and the
 * other refreshes the pod's event generator. Layouts are read and written as XML through
 * XMLDecoder and XMLEncoder, with dirty tracking and a save prompt before a layout is replaced.
 * PodPanelSessionDelegate records the panel as replayable calls to setPreferredSize, setPod,
 * setPodGui or loadPodGui, and restoreSession. The constructors must run rbxInit before setPod,
 * because validatePod may start a timer that initConfig creates.
 */
package com.altavio.nexway.gui;

import com.altavio.internal.RbxUtil;
import com.altavio.internal.ui.RbxLabel;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Nexway;
import com.altavio.nexway.Pod;
import com.altavio.nexway.PodAction;
import com.altavio.nexway.ScriptingInfo;
import com.altavio.nexway.Usbor;
import com.altavio.nexway.event.ScriptingEvent;
import com.altavio.nexway.event.ScriptingListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

public class PodPanel extends JPanel {

    /**
     * Name shown in the status bar and in the save prompt whenever no layout file is set.
     */
    private static final String DEFAULT_POD_GUI_NAME = "Untitled Pod Gui";
    /**
     * Button labels for promptIfDirty; showOptionDialog returns the chosen index, so 0, 1 and 2
     * line up with YES_OPTION, NO_OPTION and the cancel case, and "Save" is the default.
     */
    private static final String[] DIRTY_OPTS = {"Save", "Don't Save", "Cancel"};
    /**
     * Appended to the layout name and path while the layout is dirty; setPodGui strips it from a
     * path it receives and then treats that layout as a modified copy.
     */
    private static final String MODIFIED_SUFFIX = " (modified)";

    /**
     * Shared by every PodPanel and created lazily by getFileChooser, so the directory last browsed
     * carries over between panels.
     */
    private static JFileChooser fileChooser = null;

    private Nexway nexway = null;
    private String usborSerial = null;
    /**
     * Starts at 0, and updateStatusBar shows any value below 1 as "Pod Unknown"; validatePod
     * accepts only 1 through the Usbor's pod count.
     */
    private int podId = 0;
    /**
     * The live Pod resolved from nexway, usborSerial and podId by validatePod; it is null whenever
     * that designation does not resolve.
     */
    private Pod pod = null;
    /**
     * Both timers are created in initConfig but not started there; the pump timer is meant to run
     * only while a pod is present and the window is shown.
     */
    private Timer pumpTimer = null;
    private Timer validatePodTimer = null;
    /**
     * Registered on the containing window in addNotify and removed in removeNotify.
     */
    private VisibilityHandler visibilityHandler = new VisibilityHandler();
    /**
     * Subscribed to the current pod's scripting events so that the connection label follows the
     * pod's action.
     */
    private PodActionHandler podActionHandler = new PodActionHandler();
    // Only one MainScriptPanel allowed per PodGui.
    private MainScriptPanel mainScripter = null;
    // We maintain a list of all PodComponent controls in the
    //  currently-loaded PodGui.
    private final ArrayList podComponents = new ArrayList();
    /**
     * Kept free of duplicates by addPodPanelListener; listeners are notified in the order they
     * were added.
     */
    private final ArrayList podPanelListeners = new ArrayList();
    // Status bar.
    private RbxLabel lblPodId = new RbxLabel();
    private RbxLabel lblUsborSerial = new RbxLabel();
    private RbxLabel lblNexus = new RbxLabel();
    private RbxLabel lblConnected = new RbxLabel();
    /**
     * Its unbounded maximum size lets it take up all spare width in the horizontal Box, which
     * pushes lblLayoutName to the right edge.
     */
    private JLabel lblGlue = new JLabel();
    private RbxLabel lblLayoutName = new RbxLabel();
    // Layout-related state.
    private boolean layoutVirgin = false;
    /**
     * Set by adding, removing or relaying out a component and by setPodGui; cleared whenever a
     * layout is installed from a file, reset or saved.
     */
    private boolean layoutDirty = false;
    /**
     * True when the layout shown does not match the contents of layoutFile (a failed load, or a
     * layout restored from a session as modified); savePodGui then goes through Save As instead of
     * overwriting the file.
     */
    private boolean modifiedVer = false;
    /**
     * Null for an untitled layout, in which case the name and path getters return empty strings.
     */
    private File layoutFile = null;
    /**
     * An empty layout placed in the center by initLayout; resetPodGuiInfo swaps it for each newly
     * installed layout.
     */
    private PodGui podGui = new PodGui();

    public PodPanel() {
        // A null Pod becomes pod ID -1 with a null serial and a null Nexway, which validatePod
        // resolves to no pod.
        this((Pod) null);
    }

    public PodPanel(final Nexway theNexway, final String usborSerialNum, final int podId) {
        // Runs first so that the timers and status labels exist before setPod calls validatePod,
        // which may start pumpTimer.
        rbxInit();
        setPod(theNexway, usborSerialNum, podId);
    }

    public PodPanel(Pod pod) {
        rbxInit();
        setPod(pod);
    }

    /**
     * Overriden so that we can register Window listeners. We do this
     *  to be notified of any user-initiated or program-driven open/close
     *  of the containing Window. We use these events to control the
     *  behavior of the PodPanel's polling timers.
     */
    public void addNotify() {
        // Calls super first; the window ancestor lookup only finds a window once this panel sits
        // inside one.
        super.addNotify();
        // Are we part of an open Window?
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.addWindowListener(visibilityHandler);
            w.addComponentListener(visibilityHandler);
            if (w.isVisible()) {
                // A window that is already visible will not send WINDOW_OPENED again, so an event
                // is synthesized to start the timers and load the default layout if none has been
                // loaded yet.
                visibilityHandler.windowOpened(new WindowEvent(w, WindowEvent.WINDOW_OPENED));
            }
        }
    }

    public void addPodPanelListener(PodPanelListener l) {
        // The contains check keeps one listener from being notified twice for the same event.
        if (!podPanelListeners.contains(l)) {
            podPanelListeners.add(l);
        }
    }

    public void comment(String c) {
    }

    public boolean containsMainScriptPanel() {
        return (mainScripter != null);
    }

    /**
     * Pod panel events.
     */
    private void firePodComponentAdded(PodComponent newComp) {
        // One event object is shared by all listeners; the loop reads the list size on every pass,
        // so a listener added during dispatch is also called.
        PodPanelEvent evt = new PodPanelEvent(this, PodPanelEvent.POD_COMPONENT_ADDED, newComp);
        for (int ii = 0; ii < podPanelListeners.size(); ii++) {
            ((PodPanelListener) podPanelListeners.get(ii)).podComponentAdded(evt);
        }
    }

    private void firePodComponentRemoved(PodComponent oldComp) {
        PodPanelEvent evt = new PodPanelEvent(this, PodPanelEvent.POD_COMPONENT_REMOVED, oldComp);
        for (int ii = 0; ii < podPanelListeners.size(); ii++) {
            ((PodPanelListener) podPanelListeners.get(ii)).podComponentRemoved(evt);
        }
    }

    private void firePodDesignationChanged() {
        PodPanelEvent evt = new PodPanelEvent(this, PodPanelEvent.POD_DESIGNATION_CHANGED, null);
        for (int ii = 0; ii < podPanelListeners.size(); ii++) {
            ((PodPanelListener) podPanelListeners.get(ii)).podDesignationChanged(evt);
        }
    }

    /**
     * Returns the shared file chooser, creating it on first use.
     */
    private static JFileChooser getFileChooser() {
        // The chooser is built on first use only: it opens in the Altavio user directory, lists
        // only files, and offers the PodGui filter.
        JFileChooser chooser = fileChooser;
        if (chooser == null) {
            // Setup path for file operations.
            final String rbxUserDir = RbxUtil.getAltavioUserDirPath();
            chooser = new JFileChooser(rbxUserDir);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.addChoosableFileFilter(PodGuiFileFilter.getInstance());
            fileChooser = chooser;
        }
        final PodGuiFileFilter ff = PodGuiFileFilter.getInstance();
        // The PodGui filter is selected again before each use, even if an earlier dialog user
        // switched to another filter.
        if (chooser.getFileFilter() != ff) {
            // Someone (re)set the file filter.
            chooser.setFileFilter(ff);
        }
        return chooser;
    }

    public MainScriptPanel getMainScriptPanel() {
        return mainScripter;
    }

    public Nexway getNexway() {
        return nexway;
    }

    public Pod getPod() {
        return pod;
    }

    public PodComponent[] getPodComponents() {
        // Returns a fresh array that is exactly the list's size, so toArray fills it; changing the
        // array does not change the internal list.
        final PodComponent[] pc = new PodComponent[podComponents.size()];
        return (PodComponent[]) podComponents.toArray(pc);
    }

    public PodGui getPodGui() {
        return podGui;
    }

    public String getPodGuiName() {
        String s = getUndecoratedPodGuiName();
        // For example, a dirty layout loaded from layout.rbxPodGui reads "layout.rbxPodGui
        // (modified)", while an untitled dirty layout stays "" so that callers can substitute the
        // default name.
        if (layoutDirty && (s.length() != 0)) {
            // We represent a layout that has been modified. Include that
            //  info in its name.
            s += MODIFIED_SUFFIX;
        }
        return s;
    }

    public String getPodGuiPath() {
        String s = getUndecoratedPodGuiPath();
        if (layoutDirty && (s.length() != 0)) {
            // We represent a layout that has been modified. Include that
            //  info in its path.
            s += MODIFIED_SUFFIX;
        }
        return s;
    }

    public int getPodId() {
        return podId;
    }

    public Dimension getPreferredSize() {
        // Raises each preferred dimension to at least the minimum; for example, preferred 300x100
        // with minimum 200x150 gives 300x150.
        final Dimension pref = super.getPreferredSize();
        final Dimension min = super.getMinimumSize();
        if (pref.width < min.width) {
            pref.width = min.width;
        }
        if (pref.height < min.height) {
            pref.height = min.height;
        }
        return pref;
    }

    public PersistenceDelegate getSessionDelegate() {
        // Returns a new delegate on each call, for use by an encoder that saves the session.
        return new PodPanelSessionDelegate();
    }

    public String getUndecoratedPodGuiName() {
        return (layoutFile != null) ? layoutFile.getName() : "";
    }

    public String getUndecoratedPodGuiPath() {
        return (layoutFile != null) ? layoutFile.getAbsolutePath() : "";
    }

    public String getUsborSerialNumber() {
        return usborSerial;
    }

    private void initConfig() {
        // Every 200 ms the pump refreshes the pod's event generator, and every 500 ms validatePod
        // re-resolves the pod; coalescing merges queued ticks into one when the event thread falls
        // behind.
        pumpTimer = new Timer(200, new PumpTimerHandler());
        // Try to prevent timer stack-build-up.
        pumpTimer.setCoalesce(true);

        validatePodTimer = new Timer(500, new ValidatePodTimerHandler());
        // Try to prevent timer stack-build-up.
        validatePodTimer.setCoalesce(true);

        // A single space gives the glue label a text height that matches the other status cells.
        lblGlue.setText(" ");

        // One compound border instance is shared by all the status cells: a thin bevel with 5
        // pixels of padding on the left and 4 on the right.
        Border border = BorderFactory.createCompoundBorder(
                UiUtils.createThinBevelBorder(),
                BorderFactory.createEmptyBorder(0, 5, 0, 4)
        );
        lblPodId.setBorder(border);
        lblUsborSerial.setBorder(border);
        lblConnected.setBorder(border);
        lblNexus.setBorder(border);
        lblGlue.setBorder(border);
        lblLayoutName.setBorder(border);
    }

    private void initDefaults() {
        // Runs after initLayout, so the component scan sees only the empty initial PodGui;
        // layoutVirgin then makes the first window open load the default layout.
        updateStatusBar();
        refreshPodGuiName();
        rebuildPodComponentList();
        layoutVirgin = true;
    }

    private void initHooks() {
    }

    private void initLayout() {
        // Status bar.
        lblPodId.setShrinkingPrevented(false);
        lblNexus.guessBiggestString("localhost");
        lblConnected.guessBiggestString("Disconnected");
        lblGlue.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        lblLayoutName.guessBiggestString("somelongfilename.podGui" + MODIFIED_SUFFIX);

        // The status bar runs from left to right: pod, Usbor serial, nexus location, connection
        // state, glue, layout name.
        Box statusBox = Box.createHorizontalBox();
        statusBox.add(lblPodId);
        statusBox.add(lblUsborSerial);
        statusBox.add(lblNexus);
        statusBox.add(lblConnected);
        statusBox.add(lblGlue);
        statusBox.add(lblLayoutName);

        // Body area.
        setLayout(new BorderLayout());
        add(podGui, BorderLayout.CENTER);
        add(statusBox, BorderLayout.SOUTH);
    }

    public boolean isLayoutDirty() {
        return layoutDirty;
    }

    /**
     * If the class is mainScripter and we already have one, return false.
     */
    public boolean isNewComponentAllowed(Class newCompClass) {
        // isAssignableFrom also refuses subclasses of MainScriptPanel while one is already
        // present; every other class is allowed.
        if (mainScripter != null) {
            if (MainScriptPanel.class.isAssignableFrom(newCompClass)) {
                // We already have a main scripter.
                return false;
            }
        }
        return true;
    }

    /**
     * Initializes this PodPanel.
     */
    private void jbInit() throws Exception {
        // The order matters: initConfig creates the timers and border, initLayout adds the labels
        // and PodGui, and initDefaults fills in and scans the built hierarchy.
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }

    public void loadDefaultPodGui() {
        final String defLayoutPath = RbxUtil.getAltavioUserFilePath("default.rbxPodGui");
        final File defLayoutFile = new File(defLayoutPath);
        // If the default layout file is missing, the classic layout text is written to it first; a
        // write failure is reported, but loading is still tried, and loadPodGui then installs an
        // empty layout.
        if (!defLayoutFile.exists()) {
            String layoutText = PodGui.getClassicPodGui();
            try {
                FileWriter fw = new FileWriter(defLayoutFile);
                try {
                    fw.write(layoutText);
                } finally {
                    fw.close();
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(PodPanel.this,
                        "Error writing to file: " + defLayoutFile.getPath() +
                        "\n\n" + ex.getMessage());
            }
        }
        // Loading runs resetPodGuiInfo, which clears layoutVirgin, so windowOpened loads the
        // default layout only once.
        loadPodGui(defLayoutPath);
        // Passing false keeps any explicit preferred sizes; the window is centered using its size
        // after packing.
        pack(false);
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            // Try to center the window.
            Point p = UiUtils.centerOnScreen(w.getSize());
            w.setLocation(p);
        }
    }

    /**
     * Returns true if the PodGui behind 'path' was loaded, false if it
     *  could not be read and an empty one was installed instead.
     */
    public boolean loadPodGui(String path) {
        // Unlike openPodGui, this neither prompts to save a dirty layout nor keeps the current
        // layout when the read fails.
        final File f = new File(path);
        PodGui pl = null;
        String err = null;
        try {
            pl = readPodGui(f);
        } catch (FileNotFoundException ex) {
            err = "File not found: ";
        } catch (IOException ex) {
            err = "Error reading from file: ";
        }
        // Runs on success and on failure alike; after a failure pl is null, so an empty layout is
        // installed while layoutFile still points at the path.
        resetPodGuiInfo(f, pl);
        if (err != null) {
            // Mark the layout as modified.
            modifiedVer = true;
            lblLayoutName.setText(err + path);
            lblLayoutName.setToolTipText(err + path);
            return false;
        }
        return true;
    }

    public boolean newPodGui() {
        // Returns false when the user cancels or the save fails; otherwise an empty, untitled,
        // clean layout replaces the current one.
        if (!promptIfDirty()) {
            return false;
        }
        resetPodGuiInfo(null, null);
        return true;
    }

    public boolean openPodGui() {
        // The save prompt comes before the chooser, so a user who picks "Don't Save" and then
        // cancels the chooser keeps the current, still dirty layout.
        if (!promptIfDirty()) {
            return false;
        }
        PodGui pl = null;
        final JFileChooser chooser = getFileChooser();
        final int opt = chooser.showOpenDialog(this);
        if (opt == JFileChooser.APPROVE_OPTION) {
            final File f = chooser.getSelectedFile();
            try {
                // A read error leaves the current layout in place and shows a message; a
                // successful read installs the layout as clean, with the chosen file recorded.
                pl = readPodGui(f);
                resetPodGuiInfo(f, pl);
                return true;
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(this, "File not found: " + f.getPath());
                return false;
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(PodPanel.this,
                        "Error reading from file: " + f.getPath() + "\n\n" +
                        ex.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Resets split panes and packs the containing Window.
     */
    public void pack(boolean clearPreferredSizes) {
        // With clearPreferredSizes true, explicit preferred sizes are dropped from this panel and
        // from each PodComponent so that pack uses computed sizes; split panes are reset before
        // the window is packed.
        if (clearPreferredSizes) {
            if (isPreferredSizeSet()) setPreferredSize(null);
            final ArrayList pcomps = podComponents;
            for (int ii = 0; ii < pcomps.size(); ii++) {
                final PodComponent pc = (PodComponent) pcomps.get(ii);
                if (pc.isPreferredSizeSet()) pc.setPreferredSize(null);
            }
        }
        resetSplitPanes(this);
        final Window w = SwingUtilities.windowForComponent(this);
        if (w != null) {
            w.pack();
        }
    }

    void podComponentAdded(PodComponent newPodComponent) {
        // The public entry for components joining the layout; it always marks the layout dirty.
        podComponentAdded(newPodComponent, true);
    }

    private void podComponentAdded(PodComponent newPodComponent, boolean makeLayoutDirty) {
        // Duplicates are ignored; a second MainScriptPanel throws before the list is changed, so
        // the panel's state stays consistent.
        if (!podComponents.contains(newPodComponent)) {
            if (newPodComponent instanceof MainScriptPanel) {
                if (mainScripter != null) {
                    throw new RuntimeException("Pod Panel can only contain one Main Script Panel");
                } else {
                    mainScripter = (MainScriptPanel) newPodComponent;
                }
            }
            podComponents.add(newPodComponent);
            if (makeLayoutDirty) {
                layoutDirty = true;
                refreshPodGuiName();
            }
            // Listeners are notified after the dirty flag and the status name have been updated.
            firePodComponentAdded(newPodComponent);
        }
    }

    void podComponentLayoutChanged(PodComponent source) {
        // Any change to a component's layout only marks the layout dirty and refreshes the
        // displayed name.
        layoutDirty = true;
        refreshPodGuiName();
    }

    void podComponentRemoved(PodComponent oldPodComponent) {
        podComponentRemoved(oldPodComponent, true);
    }

    private void podComponentRemoved(PodComponent oldPodComponent, boolean makeLayoutDirty) {
        if (podComponents.contains(oldPodComponent)) {
            // Clearing mainScripter lets isNewComponentAllowed accept a new MainScriptPanel after
            // this one is removed.
            if (oldPodComponent == mainScripter) {
                mainScripter = null;
            }
            podComponents.remove(oldPodComponent);
            if (makeLayoutDirty) {
                layoutDirty = true;
                refreshPodGuiName();
            }
            firePodComponentRemoved(oldPodComponent);
        }
    }

    private boolean promptIfDirty() {
        // Returns true when the caller may go ahead. "Save" depends on savePodGui, which returns
        // false if the user cancels Save As; "Don't Save" discards the changes; "Cancel" or
        // closing the dialog (CLOSED_OPTION) falls to default and blocks the caller.
        if (!layoutDirty) {
            // No layout or the layout isn't dirty.
            return true;
        }
        // The layout is dirty. Prompt user with ability to save, discard,
        //  or cancel.
        String podGuiName = getUndecoratedPodGuiName();
        if (podGuiName.length() == 0) {
            podGuiName = DEFAULT_POD_GUI_NAME;
        }
        final String msg = '"' + podGuiName + '"' + " has been modified.\n" +
                "Do you want to save your changes?";
        final int result = JOptionPane.showOptionDialog(this, msg,
                "Closing Pod Layout",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                DIRTY_OPTS,
                DIRTY_OPTS[0]);
        boolean ok = true;
        switch (result) {
            case JOptionPane.YES_OPTION:
                ok = savePodGui();
                break;
            case JOptionPane.NO_OPTION:
                break;
            default:
                ok = false;
                break;
        }
        return ok;
    }

    private void rbxInit() {
        try {
            // Any exception from initialization is printed and swallowed so that the constructor
            // still completes.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static PodGui readPodGui(XMLDecoder decoder) throws IOException {
        try {
            // Any non-IO exception from readObject is rewrapped as an IOException carrying only
            // its message; for example, a stream that decodes to a String fails with that string
            // in the error text. The decoder is not closed here.
            final Object obj = decoder.readObject();
            if (!(obj instanceof PodGui)) {
                String objDescrip = (obj == null) ? "null" : obj.toString();
                String err = "Failed to read PodGui from XML decoder.\n" +
                        "The following was found instead: " + objDescrip;
                throw new IOException(err);
            }
            return (PodGui) obj;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public static PodGui readPodGui(InputStream inStream) throws IOException {
        // The stream is not closed here; the File overload owns and closes it.
        XMLDecoder decoder = NexwayXmlDecoder.newDecoder(inStream);
        return readPodGui(decoder);
    }

    public static PodGui readPodGui(File inFile) throws FileNotFoundException, IOException {
        // The FileInputStream constructor throws FileNotFoundException before the try, so there is
        // nothing to close in that case; otherwise the finally block closes the stream on success
        // or failure.
        final InputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
        final PodGui pl;
        try {
            pl = readPodGui(inStream);
        } finally {
            inStream.close();
        }
        return pl;
    }

    private void rebuildPodComponentList() {
        // Removes entry 0 until the list is empty, without marking the layout dirty; listeners
        // still receive a removal event for each component and then an addition event for each one
        // found again.
        while (!podComponents.isEmpty()) {
            podComponentRemoved((PodComponent) podComponents.get(0), false);
        }
        mainScripter = null;
        rebuildPodComponentList(this);
    }

    private void rebuildPodComponentList(Container ctr) {
        // A pre-order, depth-first walk that starts at this panel itself; a PodComponent nested
        // inside another PodComponent is registered as well.
        if (ctr instanceof PodComponent) {
            podComponentAdded((PodComponent) ctr, false);
        }
        final Component[] children = ctr.getComponents();
        for (int ii = 0; ii < children.length; ii++) {
            final Component cmp = children[ii];
            if (cmp instanceof Container) {
                rebuildPodComponentList((Container) cmp);
            }
        }
    }

    /**
     * Sets the layout name and tooltip in the status bar.
     */
    private void refreshPodGuiName() {
        // An untitled layout shows the default name; the tooltip is set only when a path exists.
        String s = getPodGuiName();
        if (s.length() == 0) {
            s = DEFAULT_POD_GUI_NAME;
        }
        lblLayoutName.setText(s);
        String path = getPodGuiPath();
        if (path.length() != 0) {
            lblLayoutName.setToolTipText(path);
        }
    }

    /**
     * Overriden so that we can unregister Window listeners.
     */
    public void removeNotify() {
        // Unregistering lets a window that outlives this panel stop driving its timers; the panel
        // is still inside the window here, so the ancestor lookup still finds it.
        super.removeNotify();
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.removeWindowListener(visibilityHandler);
            w.removeComponentListener(visibilityHandler);
        }
    }

    public void removePodPanelListener(PodPanelListener l) {
        podPanelListeners.remove(l);
    }

    /**
     * Sets the 'layoutFile', 'layoutVirgin', 'layoutDirty', and
     *  'modifiedVer' fields to reflect their correct values at the time
     *  any of the Open, Save, or Save As operations have successfully
     *  completed.
     */
    private void resetPodGuiInfo(File f) {
        // Called after a successful open, save or reset; clearing layoutVirgin stops windowOpened
        // from loading the default layout later.
        layoutVirgin = false;
        layoutDirty = false;
        modifiedVer = false;

        layoutFile = f;
        refreshPodGuiName();
    }

    /**
     * (Re)initializes layout-related state fields based on the specified
     *  parameter list.
     */
    private void resetPodGuiInfo(File f, PodGui newPodGui) {
        // A null layout becomes an empty one. The new layout replaces the old one in the center,
        // the component list is rebuilt without marking the layout dirty, and the flags are then
        // cleared; revalidate and repaint are needed because the hierarchy changed while it may be
        // on screen.
        final PodGui oldPodGui = podGui;

        if (newPodGui == null) {
            newPodGui = new PodGui();
        }

        if (oldPodGui != null) {
            remove(oldPodGui);
        }

        add(newPodGui, BorderLayout.CENTER);
        podGui = newPodGui;

        rebuildPodComponentList();

        resetPodGuiInfo(f);

        revalidate();
        repaint();
    }

    private static void resetSplitPanes(Container ctr) {
        // Post-order: nested split panes are reset before the panes that contain them; the method
        // is static because it needs no panel state.
        final Component[] children = ctr.getComponents();
        for (int ii = 0; ii < children.length; ii++) {
            final Component cmp = children[ii];
            if (cmp instanceof Container) {
                resetSplitPanes((Container) cmp);
            }
        }
        if (ctr instanceof RbxSplitPane) {
            ((RbxSplitPane) ctr).resetToPreferredSizes();
        }
    }

    /**
     * Does nothing if componentId or sessionInfo is null.
     */
    public void restoreSession(String componentId, Object[] sessionInfo) {
        if ((componentId == null) || (sessionInfo == null)) {
            return;
        }
        // Two legacy component IDs are mapped to their current class names before matching.
        String realComponentId = componentId;
        // For backward compat:
        //  1) We allow old session files to restore MainScriptPanel components
        //      even if they had the old classname.
        //  2) We allow old session files to restore QuickScriptPanel controls
        //      even if they had the old classname.
        if (componentId.equals("com.altavio.nexway.gui.RotePanel")) {
            realComponentId = "com.altavio.nexway.gui.MainScriptPanel";
        } else if (componentId.equals("com.altavio.nexway.gui.AdhocPanel")) {
            realComponentId = "com.altavio.nexway.gui.QuickScriptPanel";
        }
        // Restore every PodComponent of the specified type.
        final ArrayList pcomps = podComponents;
        // Every component whose ID matches receives the same session info, so several controls of
        // one type are all restored from one entry.
        for (int ii = 0; ii < pcomps.size(); ii++) {
            final PodComponent pc = (PodComponent) pcomps.get(ii);
            if (realComponentId.equals(pc.getPodComponentId())) {
                pc.restoreSession(sessionInfo);
            }
        }
    }

    public boolean savePodGui() {
        // Saves in place only when a file is known and the layout is a real version of it;
        // otherwise the user picks a new file.
        if ((layoutFile != null) && !modifiedVer) {
            return savePodGui(layoutFile);
        } else {
            return savePodGuiAs();
        }
    }

    private boolean savePodGui(File f) {
        try {
            // On success the file is recorded and the flags are cleared; on failure a message is
            // shown, false is returned, and the state is left unchanged.
            writePodGui(podGui, f);
            resetPodGuiInfo(f);
            return true;
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(PodPanel.this,
                    "Error writing to file: " + f.getPath() + "\n\n" +
                    ex.getMessage());
        }
        return false;
    }

    public boolean savePodGuiAs() {
        final JFileChooser chooser = getFileChooser();
        // Cancelling the dialog returns false; the chosen file is passed through
        // ensurePrimaryExtension before it is written.
        final int opt = chooser.showSaveDialog(this);
        if (opt == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            f = PodGuiFileFilter.ensurePrimaryExtension(f);
            return savePodGui(f);
        }
        return false;
    }

    /**
     * For convenience.
     * Equivalent to calling setNexwayInternal() and then validatePod().
     */
    public void setNexway(Nexway newNexway) {
        setNexwayInternal(newNexway);
        validatePod();
    }

    private void setNexwayInternal(Nexway newNexway) {
        // Only stores the reference; unlike setPodInternal, it fires no event.
        final Nexway oldNexway = nexway;
        if (newNexway != oldNexway) {
            nexway = newNexway;
        }
    }

    /**
     * For convenience.
     * Equivalent to calling setPodInternal() and then validatePod().
     */
    public void setPod(final String newUsborSerialNum, final int newPodId) {
        setPodInternal(newUsborSerialNum, newPodId);
        validatePod();
    }

    public void setPod(final Nexway newNexway, final String newUsborSerialNum,
            final int newPodId) {
        // The designation and the Nexway are both updated before a single validatePod resolves
        // them together.
        setPodInternal(newUsborSerialNum, newPodId);
        setNexwayInternal(newNexway);
        validatePod();
    }

    /**
     * Uses the info in the specified Pod to set the current Nexway,
     *  Usbor Serial #, and Pod ID.
     */
    public void setPod(Pod newPod) {
        // A null Pod yields ID -1 with a null serial and a null Nexway, which clears the pod and
        // shows the panel as disconnected.
        Nexway newNexway = null;
        String newUsborSerial = null;
        int newPodId = -1;
        if (newPod != null) {
            newPodId = newPod.getId();
            Usbor usbor = newPod.getUsbor();
            newUsborSerial = usbor.getSerialNumber();
            newNexway = usbor.getNexusConnection().getNexway();
        }
        setPod(newNexway, newUsborSerial, newPodId);
    }

    /**
     * Installs a new PodGui in this PodPanel without altering any of its
     *  containing Nexway, Usbor, or Pod settings.
     *
     * A path ending in the modified suffix marks the layout as a
     *  modified version of that file.
     */
    public void setPodGui(PodGui newPodGui, String path) {
        // For example, "layout.rbxPodGui (modified)" becomes file "layout.rbxPodGui" with
        // modifiedVer true, so a later Save goes to Save As. resetPodGuiInfo clears the flags, so
        // the dirty and modified flags must be set after it and the name refreshed again.
        boolean setModified = false;
        File f = null;
        if ((path != null) && (path.length() != 0)) {
            if (path.endsWith(MODIFIED_SUFFIX)) {
                int ndx = path.lastIndexOf(MODIFIED_SUFFIX);
                path = path.substring(0, ndx);
                setModified = true;
            }
            f = new File(path);
        }
        resetPodGuiInfo(f, newPodGui);
        layoutDirty = true;
        if (setModified) modifiedVer = true;
        refreshPodGuiName();
    }

    /**
     * Really meant for internal use only.
     * Failure to perform a call to validatePod() is a programming/user
     *  error.
     */
    private void setPodInternal(final String newUsborSerialNum,
            final int newPodId) {
        // Fires only when the ID or the serial differs, with null-aware string checks: (null, 0)
        // to ("A", 0) fires, while ("A", 2) to ("A", 2) does not. The pod itself is left for
        // validatePod to resolve.
        final String oldSerial = usborSerial;
        final int oldPodId = podId;
        if ((oldPodId != newPodId) ||
                (((oldSerial != null) &&
                !oldSerial.equals(newUsborSerialNum)) ||
                ((newUsborSerialNum != null) &&
                !newUsborSerialNum.equals(oldSerial)))) {
            usborSerial = newUsborSerialNum;
            podId = newPodId;
            firePodDesignationChanged();
        }
    }

    /**
     * Sets the pod, usbor and nexus strings in the status bar.
     */
    private void updateStatusBar() {
        // Each label is written only when its text changes; for example, pod ID 3 shows "Pod3",
        // and with no pod the nexus cell holds a single space.
        String s;
        if (podId < 1) {
            s = "Pod Unknown";
        } else {
            s = "Pod" + String.valueOf(podId);
        }
        if (!s.equals(lblPodId.getText())) {
            lblPodId.setText(s);
        }
        if (usborSerial == null) {
            s = "Usbor Unknown";
        } else {
            s = usborSerial;
        }
        if (!s.equals(lblUsborSerial.getText())) {
            lblUsborSerial.setText(s);
        }
        if (pod != null) {
            s = pod.getUsbor().getNexusConnection().getRepLocation();
        } else {
            s = " ";
        }
        if (!s.equals(lblNexus.getText())) {
            lblNexus.setText(s);
        }
    }

    /**
     * Makes sure that our current Pod configuration is valid. If it is,
     *  we continue as normal. If not, the current Pod is cleared.
     */
    private void validatePod() {
        // Runs on every validate tick as well as from the setters, so a Usbor or pod that
        // disappears from the Nexway clears the pod. Pod IDs run from 1 to getPodCount; with 4
        // pods, an ID of 5 resolves to null.
        final Pod oldPod = pod;
        final Pod newPod;
        if (nexway == null) {
            // The Nexway has not been set.
            newPod = null;
        } else {
            Usbor usbor = nexway.getUsborBySerialNum(usborSerial);
            if ((usbor == null) ||
                    !((podId > 0) && (podId <= usbor.getPodCount()))) {
                // We have a no such Usbor or PodID.
                newPod = null;
            } else {
                newPod = usbor.getPod(podId);
            }
        }
        // Pods are compared by identity; the timer, the components and the listener are touched
        // only when a different Pod object results.
        if (newPod != oldPod) {
            if ((oldPod != null) && (pumpTimer != null) && pumpTimer.isRunning()) {
                pumpTimer.stop();
            }
            pod = newPod;
            if (newPod != null) {
                pumpTimer.start();
            }
            // Notify all PodComponents of the change.
            for (int ii = 0; ii < podComponents.size(); ii++) {
                ((PodComponent) podComponents.get(ii)).setPod(newPod);
            }
            if (oldPod != null) {
                oldPod.getDefaultPodEventGen().removeScriptingListener(podActionHandler);
            }
            if (newPod != null) {
                // Passes the new pod's current scripting info through the handler, which updates
                // the label only if that info reports a changed action; the listener is then moved
                // so that only the current pod drives the label.
                podActionHandler.scriptingInfoChanged(new ScriptingEvent(newPod, newPod.getScriptingInfo()));
                newPod.getDefaultPodEventGen().addScriptingListener(podActionHandler);
            } else {
                // We don't have a Pod to monitor.
                lblConnected.setText("Disconnected");
                lblConnected.setForeground(UiUtils.RED_ALERT);
            }
        }
        // Runs even when the pod is unchanged, because the serial or the ID text may have changed.
        updateStatusBar();
    }

    public static void writePodGui(PodGui pl, XMLEncoder encoder) {
        // Registers the layout's own persistence delegate for its class before writing; the
        // encoder is neither flushed nor closed here.
        encoder.setPersistenceDelegate(pl.getClass(), pl.getPersistenceDelegate());
        encoder.writeObject(pl);
    }

    public static XMLEncoder writePodGui(PodGui pl, OutputStream outStream) {
        // The caller must close the returned encoder to flush the XML and close the stream.
        XMLEncoder encoder = new XMLEncoder(outStream);
        writePodGui(pl, encoder);
        return encoder;
    }

    public static void writePodGui(PodGui pl, File outFile) throws FileNotFoundException, IOException {
        // A failure to open the file propagates as FileNotFoundException; closing the encoder also
        // closes the buffered file stream.
        final OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
        final XMLEncoder enc = writePodGui(pl, outStream);
        enc.close();
    }

    /**
     * Writes the statements needed to restore a PodPanel's session:
     *  its size, pod designation, layout and each component's session info.
     */
    static class PodPanelSessionDelegate extends DefaultPersistenceDelegate {

        /**
         * Statements are written against the old instance and replayed in order on a new PodPanel:
         * preferred size, pod designation, layout, then each component's session info. The layout
         * must come before restoreSession, because restoreSession targets the components
         * registered from that layout.
         */
        protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
            PodPanel oldPp = (PodPanel) oldInstance;
            PodPanel newPp = (PodPanel) newInstance;
            Dimension d = oldPp.getSize();
            out.writeStatement(new Statement(oldInstance, "setPreferredSize", new Object[]{d}));
            final String usborSerial = oldPp.getUsborSerialNumber();
            final int podId = oldPp.getPodId();
            // Records only the serial and the pod ID, and only when both are known; the Nexway is
            // not part of the session.
            if ((usborSerial != null) && (podId > 0)) {
                out.writeStatement(new Statement(oldInstance, "setPod",
                        new Object[]{usborSerial, new Integer(podId)}));
            }
            // Config pass.
            final PodGui oldLayout = oldPp.getPodGui();
            // Registers the layout's delegate on the session encoder so that an embedded layout is
            // written in the same form as a layout file.
            out.setPersistenceDelegate(oldLayout.getClass(), oldLayout.getPersistenceDelegate());
            if (oldPp.isLayoutDirty()) {
                // Embed the layout in the session stream.
                out.writeStatement(new Statement(oldInstance, "setPodGui",
                        new Object[]{oldPp.getPodGui(), oldPp.getPodGuiPath()}));
            } else {
                // Load the file if there is one.
                String path = oldPp.getPodGuiPath();
                if (path.length() != 0) {
                    out.writeStatement(new Statement(oldInstance, "loadPodGui",
                            new Object[]{path}));
                }
            }
            // Result pass.
            for (int ii = 0; ii < oldPp.podComponents.size(); ii++) {
                final PodComponent pc = (PodComponent) oldPp.podComponents.get(ii);
                final Object sessInfo = pc.getSessionInfo();
                // Components that report no session info are skipped.
                if (sessInfo != null) {
                    final String id = pc.getPodComponentId();
                    out.writeStatement(new Statement(oldInstance, "restoreSession",
                            new Object[]{id, sessInfo}));
                }
            }
        }
    }

    private class PodActionHandler implements ScriptingListener {

        public void scriptingInfoChanged(ScriptingEvent e) {
            ScriptingInfo si = e.getScriptingInfo();
            // Events whose info reports the action as unchanged are ignored; WORKING shows green,
            // STOPPING shows red, and any other action resets the label to the default color.
            if (si.actionChanged()) {
                final int action = si.getAction();
                switch (action) {
                    case PodAction.WORKING:
                        lblConnected.setForeground(UiUtils.GREEN_GOOD);
                        break;
                    case PodAction.STOPPING:
                        lblConnected.setForeground(UiUtils.RED_ALERT);
                        break;
                    default:
                        lblConnected.setForeground(null);
                        break;
                }
                lblConnected.setText(PodAction.getName(action));
            }
        }
    }

    private class ValidatePodTimerHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Periodic revalidation picks up Usbors or pods that appear or vanish on the Nexway
            // while the window is shown.
            validatePod();
        }
    }

    /**
     * Our visibility handler. We start/stop our polling timers in response
     *  to our containing Window being shown, hidden, opened or closed.
     */
    private class VisibilityHandler extends WindowAdapter implements ComponentListener {

        private static final boolean DEBUG = false;

        /**
         * Each handler passes the window that raised the event; its visibility decides whether the
         * timers run.
         */
        public void componentHidden(ComponentEvent e) {
            handleStateChange((Component) e.getSource());
        }

        public void componentMoved(ComponentEvent e) {
            /* Do nothing. */
        }

        public void componentResized(ComponentEvent e) {
            /* Do nothing. */
        }

        public void componentShown(ComponentEvent e) {
            handleStateChange((Component) e.getSource());
        }

        /**
         * Regulates the state of our timers (start/stop) based on
         *  our requirements and the specified state of the Component
         *  whose state (visi/invi) changed.
         */
        private void handleStateChange(Component source) {
            // A visible source starts the timers and a hidden one stops them, whichever event
            // triggered the call.
            boolean timersOn = source.isVisible();
            if (timersOn) {
                startTimers();
            } else {
                stopTimers();
            }
        }

        private void startTimers() {
            // The validate timer always starts; the pump timer starts only when a pod is present,
            // because it has nothing to refresh otherwise.
            if (!validatePodTimer.isRunning()) {
                validatePodTimer.start();
            }
            if ((pod != null) && !pumpTimer.isRunning()) {
                pumpTimer.start();
            }
        }

        private void stopTimers() {
            // Both timers stop regardless of whether a pod is present.
            if (validatePodTimer.isRunning()) {
                validatePodTimer.stop();
            }
            if (pumpTimer.isRunning()) {
                pumpTimer.stop();
            }
        }

        public void windowClosed(WindowEvent e) {
            // A disposed window is no longer visible, so this stops the timers.
            handleStateChange((Component) e.getSource());
        }

        public void windowOpened(WindowEvent e) {
            // This event may occur more than once during the lifetime
            //  of this Window (close, open, close, open, ....)
            if (layoutVirgin) {
                // There was no current layout.
                // Load the default layout.
                loadDefaultPodGui();
            }
            handleStateChange((Component) e.getSource());
        }

        public void windowStateChanged(WindowEvent e) {
            handleStateChange((Component) e.getSource());
        }
    }

    private class PumpTimerHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // The check covers ticks that arrive after validatePod has cleared the pod.
            if (pod != null) {
                pod.getDefaultPodEventGen().refresh();
            }
        }
    }
}
