/*
 * Runs the main window of a session: a tree of nexus connections and their usbors, pods and cams,
 * with menus, toolbar buttons and popups that act on the selected tree node and open child windows
 * for pods and cams. Selecting a node enables only the actions that fit its type, and
 * double-clicks and right-clicks reach the same open, remove and configure methods. getSession
 * gathers window bounds, nexus locations and the open child frames into a Session, which is
 * written as XML through a custom persistence delegate; loading first tears down every connection
 * and child frame, then rebuilds from the Session it read. A dirty flag is set when frames or
 * connections are added and cleared after a save or load; it drives the status bar text and the
 * save prompt shown before a session is replaced. Closing the window writes the current session to
 * a fixed user file, removes every connection and exits the VM.
 */
package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.Platform;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.ui.AppleHelper;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Cam;
import com.altavio.nexway.NexusConnection;
import com.altavio.nexway.Nexway;
import com.altavio.nexway.Pod;
import com.altavio.nexway.Usbor;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Owns the Nexway instance and every child frame it opens. The add methods set nexway on a frame
 * and mark the session dirty, while the remove methods dispose the frame without marking it dirty.
 */
public class NexwayFrame extends JFrame {
//CONSTANTS--------------------------------------------------------------------
  private static final int    DEFAULT_HEIGHT    = 300;
  /**
   * Shown in the status bar and in the save prompt whenever no session file has been chosen yet.
   */
  private static final String DEFAULT_SESSION_NAME = "Untitled Session";
  private static final int    DEFAULT_WIDTH     = 400;
  /**
   * The order of these options matters: promptIfDirty treats index 0 as save, index 1 as discard,
   * and any other result, including closing the dialog, as cancel.
   */
  private static final String[] DIRTY_OPTS = {"Save", "Don't Save", "Cancel"};
  /**
   * getSessionName and getSessionPath append this only when the session is dirty and a file name
   * exists, so an untitled session never shows it.
   */
  private static final String MODIFIED_SUFFIX = " (modified)";
//DATA-------------------------------------------------------------------------
  private AutoReconnectSettingsAction autoReconnectSettingsAction;
  /**
   * When true, saveSession goes through the Save As chooser even though a file is already set.
   * forceSaveAs sets it, and resetSessionInfo(File) clears it.
   */
  private boolean             modifiedVer    = false;
    /**
     * A null value means the session has never been saved or loaded, and then the undecorated name
     * and path are both empty strings.
     */
    private File              sessionFile    = null;
    /**
     * Set by markSessionDirty and cleared only by resetSessionInfo(File), that is, after a
     * successful save, a load or a new session.
     */
    private boolean             sessionDirty = false;


  /**
   * These actions are shared by menu items, toolbar buttons and popup items, so enabling or
   * disabling one action updates every control bound to it.
   */
  private NewNexusAction      newNexusAction;
    private RemoveNexusAction   removeNexusAction;
    private OpenPodGuiAction    openPodGuiAction;
    private OpenCamCognitsAction openCamCognitsAction;
    private OpenCamSourceAction openCamSourceAction;

    /**
     * Each list holds the child frames of one type. The add methods keep out anything contains()
     * already finds, and callers read the lists through array snapshots from getPodFrames,
     * getCognitFrames and getSourceFrames.
     */
    private ArrayList podFrames        = new ArrayList();
    private ArrayList cognitFrames        = new ArrayList();
    private ArrayList sourceFrames        = new ArrayList();
    /**
     * Every child frame gets this instance through setNexway when it is added to one of the frame
     * lists.
     */
    Nexway      nexway         = null;//always non-null.
  /**
   * Created on first use by getFileChooser and then reused, so open and save dialogs start in
   * whatever directory the chooser last showed.
   */
  JFileChooser fileChooser      = null;

  /**
   * One popup of each kind is created up front, and TreeMouseHandler chooses among them by the
   * type of the node under the pointer.
   */
  private PodNodePopup      podNodePopup;
    private UsborNodePopup      usborNodePopup;
  private CamNodePopup      camNodePopup;
  private NexusNodePopup    nexusNodePopup;
  private WhitespacePopup   whitespacePopup;
//GUI--------------------------------------------------------------------------
  //Menus
  JMenuBar  menuBar = new JMenuBar();
  JMenu       menuFile = new JMenu();
    JMenuItem   miFileNew = new JMenuItem();
    JMenuItem   miFileOpen = new JMenuItem();
    JMenuItem   miFileSave = new JMenuItem();
    JMenuItem   miFileSaveAs = new JMenuItem();
    JMenuItem   miFileExit = new JMenuItem();
  JMenu       menuConnect = new JMenu();
    JMenuItem   miConnectNewNexus = new JMenuItem();
    JMenuItem   miConnectRemoveNexus = new JMenuItem();
    JMenuItem   miConnectAutoReconnectSettings = new JMenuItem();
  JMenu       menuControl = new JMenu();
    JMenuItem   miOpenGui = new JMenuItem();
    JMenuItem   miOpenCamCognits = new JMenuItem();
    JMenuItem   miOpenCamSource = new JMenuItem();
  JMenu       menuHelp = new JMenu();
    JMenuItem   miHelpWebHelp = new JMenuItem();
    JMenuItem   miHelpAbout = new JMenuItem();
  //content pane
  JPanel contentPane = new JPanel();
  //toolbar
  JToolBar    toolBar = new JToolBar();
    JButton     btnNewNexus = new JButton();
    JButton     btnOpenGui = new JButton();
    JButton     btnHelp = new JButton();
  //don't forget ConnectionsPanel pnlConnections
  JLabel      statusBar = new JLabel();

  /**
   * Created on first use by getNewNexusDialog; the same dialog serves both new connections and
   * auto-reconnect settings.
   */
  private NewNexusDialog dlgNewNexus = null;
  /**
   * Built in initConfig rather than in a field initializer because it needs nexway, which the
   * constructor assigns only after field initializers have run.
   */
  ConnectionsPanel pnlConnections;
//CONSTRUCTOR------------------------------------------------------------------
/**
 * Creates a frame with a new Nexway.
 */
public NexwayFrame() {
  // Passing null lets the other constructor create a default Nexway.
  this(null);
}

/**
 * NexwayFrame
 *
 * @param newNexway Nexway
 */
public NexwayFrame(Nexway newNexway) {
    // The actions are built before the popups because each popup constructor binds its items to
    // these actions; built later, setAction would receive null.
    autoReconnectSettingsAction = new AutoReconnectSettingsAction();
    newNexusAction = new NewNexusAction();
    removeNexusAction = new RemoveNexusAction();
    openPodGuiAction = new OpenPodGuiAction();
    openCamCognitsAction = new OpenCamCognitsAction();
    openCamSourceAction = new OpenCamSourceAction();
    podNodePopup = new PodNodePopup();
        usborNodePopup = new UsborNodePopup();
    camNodePopup = new CamNodePopup();
    nexusNodePopup = new NexusNodePopup();
    whitespacePopup = new WhitespacePopup();

  // This guarantees nexway is non-null before jbInit builds the ConnectionsPanel from it.
  if (newNexway == null) {
        newNexway = new Nexway("NexwayApp");
    }
  nexway = newNexway;//always non-null.
  // Any exception from building the UI is printed and swallowed, so the constructor still returns
  // a frame.
  try {
    jbInit();
  }
  catch(Exception ex) {
    ex.printStackTrace();
  }
}
//EVENT HANDLING---------------------------------------------------------------
/**
 * processWindowEvent
 *
 * @param e WindowEvent
 */
protected void processWindowEvent(WindowEvent e) {
  // The superclass handles the default close operation and notifies listeners first;
  // closeNexwayGui then saves and exits. Events arrive here only because initHooks enables window
  // events.
  super.processWindowEvent(e);
  if (e.getID() == WindowEvent.WINDOW_CLOSING) {
    closeNexwayGui();
  }
}
//INITIALIZATION---------------------------------------------------------------
/**
 * initConfig
 */
private void initConfig() {
  //Menus
  menuFile.setText("File");
  // Only texts, mnemonics and accelerators are set here; the File items get their behaviour from
  // FileMenuHandler in initHooks.
  miFileNew.setText("New Session");
  miFileOpen.setText("Open Session");
  miFileSave.setText("Save Session");
  miFileSaveAs.setText("Save Session As...");
  miFileExit.setText("Exit");

  menuFile.setMnemonic(KeyEvent.VK_F);
  miFileNew.setMnemonic(KeyEvent.VK_N);
  miFileOpen.setMnemonic(KeyEvent.VK_O);
  // Ctrl+O and Ctrl+S fire these items from anywhere in the window, not only while the menu is
  // open.
  miFileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
  miFileSave.setMnemonic(KeyEvent.VK_S);
  miFileSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
  miFileSaveAs.setMnemonic(KeyEvent.VK_A);
  miFileExit.setMnemonic(KeyEvent.VK_X);

  menuConnect.setText("Connect");
  menuConnect.setMnemonic(KeyEvent.VK_C);

  menuControl.setText("Control");
  // This mnemonic is O, like the Open Session item, but that item's mnemonic applies only inside
  // the open File menu, so the two do not collide.
  menuControl.setMnemonic(KeyEvent.VK_O);

  menuHelp.setText("Help");
  menuHelp.setMnemonic(KeyEvent.VK_H);
  miHelpWebHelp.setText("Tutorials and Reference");
  miHelpWebHelp.setMnemonic(KeyEvent.VK_T);
  // F1 with no modifier opens the web help.
  miHelpWebHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
  miHelpAbout.setText("About");
  miHelpAbout.setMnemonic(KeyEvent.VK_A);


  //toolbar
  btnHelp.setIcon(RbxImages.icnHelp);
  // The button is given an icon and tooltip here but is hidden in initDefaults.
  btnHelp.setToolTipText("Help");

  //ConnectionsPanel pnlConnections
  pnlConnections = new ConnectionsPanel(nexway);

  setTitle("Usbor Nexway 1.1.0");
  setIconImage(RbxImages.icnAltavioIconInv16.getImage());
}

/**
 * initDefaults
 */
private void initDefaults() {
  // The actions start disabled because nothing is selected in the tree yet. TreeSelectionHandler
  // enables them once a node of a matching type is selected.
  btnHelp.setVisible(false);
  autoReconnectSettingsAction.setEnabled(false);
  removeNexusAction.setEnabled(false);
  openPodGuiAction.setEnabled(false);
  openCamCognitsAction.setEnabled(false);
  openCamSourceAction.setEnabled(false);

  // With no file and no changes yet, this shows the default session name in the status bar.
  refreshSessionName();
}

/**
 * initHooks
 */
private void initHooks() {
  //Menus
  miConnectNewNexus.setAction(newNexusAction);
    // Binding an item through setAction takes its text and enabled state from the shared action.
    miConnectRemoveNexus.setAction(removeNexusAction);
    miConnectAutoReconnectSettings.setAction(autoReconnectSettingsAction);
    miOpenGui.setAction(openPodGuiAction);
    miOpenCamCognits.setAction(openCamCognitsAction);
    miOpenCamSource.setAction(openCamSourceAction);


  // A single handler serves all File items and tells them apart by comparing the event source with
  // each item field.
  ActionListener fileMenuHandler = new FileMenuHandler();
    miFileNew.addActionListener(fileMenuHandler);
    miFileOpen.addActionListener(fileMenuHandler);
    miFileSave.addActionListener(fileMenuHandler);
    miFileSaveAs.addActionListener(fileMenuHandler);
    miFileExit.addActionListener(fileMenuHandler);

  ActionListener helpMenuHandler = new HelpMenuHandler();
    miHelpWebHelp.addActionListener(helpMenuHandler);
    miHelpAbout.addActionListener(helpMenuHandler);

  //toolbar
  btnNewNexus.setAction(newNexusAction);
    btnOpenGui.setAction(openPodGuiAction);

  //ConnectionsPanel pnlConnections
  pnlConnections.tree.addTreeSelectionListener(new TreeSelectionHandler());
    pnlConnections.tree.addMouseListener(new TreeMouseHandler());


  // Without this mask processWindowEvent would never see WINDOW_CLOSING, and closing the window
  // would skip the session save and exit.
  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  // On macOS the application menu's About and Quit items are routed here, and Quit takes the same
  // save-and-exit path as closing the window.
  if (Platform.isMac())  {
    AppleHelper.setAboutHandler(new Runnable() {
      public void run() {
        NexwayFrame_AboutBox ab = new NexwayFrame_AboutBox(NexwayFrame.this);
        ab.setLocation(UiUtils.centerOnScreen(ab.getPreferredSize()));
        // The dialog is made modal before show() so the call blocks until the about box is
        // dismissed.
        ab.setModal(true);
        ab.pack();
        ab.show();
      }
    });
    AppleHelper.setQuitHandler(new Runnable() {
      public void run() {
        closeNexwayGui();
      }
    });
  }


  // Ctrl+Shift+Alt+U, while this window has focus, triggers ProductionHackAction; no menu item or
  // button exposes this action.
  KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK | InputEvent.CTRL_MASK);
  contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "reassignAllPodGuis");
  contentPane.getActionMap().put("reassignAllPodGuis", new ProductionHackAction());

}


/**
 * initLayout
 */
private void initLayout() {
  //Menus
  menuFile.add(miFileNew);
  // Separators split the File menu into new, open, save and exit groups.
  menuFile.addSeparator();
  menuFile.add(miFileOpen);
  menuFile.addSeparator();
  menuFile.add(miFileSave);
  menuFile.add(miFileSaveAs);
  menuFile.addSeparator();
  menuFile.add(miFileExit);

  // Menu order follows the order of the add calls.
  menuConnect.add(miConnectNewNexus);
  menuConnect.addSeparator();
  menuConnect.add(miConnectRemoveNexus);
    menuConnect.add(miConnectAutoReconnectSettings);

  menuControl.add(miOpenGui);
    menuControl.add(miOpenCamCognits);
    menuControl.add(miOpenCamSource);

  menuHelp.add(miHelpWebHelp);
  menuHelp.add(miHelpAbout);

  menuBar.add(menuFile);
  menuBar.add(menuConnect);
  menuBar.add(menuControl);
  menuBar.add(menuHelp);

  //toolbar
  toolBar.add(btnNewNexus);
  toolBar.add(btnOpenGui);
  toolBar.add(btnHelp);

  //statusbar
  statusBar.setBorder(BorderFactory.createCompoundBorder(
    UiUtils.createThinBevelBorder(),
    BorderFactory.createEmptyBorder(0, 4, 0, 0)
  ));
  statusBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
  // A single space gives the label a text height before refreshSessionName sets the real name.
  statusBar.setText(" ");

  //content pane
  contentPane.setLayout(new BorderLayout());
  contentPane.add(toolBar, BorderLayout.NORTH);
  contentPane.add(pnlConnections, BorderLayout.CENTER);
  contentPane.add(statusBar, BorderLayout.SOUTH);

  setContentPane(contentPane);
  setJMenuBar(menuBar);
  // 400 by 300 is the starting size, and a loaded session with a stored size replaces it.
  setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
}

/**
 * jbInit
 *
 * @throws Exception
 */
private void jbInit() throws Exception  {
  // initConfig must run first because it creates pnlConnections, which initLayout adds to the
  // window and initHooks attaches listeners to. initDefaults runs last, after every action has
  // been bound.
  initConfig();
  initLayout();
  initHooks();
  initDefaults();
}
//ACCESSORS--------------------------------------------------------------------
/**
 * addCognitFrame
 *
 * @param cf CamCognitFrame
 */
private void addCognitFrame(CamCognitFrame cf) {
	
 	// contains() uses equals, so adding a frame that is already listed is a no-op and does not
 	// mark the session dirty.
 	if (cognitFrames.contains(cf) == false)	{
 		cf.setNexway(nexway);
 		cognitFrames.add(cf);
 		markSessionDirty();
 	}
}
/**
 * addPodFrame
 *
 * @param pf PodFrame
 */
private void addPodFrame(PodFrame pf) {
	
 	// A new pod frame is linked to nexway, listed and marks the session dirty, so the next close
 	// or open prompts to save it.
 	if (podFrames.contains(pf) == false)	{
 		pf.setNexway(nexway);
 		podFrames.add(pf);
 		markSessionDirty();
 	}
 }

 /**
  * addSourceFrame
  *
  * @param cf CamSourceFrame
  */
 private void addSourceFrame(CamSourceFrame cf) {
	
 	// This follows the same rule as pod and cognit frames: duplicates are ignored, and a new frame
 	// gets nexway and marks the session dirty.
 	if (sourceFrames.contains(cf) == false) {
 		cf.setNexway(nexway);
 		sourceFrames.add(cf);
 		markSessionDirty();
 	}
}

/**
 * closeNexwayGui
 */
private void closeNexwayGui() {
  //write the last session.
  String lastSessPath = RbxUtil.getAltavioUserFilePath("last.rbxNexwaySession");
  // The session is written to a fixed user file on every exit, whatever the dirty flag says.
  File f = new File(lastSessPath);
  try {
      // Write failures are ignored here so the exit still goes ahead.
      writeSession(getSession(), f);
  }
  catch(FileNotFoundException ex) {
  }
  catch(IOException ex) {
  }

  // Every connection is removed before the VM exits.
  NexusConnection [] nexi = nexway.getNexusConnections();
  for (int ii = 0; ii < nexi.length; ++ii)  {
    nexway.removeNexusConnection(nexi[ii]);
  }
  // The exit ends the process even while child frames are still open.
  System.exit(0);
}

/**
 * Makes the next saveSession ask for a file. A successful save or a load clears the flag again
 * through resetSessionInfo(File).
 */
void forceSaveAs() {
    modifiedVer = true;
}

/**
 * markSessionDirty
 */
private void markSessionDirty() {
  // Updating the status bar right away makes the modified suffix appear as soon as anything
  // changes.
  sessionDirty = true;
  refreshSessionName();
}


/**
 * getCognitFrame
 *
 * @param camName String
 * @param camLoc String
 * @return CamCognitFrame
 */
private CamCognitFrame getCognitFrame(String camName, String camLoc) {
  // Returns the first frame whose cam name and location both match, or null. Each comparison
  // counts two nulls as equal and otherwise uses equals in either direction; for example, a frame
  // with name "c1" and a null location matches a search for ("c1", null) but not one for ("c1",
  // "x").
  for (int ii = 0; ii < cognitFrames.size(); ++ii)  {
    CamCognitFrame cf = (CamCognitFrame)cognitFrames.get(ii);
    String testName = cf.getCamName();
    String testLoc = cf.getCamRepLocation();
    if ((testName == camName || testName != null && testName.equals(camName) || camName != null && camName.equals(testName)) && (testLoc == camLoc || testLoc != null && testLoc.equals(camLoc) || camLoc != null && camLoc.equals(testLoc))) {
      return cf;
    }
  }
  return null;
}

/**
 * getCognitFrames
 *
 * @return CamCognitFrame[]
 */
private CamCognitFrame[] getCognitFrames() {
  // Copying into a typed array gives callers a snapshot they can loop over while the list itself
  // changes; an empty list yields an empty array.
  CamCognitFrame [] cf = new CamCognitFrame[cognitFrames.size()];
  return (CamCognitFrame[])cognitFrames.toArray(cf);
}

  /**
   * getFileChooser
   *
   * @return JFileChooser
   */
  private JFileChooser getFileChooser() {
    // The chooser is created once, rooted in the user directory, and allows files only.
    JFileChooser chooser = fileChooser;
    if (chooser == null)  {
      String rbxUserDir = RbxUtil.getAltavioUserDirPath();
      chooser = new JFileChooser(rbxUserDir);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.addChoosableFileFilter(NexwayGuiSessionFileFilter.getInstance());
      fileChooser = chooser;
    }
    NexwayGuiSessionFileFilter ff = NexwayGuiSessionFileFilter.getInstance();
    // The session filter is selected again on every call, so a filter the user changed in an
    // earlier dialog does not carry over.
    if (chooser.getFileFilter() != ff)  {
      chooser.setFileFilter(ff);
    }
    return chooser;
}

/**
 * getNewNexusDialog
 *
 * @return NewNexusDialog
 */
private NewNexusDialog getNewNexusDialog() {
  // A single dialog instance is created lazily and reused.
  if (dlgNewNexus == null)  {
    dlgNewNexus = new NewNexusDialog(this);
  }
  return dlgNewNexus;
}


/**
 * getPodFrame
 *
 * @param usborSerial String
 * @param podId int
 * @return PodFrame
 */
private PodFrame getPodFrame(String usborSerial, int podId) {
  // A frame matches only when both its pod id and its usbor serial number are equal; the serial
  // comparison treats two nulls as equal, and the first match is returned.
  for (int ii = 0; ii < podFrames.size(); ++ii)  {
    PodFrame pf = (PodFrame)podFrames.get(ii);
    PodPanel pp = pf.getMainPodPanel();
    String testSerial = pp.getUsborSerialNumber();
    if (pp.getPodId() == podId && (testSerial == usborSerial || testSerial != null && testSerial.equals(usborSerial) || usborSerial != null && usborSerial.equals(testSerial))) {
      return pf;
    }
  }
  return null;
}

/**
 * getPodFrames
 *
 * @return PodFrame[]
 */
private PodFrame[] getPodFrames() {
  PodFrame [] pf = new PodFrame[podFrames.size()];
  return (PodFrame[])podFrames.toArray(pf);
}

/**
 * getSession
 *
 * @return Session
 */
public Session getSession() {
  // Builds a new Session from live state: the frame's current bounds, the location of each nexus
  // connection, and references to the child frames. The persistence delegate later drops the
  // frames that are not visible.
  Session sess = new Session();
  sess.setNexwayGuiLocation(getX(), getY());
  sess.setNexwayGuiSize(getWidth(), getHeight());

  //NEXi
  NexusConnection [] nexi = nexway.getNexusConnections();
  for (int ii = 0; ii < nexi.length; ++ii)  {
    // Session.addNexus throws NullPointerException if a connection reports a null location.
    sess.addNexus(nexi[ii].getRepLocation());
  }

  //PODS
  PodFrame [] pfs = getPodFrames();
  for (int ii = 0; ii < pfs.length; ++ii)  {
    sess.addPodFrame(pfs[ii]);
  }

  //COGNITS
  CamCognitFrame [] cfs = getCognitFrames();
  for (int ii = 0; ii < cfs.length; ++ii) {
    sess.addCognitFrame(cfs[ii]);
  }

  //SOURCES
  CamSourceFrame [] css = getSourceFrames();
  for (int ii = 0; ii < css.length; ++ii) {
    sess.addSourceFrame(css[ii]);
  }

  return sess;


}

/**
 * getSessionName
 *
 * @return String
 */
public String getSessionName() {
  String s = getUndecoratedSessionName();
  // For example, a dirty session saved as "lab.session" shows "lab.session (modified)", while an
  // untitled session stays empty and the caller substitutes the default name.
  if (sessionDirty && s.length() != 0)  {
    s = s + MODIFIED_SUFFIX;
  }
  return s;
}

/**
 * getSessionPath
 *
 * @return String
 */
public String getSessionPath() {
  // Uses the same rule as getSessionName, but decorates the absolute path.
  String s = getUndecoratedSessionPath();
  if (sessionDirty && s.length() != 0)  {
    s = s + MODIFIED_SUFFIX;
  }
  return s;
}

/**
 * getSourceFrame
 *
 * @param camName String
 * @param camLoc String
 * @return CamSourceFrame
 */
private CamSourceFrame getSourceFrame(String camName, String camLoc) {
  for (int ii = 0; ii < sourceFrames.size(); ++ii)  {
    CamSourceFrame cf = (CamSourceFrame)sourceFrames.get(ii);
    String testName = cf.getCamName();
    String testLoc = cf.getCamRepLocation();
    if ((testName == camName || testName != null && testName.equals(camName) || camName != null && camName.equals(testName)) && (testLoc == camLoc || testLoc != null && testLoc.equals(camLoc) || camLoc != null && camLoc.equals(testLoc))) {
      return cf;
    }
  }
  return null;
}

/**
 * getSourceFrames
 *
 * @return CamSourceFrame[]
 */
private CamSourceFrame[] getSourceFrames() {
  CamSourceFrame [] sf = new CamSourceFrame[sourceFrames.size()];
  return (CamSourceFrame[])sourceFrames.toArray(sf);
}

/**
 * getUndecoratedSessionName
 *
 * @return String
 */
public String getUndecoratedSessionName() {
  // Only the last path component is returned, so two sessions with the same file name in different
  // folders look alike in the status bar.
  return (sessionFile != null ? sessionFile.getName() : "");
}

/**
 * getUndecoratedSessionPath
 *
 * @return String
 */
public String getUndecoratedSessionPath() {
  return (sessionFile != null ? sessionFile.getAbsolutePath() : "");
}
//ACTION HANDLERS--------------------------------------------------------------
/**
 * loadSession
 *
 * @param path String
 * @return boolean
 */
public boolean loadSession(String path) {
  // resetSessionInfo runs even when reading failed, with a null session: existing connections and
  // frames are then removed and f is still adopted as the session file. The return value is false
  // on either error, and only a read error shows a message.
  File f = new File(path);
  Session sess = null;
  String err = null;
  try {
    sess = NexwayFrame.readSession(f);
  }
  catch(FileNotFoundException ex) {
    err = "File not found: ";
  }
  catch(IOException ex) {
    err = "Error reading from file: ";
    JOptionPane.showMessageDialog(this, err + f.getPath());
  }
  resetSessionInfo(f, sess);
  if (err != null)  {
    return false;
  }
  return true;
}

/**
 * newSession
 *
 * @return boolean
 */
public boolean newSession() {
  // Stops if the user cancels the save prompt or a requested save fails.
  boolean cont = promptIfDirty();
  if (cont == false)  {
    return false;
  }
  // With no file and no session, everything is torn down, the window keeps its current bounds, and
  // the status bar shows the default name.
  resetSessionInfo(null, null);
  return true;
}

/**
 * openCognitViewer
 *
 * @param camNode CamNode
 */
private void openCognitViewer(CamNode camNode) {

  // Only one cognit frame exists per cam name and location. An existing frame is shown again,
  // restored if iconified and focused instead of being duplicated.
  Cam cam = camNode.getCam();
  CamCognitFrame cf = getCognitFrame(cam.getName(), cam.getRepLocation());
  //only open up one instance of the cognit frame at a time.
  if (cf == null) {
    cf = new CamCognitFrame(cam);
    // pack() runs before centering so the frame's real size is known when the screen position is
    // computed.
    cf.pack();
    Point p = UiUtils.centerOnScreen(cf.getSize());
    cf.setLocation(p);
    // The frame is registered, which also marks the session dirty, before it becomes visible.
    addCognitFrame(cf);
    cf.setVisible(true);
  }
  else  {
    if (!cf.isVisible())  {
      cf.setVisible(true);
    }
    int windowState = cf.getExtendedState();
    if ((windowState & Frame.ICONIFIED) != 0) {
      // The subtraction clears only the iconified bit, because the test above proved that bit is
      // set; for example, a state of ICONIFIED plus MAXIMIZED_BOTH (1 + 6 = 7) becomes 6, a
      // maximized window.
      cf.setExtendedState(windowState - Frame.ICONIFIED);
    }

    cf.requestFocus();
  }
}

/**
 * openPodGui
 *
 * @param podNode PodNode
 */
private void openPodGui(PodNode podNode)  {
  Pod pod = podNode.getPod();
  // Pod frames are keyed by usbor serial number and pod id, so a pod reached through another tree
  // path still reuses its open frame.
  PodFrame pf = getPodFrame(pod.getUsbor().getSerialNumber(), pod.getId());
  //only open up one instance of this pod.
  if (pf == null) {
    pf = new PodFrame(pod);
    pf.pack();
    // The fixed 600 by 450 size overrides the packed size, and the window is centered using that
    // fixed size.
    pf.setSize(600, 450);
    Point p = UiUtils.centerOnScreen(pf.getSize());
    pf.setLocation(p);
    addPodFrame(pf);
    pf.setVisible(true);
  }
  else  {
    if (!pf.isVisible())  {
      pf.setVisible(true);
    }
    int windowState = pf.getExtendedState();
    if ((windowState & Frame.ICONIFIED) != 0) {
      pf.setExtendedState(windowState - Frame.ICONIFIED);
    }

    pf.requestFocus();
  }

}

/**
 * openSession
 *
 * @return boolean
 */
public boolean openSession() {
  // The current session is replaced only after a successful read. A cancelled chooser or a failed
  // read returns false and leaves the current connections and frames untouched, which differs from
  // loadSession.
  boolean cont = promptIfDirty();
  if (cont == false)  {
    return false;
  }
  Session sess = null;
  JFileChooser chooser = getFileChooser();
  int opt = chooser.showOpenDialog(this);
  if (opt == JFileChooser.APPROVE_OPTION) {
    File f = chooser.getSelectedFile();
    try {
      sess = NexwayFrame.readSession(f);
      resetSessionInfo(f, sess);
      return true;
    }
    catch(FileNotFoundException ex) {
      JOptionPane.showMessageDialog(this,
        "File not found: " + f.getPath()
      );
    }
    catch(IOException ex) {
      JOptionPane.showMessageDialog(this,
        "Error reading from file: " + f.getPath() + "\n\n" + ex.getMessage()
      );
    }
  }
  return false;
}

/**
 * openSourceViewer
 *
 * @param camNode CamNode
 */
private void openSourceViewer(CamNode camNode) {
  // Works like the cognit viewer: one source frame per cam name and location, and an existing one
  // is restored and focused.
  Cam cam = camNode.getCam();
  CamSourceFrame sf = getSourceFrame(cam.getName(), cam.getRepLocation());
  //only open up one instance of the source frame at a time.
  if (sf == null) {
    sf = new CamSourceFrame(cam);
    sf.pack();
    Point p = UiUtils.centerOnScreen(sf.getSize());
    sf.setLocation(p);
    addSourceFrame(sf);
    sf.setVisible(true);
  }
  else  {
    if (!sf.isVisible())  {
      sf.setVisible(true);
    }
    int windowState = sf.getExtendedState();
    if ((windowState & Frame.ICONIFIED) != 0) {
      sf.setExtendedState(windowState - Frame.ICONIFIED);
    }
    sf.requestFocus();
    }
}

/**
 * promptIfDirty
 *
 * @return boolean: user continues.
 */
private boolean promptIfDirty() {
  // A clean session needs no prompt, and the caller simply proceeds.
  if (sessionDirty == false)  {
    return true;
  }
  String sessionName = getUndecoratedSessionName();
  if (sessionName.length() == 0)  {
    sessionName = DEFAULT_SESSION_NAME;
  }
  // The leading char joined to a String yields string concatenation, producing for example
  // "Untitled Session" in quotes followed by the question.
  String msg = '"' + sessionName + '"' + " has been modified.\nDo you want to save your changes?";
  int result = JOptionPane.showOptionDialog(this,
                      msg,
                      "Closing Session",
                      JOptionPane.YES_NO_CANCEL_OPTION,
                      JOptionPane.QUESTION_MESSAGE,
                      null,
                      DIRTY_OPTS, DIRTY_OPTS[0]);
  boolean ok = true;
  // Choosing Save returns whatever saveSession returns, so a cancelled Save As chooser or a failed
  // write makes the caller abort. A result of -1, from closing the dialog, falls to the default
  // case and counts as cancel.
  switch (result) {
    case 0://save
      ok = saveSession();
      break;
    case 1://don't save
      break;
    default://cancel
      ok = false;
      break;
  }
  return ok;
}

/**
 * readSession
 *
 * @param decoder XMLDecoder
 * @return Session
 * @throws IOException
 */
public static Session readSession(XMLDecoder decoder) throws IOException  {
  // Any decoded object that is not a Session becomes an IOException describing what was found.
  // Every other exception is wrapped into an IOException carrying only its message, so callers
  // need to catch just IOException.
  try {
    Object obj = decoder.readObject();
    if (!(obj instanceof Session))  {
      String objDescrip = (obj == null ? "null" : obj.toString());
      String err = "Failed to read NexwayGuiSession.\nThe following was found instead: " + objDescrip;
      throw new IOException(err);
    }
    return (Session)obj;
  }
  catch (IOException ex)  {
    // Rethrowing keeps the IOException built above from being wrapped again by the generic catch
    // below.
    throw ex;
  }
  catch (Exception ex)  {
    throw new IOException(ex.getMessage());
  }
}
/**
 * readSession
 *
 * @param inStream InputStream
 * @return Session
 * @throws IOException
 */
public static Session readSession(InputStream inStream) throws IOException {
  // Decoding is delegated to the decoder overload, which owns the type check.
  XMLDecoder decoder = NexwayXmlDecoder.newDecoder(inStream);
  return readSession(decoder);
}
/**
 * readSession
 *
 * @param inFile File
 * @return Session
 * @throws FileNotFoundException
 * @throws IOException
 */
public static Session readSession(File inFile) throws FileNotFoundException, IOException {
  // If the file cannot be opened, FileInputStream throws FileNotFoundException before the try
  // block; once the stream is open, finally closes it whether decoding succeeds or fails.
  InputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
  try {
    return NexwayFrame.readSession(inStream);
  }
  finally {
    inStream.close();
  }
}

/**
 * refreshSessionName
 */
private void refreshSessionName() {
  // The status bar shows the decorated name, or the default name when there is no file, and the
  // tooltip shows the full decorated path.
  String s = getSessionName();
  if (s.length() == 0)  {
    s = DEFAULT_SESSION_NAME;
  }
  statusBar.setText(s);
  String path = getSessionPath();
  if (path.length() != 0)  {
    statusBar.setToolTipText(path);
  }
}

/**
 * removeCognitFrame
 *
 * @param cf CamCognitFrame
 */
private void removeCognitFrame(CamCognitFrame cf) {
  // The frame is disposed as it is removed; removal does not mark the session dirty.
  if (cognitFrames.contains(cf)) {
   	cognitFrames.remove(cf);
   	cf.dispose();
  }  
}

/**
 * removeNexus
 *
 * @param nexusNode NexusNode
 */
private void removeNexus(NexusNode nexusNode) {
  // After the connection is removed, the tree is revalidated so its node disappears, and the
  // session is marked dirty.
  if (nexusNode != null)  {
    NexusConnection nexus = nexusNode.getNexus();
    nexway.removeNexusConnection(nexus);
    pnlConnections.validateNodes();
    markSessionDirty();
  }
}

/**
 * removePodFrame
 *
 * @param pf PodFrame
 */
private void removePodFrame(PodFrame pf)  {
  // Removing a pod frame clears its pod before disposing it.
  if (podFrames.contains(pf))  {
    podFrames.remove(pf);
    //the frame will not be garbage collected if pod is not set to
    //null.
    pf.setPod(null);
    pf.dispose();
  }
}

/**
 * removeSourceFrame
 *
 * @param cf CamSourceFrame
 */
private void removeSourceFrame(CamSourceFrame cf) {
  if (sourceFrames.contains(cf)) {
    sourceFrames.remove(cf);
    cf.dispose();
  }  
}

/**
 * resetSessionInfo
 *
 * @param f File
 */
private void resetSessionInfo(File f) {
  // Adopts f as the session file and marks the session clean, including the forced Save As flag.
  // Callers run this only after a save or load has finished.
  sessionDirty = false;
    modifiedVer = false;
  sessionFile = f;
  refreshSessionName();
}

/**
 * resetSessionInfo
 *
 * @param f File
 * @param newSession Session
 */
private void resetSessionInfo(File f, Session newSession) {
  //remove existing nexus connections
  NexusConnection [] nexi = nexway.getNexusConnections();
  // Every existing connection is removed first, so connections from the new session do not mix
  // with the old ones.
  for (int ii = 0; ii < nexi.length; ++ii)  {
    nexway.removeNexusConnection(nexi[ii]);
  }

  //remove existing pod frames
  PodFrame [] podFrames = getPodFrames();
  for (int ii = 0; ii < podFrames.length; ++ii) {
    removePodFrame(podFrames[ii]);
  }

  //remove existing cognit frames
  CamCognitFrame [] cognitFrames = getCognitFrames();
  for (int ii = 0; ii < cognitFrames.length; ++ii) {
    removeCognitFrame(cognitFrames[ii]);
  }

  //remove existing source frames
  CamSourceFrame [] sourceFrames = getSourceFrames();
  for (int ii = 0; ii < sourceFrames.length; ++ii) {
    removeSourceFrame(sourceFrames[ii]);
  }

  // A null session, as from newSession or a failed load, leaves only the teardown.
  if (newSession != null) {
    //location and size
      Point loc = newSession.getNexwayGuiLocation();
    // A stored coordinate below zero means the location was never set, since Session starts at
    // (-1, -1), and the window is then centered using its current size.
    if (loc.x < 0 || loc.y < 0) {
      loc = UiUtils.centerOnScreen(getSize());
    }
    setLocation(loc);
      Dimension siz = newSession.getNexwayGuiSize();
    // A negative stored size, the Session default of (-1, -1), falls back to 400 by 300.
    if (siz.width < 0 || siz.height < 0)  {
      siz = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }
    setSize(siz);

    //nexus connections
    String [] nexiAddr = newSession.getNexi();
    for (int ii =0; ii < nexiAddr.length; ++ii) {
      // A new connection is created for each stored location, and connectAsync is called on it in
      // order.
      NexusConnection n = nexway.createNexusConnection(nexiAddr[ii]);
      n.connectAsync();
    }

    // The main window is shown before any child frame is restored.
    setVisible(true);

    //pod frames
    podFrames = newSession.getPodFrames();
    for (int ii = 0; ii < podFrames.length; ++ii) {
      //actually adds the listeners
      PodFrame pf = podFrames[ii];
      addPodFrame(pf);
      // Each frame is shown or hidden according to its own preferred visibility.
      pf.setVisible(pf.getPreferredVisible());
    }

    cognitFrames = newSession.getCognitFrames();
    for (int ii = 0; ii < cognitFrames.length; ++ii) {
	     CamCognitFrame cf = cognitFrames[ii];
 	    //actually adds the listeners
    	 addCognitFrame(cf);
    	 //make sure cognit frame is big enough
    	 Dimension prefSize = cf.getPreferredSize();
    	 Dimension oldSize = cf.getSize();
    	 Dimension newSize = new Dimension(oldSize);
  	    if (oldSize.width < prefSize.width)	{
      		newSize.width = prefSize.width;
		}
  		if (oldSize.height < prefSize.height) {
      		newSize.height = prefSize.height;
    	}
  		if (!(newSize.equals(oldSize)))	{
      		cf.setSize(newSize);
		}

    	 // Visibility is applied after resizing, so the frame appears at its corrected size.
    	 cf.setVisible(cf.getPreferredVisible());
  	}
  	
  	sourceFrames = newSession.getSourceFrames();
  	for (int ii = 0; ii < sourceFrames.length; ++ii) {
  	         CamSourceFrame sf = sourceFrames[ii];
         	//actually adds the listeners
         	addSourceFrame(sf);
           // Source frames get no size correction, only registration and their preferred
           // visibility.
           sf.setVisible(sf.getPreferredVisible());
   }   	 

  }




  // This runs last because the add methods above marked the session dirty; resetting here makes a
  // freshly loaded session count as clean.
  resetSessionInfo(f);
  // The tree is rebuilt so it shows the connections just created.
  pnlConnections.validateNodes();
  validate();
  repaint();
}

/**
 * saveSession
 *
 * @return boolean
 */
public boolean saveSession() {
  //file menu or ctrl+s or close dialog
  if (sessionFile == null || modifiedVer)  {
    return saveSessionAs();
  }
  else  {
    return saveSession(sessionFile);
  }
}

/**
 * saveSession
 *
 * @param f File
 * @return boolean
 */
private boolean saveSession(File f) {
  // On success f becomes the session file and the dirty flag is cleared. On failure, including
  // FileNotFoundException, which is an IOException, a message is shown and the session state is
  // left unchanged.
  try {
    writeSession(getSession(), f);
    resetSessionInfo(f);
    return true;
  }
  catch(IOException ex) {
    JOptionPane.showMessageDialog(this,
      "Error writing to file: " + f.getPath() + "\n\n" + ex.getMessage()
    );
  }
  return false;
}

/**
 * saveSessionAs
 *
 * @return boolean
 */
public boolean saveSessionAs() {
  //file menu or dialog
  JFileChooser chooser = getFileChooser();
  // A cancelled chooser returns false, which promptIfDirty treats as cancel.
  int opt = chooser.showSaveDialog(this);
  if (opt == JFileChooser.APPROVE_OPTION) {
    File f = chooser.getSelectedFile();
    // The chosen file passes through ensurePrimaryExtension before it is written and adopted as
    // the session file.
    f = NexwayGuiSessionFileFilter.ensurePrimaryExtension(f);
    return saveSession(f);
  }
  else  {
    return false;
  }
}

/**
 * showAboutDialog
 *
 * @param parent Frame
 */
public static void showAboutDialog(Frame parent)  {
  // Static so callers can show the about box with any parent frame.
  new NexwayFrame_AboutBox(parent).showCentered();
}


/**
 * showAutoReconnectSettings
 *
 * @param nexusNode NexusNode
 */
private void showAutoReconnectSettings(NexusNode nexusNode) {
  // A null node does nothing. After the dialog is confirmed, only the tree is refreshed here,
  // while AutoReconnectSettingsAction also marks the session dirty.
  if (nexusNode != null)  {
    NexusConnection nexus = nexusNode.getNexus();
    NewNexusDialog dlg = getNewNexusDialog();
    boolean ok = dlg.showConfigNexusDialog(nexus);
    if (ok)  {
      pnlConnections.validateNodes();
    }
  }
}

/**
 * writeSession
 *
 * @param sess Session
 * @param encoder XMLEncoder
 */
public static void writeSession(Session sess, XMLEncoder encoder) {
  //encoder is open, not the responsibility of this method to close it.
  encoder.setPersistenceDelegate(sess.getClass(), sess.getPersistenceDelegate());
  // The delegate is registered on this encoder before writeObject, so the Session is written
  // through SessionPersistenceDelegate rather than through default bean introspection.
  encoder.writeObject(sess);
}

/**
 * writeSession
 *
 * @param sess Session
 * @param outStream OutputStream
 * @return XMLEncoder
 */
public static XMLEncoder writeSession(Session sess, OutputStream outStream) {
  //XMLEncoder must be closed by caller.
  XMLEncoder encoder = new XMLEncoder(outStream);
  // The returned encoder still holds the written data until the caller closes it.
  NexwayFrame.writeSession(sess, encoder);
  return encoder;
}

/**
 * writeSession
 *
 * @param sess Session
 * @param outFile File
 * @throws FileNotFoundException
 * @throws IOException
 */
public static void writeSession(Session sess, File outFile)  throws FileNotFoundException, IOException  {
  // Closing the encoder flushes the XML and closes the buffered file stream; until then the file
  // may be incomplete.
  OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
  XMLEncoder enc = NexwayFrame.writeSession(sess, outStream);
  enc.close();
}
//INNER-CLASSES----------------------------------------------------------------
  /**
   * Persistable state of a Nexway GUI session: frame bounds, nexus
   * locations and the open pod, cognit and source frames.
   */
  public static class Session {
  /**
   * Every new Session starts with this version, and decoding a saved file replaces it through
   * setVersion.
   */
  private static final String RBX_NEXWAY_SESSION_VER_STR = "1.1.0";

    private String           text = null;
  private String             version = RBX_NEXWAY_SESSION_VER_STR;
    /**
     * These are nexus location strings. addNexus rejects null but allows duplicates, and the order
     * is kept for saving and reconnecting.
     */
    private ArrayList           nexi = new ArrayList();
    private ArrayList           podFrames = new ArrayList();
    private ArrayList           cognitFrames = new ArrayList();
  private ArrayList           sourceFrames = new ArrayList();
    /**
     * The -1 values mark the location and size as unset, and resetSessionInfo then centers the
     * window or uses the default size.
     */
    private Point               nexwayGuiLoc = new Point(-1, -1);
    private Dimension           nexwayGuiSize = new Dimension(-1, -1);

    /**
     * NexwayFrame.Session
     */
    public Session() {
      // A public no-argument constructor lets the XML decoder create an empty Session before
      // replaying the written statements.
      super();
    }

  /**
   * addCognitFrame
   *
   * @param cf CamCognitFrame
   */
  public void addCognitFrame(CamCognitFrame cf) {
  	// The frame is added only if contains() does not already find it, so restored frames are not
  	// listed twice.
  	if (cognitFrames.contains(cf) == false) {
 	   	cognitFrames.add(cf);
  	}
  }
    /**
   * addNexus
   *
   * @param nexusLoc String
   */
  public void addNexus(String nexusLoc) {
    // A null location is rejected right away, which is why removeNexus can call equals on every
    // stored entry.
    if (nexusLoc == null) {
      throw new NullPointerException("Nexus location cannot be null.");
    }
    nexi.add(nexusLoc);
  }

  /**
   * addPodFrame
   *
   * @param pf PodFrame
   */
  public void addPodFrame(PodFrame pf) {
  	if (podFrames.contains(pf) == false) {
 	   	podFrames.add(pf);
  	}
  }

  /**
   * addSourceFrame
   *
   * @param cf CamSourceFrame
   */
  public void addSourceFrame(CamSourceFrame cf) {
  	if (sourceFrames.contains(cf) == false) {
 	   	sourceFrames.add(cf);
  	}
  }

  /**
   * getCognitFrame
   *
   * @param camName String
   * @param camLoc String
   * @return CamCognitFrame
   */
  public CamCognitFrame getCognitFrame(String camName, String camLoc) {
    // Matches on cam name and location with the same null-tolerant test as
    // NexwayFrame.getCognitFrame, and returns the first match or null.
    for (int ii = 0; ii < cognitFrames.size(); ++ii)  {
      CamCognitFrame cf = (CamCognitFrame)cognitFrames.get(ii);
      String testName = cf.getCamName();
      String testLoc = cf.getCamRepLocation();
      if ((testName == camName || testName != null && testName.equals(camName) || camName != null && camName.equals(testName)) && (testLoc == camLoc || testLoc != null && testLoc.equals(camLoc) || camLoc != null && camLoc.equals(testLoc))) {
        return cf;
      }
    }
    return null;
  }

  /**
   * getCognitFrames
   *
   * @return CamCognitFrame[]
   */
  public CamCognitFrame[] getCognitFrames() {
    CamCognitFrame [] pf = new CamCognitFrame[cognitFrames.size()];
    return (CamCognitFrame[])cognitFrames.toArray(pf);
  }

  /**
   * getNexi
   *
   * @return String[]
   */
  public String[] getNexi() {
    // The typed array is a snapshot, so callers can create connections while looping without
    // touching the list.
    String [] nexiNames = new String[nexi.size()];
    return (String[])nexi.toArray(nexiNames);
  }

  /**
   * getNexwayGuiLocation
   *
   * @return Point
   */
  public Point getNexwayGuiLocation() {
      // A copy is returned, so callers such as resetSessionInfo can replace or adjust it without
      // changing the stored point.
      return new Point(nexwayGuiLoc);
  }

  /**
   * getNexwayGuiSize
   *
   * @return Dimension
   */
  public Dimension getNexwayGuiSize() {
      // A copy is returned for the same reason as the location.
      return new Dimension(nexwayGuiSize);
  }

  /**
   * getPersistenceDelegate
   *
   * @return PersistenceDelegate
   */
  public PersistenceDelegate getPersistenceDelegate() {
    // A new delegate is created on every call and registered by writeSession just before encoding.
    return new SessionPersistenceDelegate();
  }

  /**
   * getPodFrame
   *
   * @param usborSerial String
   * @param podId int
   * @return PodFrame
   */
  public PodFrame getPodFrame(String usborSerial, int podId) {
    for (int ii = 0; ii < podFrames.size(); ++ii)  {
      PodFrame pf = (PodFrame)podFrames.get(ii);
      PodPanel pp = pf.getMainPodPanel();
      String testSerial = pp.getUsborSerialNumber();
      // A match needs both the pod id and the usbor serial, with two null serials counting as
      // equal.
      if (pp.getPodId() == podId && (testSerial == usborSerial || testSerial != null && testSerial.equals(usborSerial) || usborSerial != null && usborSerial.equals(testSerial))) {
        return pf;
      }
    }
    return null;
  }

  /**
   * getPodFrames
   *
   * @return PodFrame[]
   */
  public PodFrame[] getPodFrames() {
    PodFrame [] pf = new PodFrame[podFrames.size()];
    return (PodFrame[])podFrames.toArray(pf);
  }

  /**
   * getSourceFrame
   *
   * @param camName String
   * @param camLoc String
   * @return CamSourceFrame
   */
  public CamSourceFrame getSourceFrame(String camName, String camLoc) {
  	for (int ii = 0; ii < sourceFrames.size(); ++ii)  {
   	 	CamSourceFrame cf = (CamSourceFrame)sourceFrames.get(ii);
    	String testName = cf.getCamName();
    	String testLoc = cf.getCamRepLocation();
    	if ((testName == camName || testName != null && testName.equals(camName) || camName != null && camName.equals(testName)) && (testLoc == camLoc || testLoc != null && testLoc.equals(camLoc) || camLoc != null && camLoc.equals(testLoc))) {
      	return cf;
    	}
  	}
  	return null;
  }

  /**
   * getSourceFrames
   *
   * @return CamSourceFrame[]
   */
  public CamSourceFrame[] getSourceFrames() {
    CamSourceFrame [] pf = new CamSourceFrame[sourceFrames.size()];
    return (CamSourceFrame[])sourceFrames.toArray(pf);
  }

  /**
   * getVersion
   *
   * @return String
   */
  public String getVersion() {
    return version;
  }

  /**
   * removeCognitFrame
   *
   * @param cf CamCognitFrame
   */
  public void removeCognitFrame(CamCognitFrame cf)  {
    if (cognitFrames.contains(cf)) {
      cognitFrames.remove(cf);
    }
  }

  /**
   * removeNexus
   *
   * @param nexusLoc String
   */
  public void removeNexus(String nexusLoc) {
    // Only the first equal entry is removed. Stored entries are never null, so a null argument
    // simply removes nothing.
    for (int ii = 0; ii < nexi.size(); ++ii)  {
      String s = (String)nexi.get(ii);
      if (s.equals(nexusLoc)) {
        nexi.remove(ii);
        break;//can only be one.
      }
    }
  }

  /**
   * removePodFrame
   *
   * @param pf PodFrame
   */
  public void removePodFrame(PodFrame pf)  {
    if (podFrames.contains(pf))  {
      podFrames.remove(pf);
    }
  }

  /**
   * removeSourceFrame
   *
   * @param cf CamSourceFrame
   */
  public void removeSourceFrame(CamSourceFrame cf) {
  	if (sourceFrames.contains(cf)) {
    	sourceFrames.remove(cf);
  	}  
  }
	
  /**
   * Do not use, setters are public for correct XMLEncoding.
   * @param x int
   * @param y int
   */
  public void setNexwayGuiLocation(int x, int y)  {
      // The stored point is updated in place, and the decoder calls this while replaying a saved
      // file.
      nexwayGuiLoc.setLocation(x, y);
  }


  /**
   * setNexwayGuiSize
   *
   * @param w int
   * @param h int
   */
  public void setNexwayGuiSize(int w, int h)  {
      // Like the location setter, this updates the stored dimension in place and is replayed
      // during decoding.
      nexwayGuiSize.setSize(w, h);
  }


  /**
   * Do not use, setters are public for correct XMLEncoding.
   * @param newVersion String
   */
  public void setVersion(String newVersion) {
    // Decoding replays this statement, which restores the version that was written.
    version = newVersion;
  }


  //HELPER CLASS
    /**
     * Writes a Session as a sequence of setter and add statements;
     * only visible frames are stored.
     */
    public static class SessionPersistenceDelegate extends DefaultPersistenceDelegate {
        /**
         * Writes the session as statements in a fixed order: version, location, size, each nexus
         * location, then the pod, cognit and source frames. Decoding replays them through the
         * public setters and add methods, which is why those must stay public.
         */
        protected void initialize(Class type, Object oldInstance, Object newInstance, final Encoder out) {
           Session oldSess = (Session)oldInstance;
           Session newSess = (Session)newInstance;//unused

           //VERSION----------------------------------------------------
           out.writeStatement(new Statement(oldInstance, "setVersion", new Object [] {oldSess.version}));

           //FRAME------------------------------------------------------
                //point
                Point p = oldSess.getNexwayGuiLocation();
                // Statement arguments are objects, so the int coordinates are boxed before being
                // written.
                out.writeStatement(new Statement(oldInstance, "setNexwayGuiLocation", new Object[] {new Integer(p.x), new Integer(p.y)}));
                //dimension
                Dimension d = oldSess.getNexwayGuiSize();
                out.writeStatement(new Statement(oldInstance, "setNexwayGuiSize", new Object[] {new Integer(d.width), new Integer(d.height)}));

           //NEXUS CONNECTIONS------------------------------------------
                String [] nexi = oldSess.getNexi();
                for (int ii = 0; ii < nexi.length; ++ii)  {
                    // One addNexus statement is written per stored location, in order, so
                    // reconnecting after a load keeps the same order.
                    out.writeStatement(new Statement(oldInstance, "addNexus", new Object [] {nexi[ii]}));
                }
           //FRAMES-----------------------------------------------------
                //pod frames.
                PodFrame [] podFrames = oldSess.getPodFrames();
                for (int ii = 0; ii < podFrames.length; ++ii)  {
                     PodFrame pf = podFrames[ii];
                     // Only frames visible at save time are written, so hidden pod frames are not
                     // restored on the next load.
                     if (pf.isVisible()) {
                        // Each frame class gets its delegate from the frame itself before the
                        // statement that carries it is written.
                        out.setPersistenceDelegate(pf.getClass(), pf.getSessionDelegate());
                        out.writeStatement(new Statement(oldInstance, "addPodFrame", new Object [] {pf}));
                     }
                }
           
        //Cognit Frames
                CamCognitFrame [] cognitFrames = oldSess.getCognitFrames();
                for (int ii = 0; ii < cognitFrames.length; ++ii)  {
                     CamCognitFrame cf = cognitFrames[ii];
                     // Cognit frames use the same visibility filter and per-frame delegate as pod
                     // frames.
                     if (cf.isVisible()) {
                       out.setPersistenceDelegate(cf.getClass(), cf.getSessionDelegate());
                       out.writeStatement(new Statement(oldInstance, "addCognitFrame", new Object [] {cf}));
                     }
                 }         
         
        //Source Frames
             CamSourceFrame [] sourceFrames = oldSess.getSourceFrames();
                 for (int ii = 0; ii < sourceFrames.length; ++ii)  {
                     CamSourceFrame sf = sourceFrames[ii];
                       // Source frames that are hidden at save time are likewise left out of the
                       // file.
                       if (sf.isVisible()) {
                       out.setPersistenceDelegate(sf.getClass(), sf.getSessionDelegate());
                       out.writeStatement(new Statement(oldInstance, "addSourceFrame", new Object [] {sf}));
                     }
                 }
            }
        }
  }
  /**
   * Acts only when the selected node is a NexusNode, and marks the session dirty only when the
   * dialog is confirmed.
   */
  private class AutoReconnectSettingsAction extends RbxAction {
    AutoReconnectSettingsAction() {
      setActionParams("Auto-Reconnect Settings...", KeyEvent.VK_A, -1);
    }

    public void actionPerformed(ActionEvent e) {
      RbxNode node = pnlConnections.getSelectedNode();
      if (node instanceof NexusNode) {
        NexusConnection n = ((NexusNode)node).getNexus();
        NewNexusDialog dlg = getNewNexusDialog();
        boolean ok = dlg.showConfigNexusDialog(n);
        if (ok)  {
          pnlConnections.validateNodes();
          markSessionDirty();
        }
      }
    }
  }
    /**
     * Adds a connection through the shared dialog; confirming it refreshes the tree and marks the
     * session dirty.
     */
    private class NewNexusAction extends RbxAction {
        NewNexusAction() {
            setActionParams("New Nexus Connection", KeyEvent.VK_N, KeyEvent.VK_N);
        }
        public void actionPerformed(ActionEvent e) {
            NewNexusDialog dlg = getNewNexusDialog();
            boolean ok = dlg.showNewNexusDialog(nexway);
            if (ok)  {
                pnlConnections.validateNodes();
                markSessionDirty();
            }
        }
    }
    /**
     * Does nothing unless a NexusNode is selected; removeNexus then refreshes the tree and marks
     * the session dirty.
     */
    private class RemoveNexusAction extends RbxAction {
        RemoveNexusAction() {
            setActionParams("Remove Nexus Connection", KeyEvent.VK_R, -1);
        }
        public void actionPerformed(ActionEvent e) {
            RbxNode node = pnlConnections.getSelectedNode();
            if (node instanceof NexusNode) {
                removeNexus((NexusNode)node);
            }
        }
    }

    /**
     * Opens or restores the frame of the selected pod; other node types are ignored.
     */
    private class OpenPodGuiAction extends RbxAction {
        OpenPodGuiAction() {
            setActionParams("Open Pod GUI", KeyEvent.VK_P, KeyEvent.VK_P);
        }
        public void actionPerformed(ActionEvent e) {
            RbxNode node = pnlConnections.getSelectedNode();
            if (node instanceof PodNode) {
                openPodGui((PodNode)node);
            }
        }
    }

  /**
   * Opens or restores the cognit frame of the selected cam.
   */
  private class OpenCamCognitsAction extends RbxAction {
    OpenCamCognitsAction() {
      setActionParams("Open Cam Cognits", KeyEvent.VK_G, KeyEvent.VK_G);
    }
    public void actionPerformed(ActionEvent e) {
      RbxNode node = pnlConnections.getSelectedNode();
      if (node instanceof CamNode) {
        openCognitViewer((CamNode)node);
      }
    }
  }
    
    /**
     * Opens or restores the source frame of the selected cam.
     */
    private class OpenCamSourceAction extends RbxAction {
  OpenCamSourceAction() {
   setActionParams("Open Cam Source", KeyEvent.VK_R, KeyEvent.VK_R);
  }
  public void actionPerformed(ActionEvent e) {
   RbxNode node = pnlConnections.getSelectedNode();
   if (node instanceof CamNode) {
    openSourceViewer((CamNode)node);
   }
  }
 }
 
//MENU HANDLERS----------------------------------------------------------------
  private class FileMenuHandler implements ActionListener {
    /**
     * Each item maps to one public session method, and their return values are not used here.
     */
    public void actionPerformed(ActionEvent e) {
      JMenuItem mi = (JMenuItem)e.getSource();
      if (mi == miFileNew)  {
        newSession();
      }
      else if (mi == miFileOpen)  {
        openSession();
      }
      else if (mi == miFileSave)  {
        saveSession();
      }
      else if (mi == miFileSaveAs)  {
        saveSessionAs();
      }
      else if (mi == miFileExit)  {
        // Exit takes the same save-and-exit path as closing the window.
        closeNexwayGui();
      }
    }
  }

  private class HelpMenuHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      JMenuItem mi = (JMenuItem)e.getSource();
      if (mi == miHelpWebHelp)  {
        // Both help items are parented to this frame so their dialogs center on it.
        UiUtils.openUsborWebHelp(NexwayFrame.this);
      }
      else if (mi == miHelpAbout)  {
        showAboutDialog(NexwayFrame.this);
      }
    }
  }

//TREE HANDLERS----------------------------------------------------------------
  private class TreeSelectionHandler implements TreeSelectionListener {
    /**
     * When nothing is selected, the node is null, every instanceof test fails, and all node
     * actions are disabled.
     */
    public void valueChanged(TreeSelectionEvent e) {
      RbxNode node = pnlConnections.getSelectedNode();
      openPodGuiAction.setEnabled(node instanceof PodNode);
      openCamCognitsAction.setEnabled(node instanceof CamNode);
      openCamSourceAction.setEnabled(node instanceof CamNode);
      boolean nexusNodeSelected = (node instanceof NexusNode);
      autoReconnectSettingsAction.setEnabled(nexusNodeSelected);
      removeNexusAction.setEnabled(nexusNodeSelected);
    }
  }

  private class TreeMouseHandler extends MouseAdapter {
    /**
     * A right-click first selects the node under the pointer, so the actions, which read the
     * selection, target that node and get their enabled state from the selection listener. A click
     * outside every row shows the whitespace popup, and node types with no matching branch show no
     * popup.
     */
    private void maybeShowPopup(MouseEvent e)  {
      if (SwingUtilities.isRightMouseButton(e)) {
        Component clickedComp = e.getComponent();
        int mouseX = e.getX();
        int mouseY = e.getY();
        // The coordinates are relative to the tree because this listener is registered on the tree
        // itself.
        TreePath selPath = pnlConnections.tree.getPathForLocation(e.getX(), e.getY());
        if (selPath != null) {
          pnlConnections.tree.setSelectionPath(selPath);
          Object obj = selPath.getLastPathComponent();
          if (obj instanceof PodNode) {
            podNodePopup.show(clickedComp, mouseX, mouseY);
          }          
          else if (obj instanceof CamNode) {
            camNodePopup.show(clickedComp, mouseX, mouseY);
          }
          else if (obj instanceof NexusNode) {
            nexusNodePopup.show(clickedComp, mouseX, mouseY);
          }
          else if (obj instanceof UsborNode) {
            usborNodePopup.show(clickedComp, mouseX, mouseY);
          }
        }
        else  {
          whitespacePopup.show(clickedComp, mouseX, mouseY);
        }
      }
    }
    /**
     * A double-click opens a pod or cognit frame or the reconnect settings of a nexus;
     * double-clicking a usbor node does nothing here.
     */
    public void mousePressed(MouseEvent e) {
      TreePath selPath = pnlConnections.tree.getPathForLocation(e.getX(), e.getY());
      if (selPath != null && e.getClickCount() == 2) {
        Object obj = selPath.getLastPathComponent();
        if (obj instanceof PodNode) {
          openPodGui((PodNode)obj);
        }
        else if (obj instanceof CamNode) {
          openCognitViewer((CamNode)obj);
        }
        else if (obj instanceof NexusNode) {
          showAutoReconnectSettings((NexusNode)obj);
        }
      }
    }
    /**
     * Popups are checked on release, so the selection change from the press has already happened.
     */
    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }
  }

//POPUP MENUS------------------------------------------------------------------
  private class PodNodePopup extends JPopupMenu {
    /**
     * Its item is bound to the shared open-pod action, and the Cancel item has no listener, so
     * choosing it only closes the popup.
     */
    private JMenuItem miOpenPodGui = new JMenuItem();
    public PodNodePopup() {
      miOpenPodGui.setMnemonic(KeyEvent.VK_O);
      add(miOpenPodGui);
      addSeparator();
      add(new JMenuItem("Cancel", KeyEvent.VK_C));
      miOpenPodGui.setAction(openPodGuiAction);
    }
  }
  
private class UsborNodePopup extends JPopupMenu {
  /**
   * Sets the property heartbeat interval of the selected usbor through an input dialog.
   */
  private JMenuItem miSetPropHbInterval = new JMenuItem("Set Property Heartbeat Interval");
    private JMenuItem miCancel = new JMenuItem("Cancel");
  public UsborNodePopup() {
    miSetPropHbInterval.setMnemonic(KeyEvent.VK_P);
    miCancel.setMnemonic(KeyEvent.VK_C);
    add(miSetPropHbInterval);
    addSeparator();
    add(miCancel);
    miSetPropHbInterval.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The dialog is shown before the node type is checked. Its input is used only when the
        // selection is a UsborNode and the dialog returned text rather than null.
        RbxNode node = pnlConnections.getSelectedNode();
        String s = JOptionPane.showInputDialog(NexwayFrame.this,
          "Property heartbeat interval (5-63, or 255 to disable):");
        if ((node instanceof UsborNode) && (s != null)) {
          // Input that cannot be parsed leaves -1, which fails the range test and shows the error.
          // For example, " 12 " is trimmed to 12 and accepted, while "70" or "abc" is rejected.
          int hbInt = -1;
          try {
            hbInt = Integer.parseInt(s.trim());
          }
          catch(NumberFormatException ex) {
          }
          // The rule the Nexus keeps: 5-63, or 255 to disable.
          if (hbInt == 255 || (hbInt >= 5 && hbInt <= 63)) {
            ((UsborNode)node).getUsbor().setPhbInterval(hbInt);
          }
          else {
            // Out-of-range input is reported and no call reaches the usbor.
            JOptionPane.showMessageDialog(NexwayFrame.this,
              "The interval must be 5-63, or 255 to disable.");
          }
        }
      }
    });
  }
}

  /**
   * Both items follow the shared cam actions, so they are enabled only while a CamNode is
   * selected.
   */
  private class CamNodePopup extends JPopupMenu {
    private JMenuItem miOpenCamCognits = new JMenuItem();
    private JMenuItem miOpenCamSource = new JMenuItem();
    public CamNodePopup() {
      miOpenCamCognits.setMnemonic(KeyEvent.VK_P);
      add(miOpenCamCognits);
      add(miOpenCamSource);
      addSeparator();
      add(new JMenuItem("Cancel", KeyEvent.VK_C));
      miOpenCamCognits.setAction(openCamCognitsAction);
      miOpenCamSource.setAction(openCamSourceAction);
    }
  }  

  /**
   * The items follow the shared nexus actions, so they are enabled only while a NexusNode is
   * selected.
   */
  private class NexusNodePopup extends JPopupMenu {
    private JMenuItem miAutoReconnectSettings = new JMenuItem();
    private JMenuItem miRemoveNexus = new JMenuItem();
    public NexusNodePopup() {
      miAutoReconnectSettings.setMnemonic(KeyEvent.VK_A);
      add(miAutoReconnectSettings);
      add(miRemoveNexus);
      addSeparator();
      add(new JMenuItem("Cancel", KeyEvent.VK_C));
      miAutoReconnectSettings.setAction(autoReconnectSettingsAction);
      miRemoveNexus.setAction(removeNexusAction);
    }
  }

  /**
   * Shown for clicks outside every tree row, and it offers only a new connection.
   */
  private class WhitespacePopup extends JPopupMenu  {
    private JMenuItem miNewNexus = new JMenuItem();
    public WhitespacePopup()  {
      add(miNewNexus);
      addSeparator();
      add(new JMenuItem("Cancel", KeyEvent.VK_C));
      miNewNexus.setAction(newNexusAction);
    }
  }

  /**
   * Reassigns every pod GUI to the first usbor found on any nexus
   * connection, keeping each pod id, then iconifies this frame.
   * Beeps if no usbor is available.
   */
  private class ProductionHackAction extends RbxAction  {
    /**
     * The empty name and the -1 values are passed because this action is reached only through its
     * key binding, with no visible control.
     */
    ProductionHackAction()  {
      setActionParams("", -1, -1);
    }
    public void actionPerformed(ActionEvent e) {
      // Scans the connections in order and stops at the first one whose usbor at index 0 is
      // non-null.
      NexusConnection [] nexi = nexway.getNexusConnections();
      Usbor usbor = null;
      for (int ii = 0; ii < nexi.length; ++ii)  {
        usbor = nexi[ii].getUsborByIndex(0);
        if (usbor != null)  {
          break;
        }
      }
      if (usbor != null)  {
        String newSerial = usbor.getSerialNumber();
        PodFrame [] frames = getPodFrames();
        for (int ii = 0; ii < frames.length; ++ii)  {
          PodPanel pp = frames[ii].getMainPodPanel();
          int pid = pp.getPodId();
          // Each pod panel is retargeted to the found serial number while keeping its own pod id,
          // so all open pod frames end up on that one usbor.
          pp.setPod(newSerial, pid);
        }

        // The main window is iconified only after a usbor was found and every panel was
        // retargeted.
        NexwayFrame.this.setExtendedState(Frame.ICONIFIED);
      }
      else  {
        // With no usbor on any connection, the only feedback is a system beep.
        Toolkit.getDefaultToolkit().beep();
      }
    }
  }

}
