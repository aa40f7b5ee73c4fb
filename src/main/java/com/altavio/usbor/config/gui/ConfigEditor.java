/*
 * Edits a Usbor configuration in a Swing frame that holds a menu bar, a toolbar, a tree panel of
 * the config's pods and parts, and a status bar showing unused ROM and RAM. Configs are read with
 * a shared SAX parser and written with CfgWriter. Every switch to another config goes through
 * resetConfigInfo(File, CfgConfig), which moves the three change listeners from the old config to
 * the new one, rebuilds the tree and then resets file, name and dirty state. The item-creation and
 * removal actions are shared by the Configuration menu and the tree's right-click popup. New, open
 * and close all pass through promptIfDirty before the current config is dropped.
 */
package com.altavio.usbor.config.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.config.CfgAbstractServo;
import com.altavio.usbor.config.CfgAdc;
import com.altavio.usbor.config.CfgChangeListener;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgDigout;
import com.altavio.usbor.config.CfgJumpServo;
import com.altavio.usbor.config.CfgPod;
import com.altavio.usbor.config.CfgQuadrature;
import com.altavio.usbor.config.CfgSaxParser;
import com.altavio.usbor.config.CfgSensor;
import com.altavio.usbor.config.CfgServo;
import com.altavio.usbor.config.CfgVtServo;
import com.altavio.usbor.config.CfgWriter;
import com.altavio.usbor.config.ConfigException;
import com.altavio.usbor.config.NameChangeListener;
import com.altavio.usbor.config.PortChangeListener;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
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
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * The frame owns one CfgConfig at a time in config, plus the file it was loaded from or saved to
 * in configFile. Tree selection drives which actions are enabled. Config events drive the conflict
 * markers and the cost and free-space labels.
 */
public class ConfigEditor extends JFrame {
  /**
   * The order matters: showOptionDialog returns the index of the chosen option, so "Save" at 0
   * matches YES_OPTION, "Don't Save" at 1 matches NO_OPTION and "Cancel" at 2 falls to the default
   * branch of promptIfDirty's switch.
   */
  private static final String[] DIRTY_OPTS = 
      new String[] {"Save", "Don't Save", "Cancel"};
      
  //  parsing and serialization
  private static CfgSaxParser cfgParser = new CfgSaxParser();
  
  
  //  UI Components - menus
  JMenuBar menuBar = new JMenuBar();
  JMenu menuFile = new JMenu();
  JMenu submenuFileNew = new JMenu();
  JMenu menuConfig = new JMenu();
  JMenu menuHelp = new JMenu();
  JMenuItem miFileNewBlank = new JMenuItem();
  JMenuItem miFileNewClassic = new JMenuItem();
  JMenuItem miFileOpen = new JMenuItem();
  JMenuItem miFileSave = new JMenuItem();
  JMenuItem miFileSaveAs = new JMenuItem();
  JMenuItem miFileExit = new JMenuItem();
  JMenuItem miHelpWebHelp = new JMenuItem();
  JMenuItem miHelpAbout = new JMenuItem();
  
  /**
   * Items of the Configuration > New submenu and the other config items. initHooks gives each one
   * an Action, so their text, mnemonic and enabled state come from the shared action objects
   * rather than from these fields.
   */
  JMenuItem miNewPod = new JMenuItem();
  JMenuItem miNewVtServo = new JMenuItem();
  JMenuItem miNewJumpServo = new JMenuItem();
  JMenuItem miNewDigout = new JMenuItem();
  JMenuItem miNewAdc = new JMenuItem();
  JMenuItem miNewQuad = new JMenuItem();
  JMenuItem miNewParentServo = new JMenuItem();
  JMenuItem miDuplicatePod = new JMenuItem();
  JMenuItem miConfigRemoveItem = new JMenuItem();
  JMenuItem miConfigDownload = new JMenuItem();
  JMenu submenuConfigNew = new JMenu();
  
  
  //  UI components - toolbar
  JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);
  /**
   * Move the selected tree node up or down through pnlMain; the config itself is not touched here.
   */
  JButton btnUp = new JButton();
  JButton btnDown = new JButton();
  
  //  UI components - status bar
  JPanel statusBar = new JPanel();
  JLabel lblConfigName = new JLabel();
  JLabel lblRomFree = new JLabel();
  JLabel lblRamFree = new JLabel();
  /**
   * Shows the ROM and RAM cost of the whole config; initConfig hides its id box, so only the costs
   * appear in the status bar.
   */
  IdAndCostPanel pnlCost = new IdAndCostPanel();
  JLabel lblStatus = new JLabel();
  JButton btnDownload = new JButton();
  /**
   * Created on the first openDownloader call and reused afterwards; each use hands it the current
   * config.
   */
  ConfigDownloadDialog dlgDownload = null;

  //  UI Components - main panel
  ConfigTreePanel pnlMain = new ConfigTreePanel();

  //  Current config being edited
  CfgConfig config = null;
  /**
   * Null while the config has never been saved or loaded; saveConfig then goes through Save As,
   * and openDownloader insists on a save first.
   */
  File configFile = null;
  File configLoaderFile = null;
  /**
   * Cleared by every resetConfigInfo(File); while it is true, saveConfig ignores configFile and
   * asks for a new file.
   */
  private boolean modifiedVer = false;
  /**
   * Chooses what closing the window does: true calls System.exit, false only hides the frame. Set
   * through setExitOnClose.
   */
  private boolean exitOnClose = true;
  /**
   * Built lazily by getFileChooser and kept, so each open or save dialog starts where the previous
   * one left off.
   */
  private JFileChooser fileChooser = null;
  
  //  Listeners
  private ConfigChangeHandler configChangeHandler = new ConfigChangeHandler();
  /**
   * These handler instances are registered on whichever config is current and are removed from the
   * old one when resetConfigInfo swaps configs.
   */
  private PortChangeHandler portChangeHandler = new PortChangeHandler();
  private NameChangeHandler nameChangeHandler = new NameChangeHandler();

  //  Actions
  private NewPodAction newPodAction = new NewPodAction();
  private NewVtServoAction newVtServoAction = new NewVtServoAction();
  private NewJumpServoAction newJumpServoAction = new NewJumpServoAction();
  private NewDigoutAction newDigoutAction = new NewDigoutAction();
  private NewAdcAction newAdcAction = new NewAdcAction();
  private NewQuadAction newQuadAction = new NewQuadAction();
  private NewParentServoAction newParentServoAction = new NewParentServoAction();
  private DuplicatePodAction duplicatePodAction = new DuplicatePodAction();
  /**
   * Its text and enabled state are rewritten on each tree selection. Because miConfigRemoveItem
   * and the popup's Remove item share it, both always show the same label.
   */
  private RemoveNodeAction removeNodeAction = new RemoveNodeAction();
  
  //  Popup menu (uses the actions above, so it must be created after them)
  private UsborNodePopup usborNodePopup = new UsborNodePopup();

  
  /**Construct the frame*/
  public ConfigEditor() {
    // Any exception from jbInit is printed and not rethrown, so the constructor always returns a
    // frame.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  //---------------------------------------------------
  
  /* 
   * Quit the application, or just hide the frame if it should not exit
   */
  private void closeConfigEditor() {
    // Unsaved changes are offered for saving first, and Cancel keeps the editor open.
    if (!promptIfDirty()) {
      // The user chose Cancel, or Save failed or was cancelled, so the editor stays open with its
      // config unchanged.
      return;
    }
    // Exiting ends the whole JVM. Hiding keeps this frame and its config alive for a later show.
    if (exitOnClose) {
      System.exit(0);
    }
    else {
      hide();
    }
  }
  
  
  /**
   * Lets the new-part actions always have a pod to add to. The selected pod node is used if there
   * is one. Otherwise a new pod is created in the config and given a tree node, and that node is
   * returned.
   */
  private PodNode createPodIfNone() {
    //  Force the creation of a pod if none is selected
    PodNode podNode = pnlMain.getSelectedPodNode();
    
    if (podNode == null) {
      CfgPod pod = config.createPod();
      podNode = pnlMain.createPodNode(pod);
    }
    
    return podNode;    
  }
  
  
  
  /**
   * Returns the single shared chooser. On first use it is created in the Altavio user directory,
   * limited to files and given the config file filter.
   */
  private JFileChooser getFileChooser() {
    JFileChooser chooser = fileChooser;
    
    if (chooser == null) {
      String rbxUserDir = RbxUtil.getAltavioUserDirPath();  
      
      try {
        chooser = new JFileChooser(rbxUserDir);
    	}
    	catch (Exception ex) {
        chooser = new JFileChooser(rbxUserDir);
    	}
    	
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    
      //  Add a file filter for config files
      chooser.addChoosableFileFilter(ConfigFileFilter.getInstance());
      
      fileChooser = chooser;
    }
    
    //  If necessary, reset the file filter to recognize config files
    ConfigFileFilter ff = ConfigFileFilter.getInstance();
    // The filter is reapplied on every call, so a user who picked another filter in an earlier
    // dialog sees config files again.
    if (chooser.getFileFilter() != ff) {
      chooser.setFileFilter(ff);
    }
    return chooser;
  }

  
  /**
   * Only the last path element of configFile, or an empty string before the first save; callers
   * replace the empty string with "Unsaved Usbor Config".
   */
  public String getUndecoratedConfigName() {
    return (configFile != null ? configFile.getName() : "");
  }
  
  
  public String getUndecoratedConfigPath() {
    return (configFile != null ? configFile.getAbsolutePath() : "");
  }
  
  
  //---------------------------------------------------
  
  private void initConfig() {
    //  Frame properties
    this.setTitle("Usbor Configuration Editor 1.0.0");
    this.setIconImage(RbxImages.icnAltavioIcon16.getImage());

    //  Buttons
    btnUp.setIcon(RbxImages.icnUpRecord);
    btnUp.setToolTipText("Move Item Up");
    
    btnDown.setIcon(RbxImages.icnDownRecord);
    btnDown.setToolTipText("Move Item Down");
    
    // Only the ROM and RAM costs are wanted in the status bar, so the id part of the cost panel is
    // hidden.
    pnlCost.boxId.setVisible(false);
    
    btnDownload.setText("Download");
    btnDownload.setToolTipText("Download configuration to Usbor");
    
    //  Menus
    menuFile.setText("File");
    submenuFileNew.setText("New Configuration");
    miFileNewBlank.setText("Blank");
    miFileNewClassic.setText("'Classic'");
    miFileOpen.setText("Open Configuration");
    miFileSave.setText("Save Configuration");
    miFileSaveAs.setText("Save Configuration As...");
    miFileExit.setText("Exit");
    menuFile.setMnemonic(KeyEvent.VK_F);
    submenuFileNew.setMnemonic(KeyEvent.VK_N);
    miFileNewBlank.setMnemonic(KeyEvent.VK_B);
    // Ctrl+N for a blank config. Ctrl+O and Ctrl+S below are for open and save, and F1 opens the
    // web help.
    miFileNewBlank.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
    miFileNewClassic.setMnemonic(KeyEvent.VK_C);
    miFileOpen.setMnemonic(KeyEvent.VK_O);
    miFileOpen.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
    miFileSave.setMnemonic(KeyEvent.VK_S);
    miFileSave.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
    miFileSaveAs.setMnemonic(KeyEvent.VK_A);
    miFileExit.setMnemonic(KeyEvent.VK_E);
    menuConfig.setText("Configuration");
    menuConfig.setMnemonic(KeyEvent.VK_C);
    submenuConfigNew.setText("New");
    submenuConfigNew.setMnemonic(KeyEvent.VK_N);
    miDuplicatePod.setMnemonic(KeyEvent.VK_E);
    miConfigRemoveItem.setText("Remove");
    miConfigRemoveItem.setMnemonic(KeyEvent.VK_R);
    miConfigDownload.setText("Download to Usbor...");
    miConfigDownload.setMnemonic(KeyEvent.VK_D);
    menuHelp.setText("Help");
    menuHelp.setMnemonic(KeyEvent.VK_H);
    miHelpWebHelp.setText("Tutorials and Reference");
    miHelpWebHelp.setMnemonic(KeyEvent.VK_T);
    miHelpWebHelp.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    miHelpAbout.setText("About");
    miHelpAbout.setMnemonic(KeyEvent.VK_A);
    
    //  Toolbar
    toolBar.setFloatable(false);
  }
  
  
  //  Default values
  private void initDefaults() {
    // Gives the frame a blank config before it is shown. config is still null here, so
    // promptIfDirty returns true at once and never prompts.
    newConfig();
  }
  
  
  //  Event handling
  private void initHooks() {
    //  File menu events
    ActionListener fileMenuHandler = new FileMenuHandler();
    // One handler serves all File items and tells them apart by comparing the event source with
    // each field.
    miFileNewBlank.addActionListener(fileMenuHandler);
    miFileNewClassic.addActionListener(fileMenuHandler);
    miFileOpen.addActionListener(fileMenuHandler);
    miFileSave.addActionListener(fileMenuHandler);
    miFileSaveAs.addActionListener(fileMenuHandler);
    miFileExit.addActionListener(fileMenuHandler);
    
    //  Help menu events
    ActionListener helpMenuHandler = new HelpMenuHandler();
    miHelpWebHelp.addActionListener(helpMenuHandler);
    miHelpAbout.addActionListener(helpMenuHandler);
    
    //  Actions
    miNewPod.setAction(newPodAction);
    // setAction copies the action's name, mnemonic and accelerator onto the item and ties its
    // enabled state to the action, replacing anything set on the item before.
    miNewVtServo.setAction(newVtServoAction);
    miNewJumpServo.setAction(newJumpServoAction);
    miNewDigout.setAction(newDigoutAction);
    miNewAdc.setAction(newAdcAction);
    miNewQuad.setAction(newQuadAction);
    miNewParentServo.setAction(newParentServoAction);
    miDuplicatePod.setAction(duplicatePodAction);
    miConfigRemoveItem.setAction(removeNodeAction);
    miConfigDownload.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openDownloader();
      }
    });
    
    //  Tree
    pnlMain.tree.addTreeSelectionListener(new TreeSelectionHandler());
    // The popup appears on release of the right button; see TreeMouseHandler.
    pnlMain.tree.addMouseListener(new TreeMouseHandler());

    //  Buttons
    ButtonHandler buttonHandler = new ButtonHandler();
    btnUp.addActionListener(buttonHandler);
    btnDown.addActionListener(buttonHandler);
    btnDownload.addActionListener(buttonHandler);    

    // Without this mask processWindowEvent would not receive WINDOW_CLOSING, and the dirty prompt
    // would be skipped.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // closeConfigEditor hides or exits, so the frame stays up when the user cancels.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }
  
  
  //  UI layout
  private void initLayout() {
    //  Set up menu bar
    submenuFileNew.add(miFileNewBlank);
    submenuFileNew.add(miFileNewClassic);
    menuFile.add(this.submenuFileNew);
    menuFile.addSeparator();
    menuFile.add(miFileOpen);
    menuFile.addSeparator();
    menuFile.add(miFileSave);
    menuFile.add(miFileSaveAs);
    menuFile.addSeparator();
    menuFile.add(miFileExit);
    
    menuConfig.add(submenuConfigNew);
    submenuConfigNew.add(miNewPod);
    submenuConfigNew.addSeparator();
    submenuConfigNew.add(miNewVtServo);
    submenuConfigNew.add(miNewJumpServo);
    submenuConfigNew.add(miNewDigout);
    submenuConfigNew.add(miNewAdc);
    submenuConfigNew.add(miNewQuad);
    submenuConfigNew.addSeparator();
    submenuConfigNew.add(miNewParentServo);
    
    menuConfig.addSeparator();
    menuConfig.add(miDuplicatePod);
    menuConfig.addSeparator();
    menuConfig.add(miConfigRemoveItem);
    menuConfig.addSeparator();
    menuConfig.add(miConfigDownload);
    
    menuHelp.add(miHelpWebHelp);
    menuHelp.add(miHelpAbout);
    
    menuBar.add(menuFile);
    menuBar.add(menuConfig);
    menuBar.add(menuHelp);
    
    //  Set up toolbar
    toolBar.add(btnUp);
    toolBar.add(btnDown);
    toolBar.addSeparator();
    toolBar.add(btnDownload);

    //  Set up status panel
    Border bdr = BorderFactory.createCompoundBorder(
        UiUtils.createThinBevelBorder(),
        BorderFactory.createEmptyBorder(0,4,0,0));
    // The wide maximum size lets the X_AXIS BoxLayout stretch the name label across the spare
    // width of the status bar.
    lblConfigName.setMaximumSize(new Dimension(1024, 50));
    lblConfigName.setBorder(bdr);
    
    Box boxRomFree = Box.createHorizontalBox();
    JLabel lblUnusedRom = new JLabel("Unused ROM bytes: ");
    boxRomFree.setToolTipText("Unused ROM bytes on Usbor");
    boxRomFree.add(lblUnusedRom);
    boxRomFree.add(lblRomFree);
    boxRomFree.add(new JLabel(" of "));
    // The total is fixed when the layout is built; only lblRomFree changes later, through
    // ConfigChangeHandler.
    boxRomFree.add(new JLabel(String.valueOf(CfgConfig.USER_ROM_SIZE)));
    boxRomFree.setBorder(bdr);
    
    Box boxRamFree = Box.createHorizontalBox();
    JLabel lblUnusedRam = new JLabel("Unused RAM bytes: ");
    boxRamFree.setToolTipText("Unused RAM bytes on Usbor");
    boxRamFree.add(lblUnusedRam);
    boxRamFree.add(lblRamFree);
    boxRamFree.add(new JLabel(" of "));
    boxRamFree.add(new JLabel(String.valueOf(CfgConfig.USER_RAM_SIZE)));
    boxRamFree.setBorder(bdr);
    
    // Items are laid out left to right: config name, ROM box, RAM box, cost panel, status label.
    statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.X_AXIS));
    statusBar.add(lblConfigName);
    statusBar.add(boxRomFree);
    statusBar.add(boxRamFree);
    statusBar.add(pnlCost);
    statusBar.add(lblStatus);
    
    //  Set up main frame panel
    JPanel contentPane = (JPanel)this.getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(toolBar, BorderLayout.NORTH);
    contentPane.add(pnlMain, BorderLayout.CENTER);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    
    //  Set up menu bar
    this.setJMenuBar(menuBar);
  }
  
  
  //  Component initialization
  private void jbInit() throws Exception  {
    //  Instantiate properties, etc. for component(s)
    initConfig();

    //  Initialize layout of component(s)
    initLayout();
    
    //  Initialize events for component(s)
    initHooks();
    
    //  Set any default values
    initDefaults();
  }
  

  //  Enable the window close handler
  protected void processWindowEvent(WindowEvent e) {
    // The default processing runs first; only then is the close handed to closeConfigEditor, which
    // may prompt, exit or hide.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closeConfigEditor();
    }
  }

  
  /**
   * Returns true when the caller may drop the current config. It is true when there is no config
   * or nothing changed, when the user chose "Don't Save", or when the chosen save succeeded. It is
   * false when the save failed or was cancelled, or when the dialog was cancelled or closed.
   */
  private boolean promptIfDirty() {
    if (config != null && config.isDirty()) {
      String configName = getUndecoratedConfigName();
      // A config never saved has no file name, so the prompt names it "Unsaved Usbor Config".
      if (configName.length() == 0) {
        configName = "Unsaved Usbor Config";
      }
      
      String msg = '"' + configName + '"' 
          + " has been modified.\nDo you want to save your changes?";

      int result = JOptionPane.showOptionDialog(this, msg, 
          "Closing Usbor Configuration",
          JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
          null, DIRTY_OPTS, DIRTY_OPTS[0]);
      
      boolean ok;
      
      switch (result) {
      case JOptionPane.YES_OPTION:
        // saveConfig may open Save As. If the user cancels there, ok is false and the caller keeps
        // the config.
        ok = saveConfig();
        break;

      case JOptionPane.NO_OPTION:
        ok = true;
        break;
        
      // CANCEL_OPTION and CLOSED_OPTION (the dialog closed without a choice) both land here, so
      // closing the dialog counts as Cancel.
      default:
        ok = false;
        break;
      }
      
      return ok;
    }
    return true;
  }


  //------------------------------------------------------------
  //  SAX-related helpers
  
  public static CfgConfig readConfig(InputStream inStream)
      throws IOException, ConfigException {
    // Every call uses the same static CfgSaxParser, whichever editor calls it.
    return cfgParser.parse(inStream);
  }
  
  
  public static CfgConfig readConfig(File inFile) 
      throws FileNotFoundException, IOException, ConfigException {
    
    // The stream is closed in the finally block, so it is released even when parsing throws
    // ConfigException.
    InputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
    try {
      return readConfig(inStream);
    }
    finally {
      inStream.close();
    }
  }
  
  //  End SAX-related helpers
  //------------------------------------------------------------
  
  
  private void rebuildConfigTree() {
    //  Rebuild all nodes in the config tree
    pnlMain.clear();
    // The tree is emptied and bound to the current config before any nodes are added. Top-level
    // parent servos come first, then each pod with its parts.
    pnlMain.setConfig(config);

    CfgAbstractServo[] parents = config.getAbstractServos();
    for (int ii = 0; ii < parents.length; ii++) {
      pnlMain.createAbstractServoNode(parents[ii]);
    }
    
    CfgPod[] pods = config.getPods();
    for (int ii = 0; ii < pods.length; ii++) {
      CfgPod pod = pods[ii];
      
      PodNode podNode = pnlMain.createPodNode(pod);
      
      CfgServo[] servos = pod.getServos();
      for (int jj = 0; jj < servos.length; jj++) {
        // Within a pod, servos, then digouts, then sensors are added, each at its own display
        // index, so the saved order is kept whatever the group order.
        pnlMain.createPartNode(servos[jj], podNode, 
            servos[jj].getDisplayIndex());
      }
      
      CfgDigout[] digouts = pod.getDigouts();
      for (int jj = 0; jj < digouts.length; jj++) {
        pnlMain.createPartNode(digouts[jj], podNode,
            digouts[jj].getDisplayIndex());
      }
      
      CfgSensor[] sensors = pod.getSensors();
      for (int jj = 0; jj < sensors.length; jj++) {
        pnlMain.createPartNode(sensors[jj], podNode,
            sensors[jj].getDisplayIndex());
      }
    }
    
    // Runs both conflict checks once after the rebuild, so the markers match the newly loaded
    // config without waiting for an event.
    portChangeHandler.portChanged();
    nameChangeHandler.nameChanged();        
  }
 
  
  /**
   * Shows the file name, or "Unsaved Usbor Config" when there is none. The full path is set as the
   * tooltip only when a file exists.
   */
  private void refreshConfigName() {
    String s = getUndecoratedConfigName();
    if (s.length() == 0) {
      s = "Unsaved Usbor Config";
    }
    lblConfigName.setText(s);
    
    String path = getUndecoratedConfigPath();
    if (path.length() != 0) {
      lblConfigName.setToolTipText(path);
    }
  }
  
  //  Set info that is not saved to the config file
  //  (e.g. filespec, mod flag, status labels, etc.)
  private void resetConfigInfo(File f) {
    // Runs after a load, a new config or a save. The config takes its name from the file, the
    // labels are refreshed, and clearDirty comes last, so the config counts as unmodified whatever
    // the earlier calls did to the flag.
    modifiedVer = false;
    configFile = f;
    storeConfigName(f);
    refreshConfigName();
    // Calls the change handler directly, so the cost and free-space labels are right even when no
    // change event fires for the new config.
    configChangeHandler.dataChanged(null);
    config.clearDirty();
  }
  
  
  /**
   * Swaps in a new config. Listeners are removed from the old one first, so its later events no
   * longer reach this UI. config is assigned before rebuildConfigTree because the tree build and
   * the handlers read the field.
   */
  private void resetConfigInfo(File f, CfgConfig newConfig) {
    //  Remove change listener from old config, if there was one
    CfgConfig oldConfig = this.config;
    if (oldConfig != null) {
      oldConfig.removeChangeListener(configChangeHandler);
      oldConfig.removePortChangeListener(portChangeHandler);
      oldConfig.removeNameChangeListener(nameChangeHandler);
    }
    
    //  If necessary, instantiate new config
    if (newConfig == null) {
      // A null argument means "blank config": a fresh CfgConfig is built.
      newConfig = new CfgConfig();
    }
    
    //  Set up listeners for the new config
    newConfig.addChangeListener(configChangeHandler);
    newConfig.addPortChangeListener(portChangeHandler);
    newConfig.addNameChangeListener(nameChangeHandler);
    
    //  Store new config and reset nodes
    this.config = newConfig;
    rebuildConfigTree();
    resetConfigInfo(f);
  }

  
  /**
   * Returns false, leaving the current config in place, when the user cancels the save prompt.
   */
  public boolean newConfig() {
    if (!promptIfDirty()) {
      return false;
    }
    
    resetConfigInfo(null, null);
    return true;
  }
  

  /**
   * Loads the built-in classic config with no file behind it. The next Save therefore goes through
   * Save As, with the chooser pre-set to "Classic.<ext>".
   */
  public boolean newConfigClassic() {
    if (!promptIfDirty()) {
      return false;
    }
    
    CfgConfig classicCfg = CfgConfig.createClassicConfig();
    resetConfigInfo(null, classicCfg);
    
    JFileChooser chooser = getFileChooser();
    File f;
    // The chooser's last selected file is used to find a folder. If it is not a directory, such as
    // a previously saved config file, its parent is tried, and if that fails too the Altavio user
    // directory is used. The same directory is used when nothing was selected.
    File chooserDir = chooser.getSelectedFile();
    
    if (chooserDir != null) {
    	if (!chooserDir.isDirectory()) {
    	  //	Hmm. We need a dir. Try its parent, in case it was an actual filename.
    	  chooserDir = chooserDir.getParentFile();
    	  if (!chooserDir.isDirectory()) {
        	//	That didn't work, either. Fall back to our default path.
        	chooserDir = new File(RbxUtil.getAltavioUserDirPath());
    	  }
    	}
    }
    else {
      chooserDir = new File(RbxUtil.getAltavioUserDirPath());
    }
    
    // The chooser proposes this name in the folder found above; no file is written here.
    f = new File(chooserDir, "Classic." 
        + ConfigFileFilter.getPrimaryExtension());
    chooser.setSelectedFile(f);
    
    // resetConfigInfo(null, ...) has just named this config "Unsaved Usbor Config" through
    // storeConfigName. Setting the name and id here replaces that; the dirty flag is cleared
    // after them, so the fresh config is not "modified".
    classicCfg.setName("Classic");
    classicCfg.setId(1);
    classicCfg.clearDirty();
    return true;
  }
  

  public boolean openConfig() {
    if (!promptIfDirty()) {
      return false;
    }
    
    CfgConfig cfg = null;
    JFileChooser chooser = getFileChooser();
    // The open dialog starts on the current file when there is one.
    if (configFile != null) {
      chooser.setSelectedFile(configFile);
    }
    int opt = chooser.showOpenDialog(this);
    if (opt == JFileChooser.APPROVE_OPTION) {
      File f = chooser.getSelectedFile();
      
      try {
        cfg = ConfigEditor.readConfig(f);
        // resetConfigInfo runs only after a successful read, so any failure below leaves the
        // config being edited untouched.
        resetConfigInfo(f, cfg);
        return true;
      }
      catch (FileNotFoundException ex) {
        JOptionPane.showMessageDialog(this, 
            "File not found: " + f.getPath());
      }
      catch (IOException ex) {
        JOptionPane.showMessageDialog(this, 
            "Error reading from file: " + f.getPath()
            + "\n\n" + ex.getMessage());
      }
      catch (ConfigException ex) {
        JOptionPane.showMessageDialog(this, 
            "Error parsing file: " + f.getPath()
            + "\n\n" + ex.getMessage());
        
      }
    }
    
    return false;
  }

  
  /**
   * A config must be saved to a file before it can be downloaded. An unsaved config first goes
   * through Save As, and cancelling there aborts the download.
   */
  void openDownloader() {
    if (configFile == null) {
      //  The configuration must be saved to a file
      //  before it can be downloaded
      JOptionPane.showMessageDialog(this, 
          "You need to save your configuration before downloading");
      if (!saveConfigAs()) {
        return; // exit with no save
      }
    }
    
    // The dialog is built, packed and centred only once. After that, setConfig hands it the
    // current config before each showing.
    if (dlgDownload == null) {
      dlgDownload = new ConfigDownloadDialog(this);
      dlgDownload.pack();
      dlgDownload.setLocation(
          UiUtils.centerOnScreen(dlgDownload.getSize()));
    }
    dlgDownload.setConfig(config);
    
    //  Show the dialog
    dlgDownload.setVisible(true); 
  }

  
  public static void writeConfig(CfgConfig cfg, OutputStream outStream) 
      throws IOException {
    
    CfgWriter.write(cfg, outStream);
  }
  
  
  /**
   * Buffered file output. The stream is closed in the finally block even when writing fails.
   */
  public static void writeConfig(CfgConfig cfg, File outFile) 
      throws FileNotFoundException, IOException {
    
    OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
    try {
      writeConfig(cfg, outStream);
    }
    finally {
      outStream.close();
    }
  }
  
 
  /**
   * Save reuses configFile unless there is none or modifiedVer is set, in which case it behaves
   * like Save As. Returns whether the file was written.
   */
  public boolean saveConfig() {
    if (configFile != null && !modifiedVer) {
      return saveConfig(configFile);
    }
    else {
      return saveConfigAs();
    }
  }

  
  /**
   * The config name is set from the file name before writing, so the saved content carries the
   * matching name. On an IOException the name goes back to "Unsaved Usbor Config" and an error is
   * shown. On success resetConfigInfo records f as configFile and clears the dirty flag.
   */
  private boolean saveConfig(File f) {
    try {
      storeConfigName(f);
      writeConfig(config, f);
      resetConfigInfo(f);
      return true;
    }
    catch (IOException ex) {
      storeConfigName(null);
      JOptionPane.showMessageDialog(this, "Error writing to file: " 
          + f.getPath() + "\n\n" + ex.getMessage());
      return false;
    }
  }
  

  public boolean saveConfigAs() {
    // The loop reopens the save dialog after each rejected name. It ends when a save is attempted
    // or the dialog is cancelled, which returns false.
    while (true) { //  until they cancel or the name is valid
      JFileChooser chooser = getFileChooser();
      int opt = chooser.showSaveDialog(this);
      
      if (opt == JFileChooser.APPROVE_OPTION) {
        File f = chooser.getSelectedFile();
    
        //  Make sure the primary extension was specified;
        //  if not, append it to the file
        f = ConfigFileFilter.ensurePrimaryExtension(f);
        
        String fileName = (f == null 
            ? "Unsaved Usbor Config" 
            : f.getName());
        
        //  Check for a valid name and length
        String fileNameLower = fileName.toLowerCase();
        String extLower = '.' 
            + ConfigFileFilter.getPrimaryExtension().toLowerCase();
        String configName = null;
        
        // The extension is compared case-insensitively, but the name is cut from the original
        // string, so "Arm_2.<EXT>" yields "Arm_2" with its case kept.
        if (fileNameLower.endsWith(extLower)) {
          //  f is in the form "xyz.<ext>", so the name is "xyz"
          int extNdx = fileNameLower.indexOf(extLower);
          configName = fileName.substring(0, extNdx);
        }
        else {
          //  Some other extension,
          //  so the whole filename is the name (including the extension)
          configName = fileName;
        }
        
        //  Check length
        if (configName.length() > 12) {
          JOptionPane.showMessageDialog(this, 
              "Config name too long: " + configName
              + "\nFile name must be " + 12 
              + " characters or less " + "(excluding extension)."); 
              
          continue;
        }
        
        //  Check characters
        boolean badChar = false;
        char c = ' ';
        // Only ASCII letters, digits, '_' and '-' pass. c keeps the first offending character, so
        // the message can show it; a space in "my arm" stops the loop at that space.
        for (int ii = 0; ii < configName.length(); ii++) {
          c = configName.charAt(ii);
          if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
               || (c >= '0' && c <= '9')
               || c == '_' || c == '-')) {
            badChar = true;
            break;
          }
        }
        
        if (badChar) {
          JOptionPane.showMessageDialog(this, 
              "Invalid character in config name: " + c
              + "\nCharacters must be ASCII letters, "
              + "digits, '_', or '-'.");
          continue;
        } 

        // Reached only when the name passed both checks; the save's own result is returned.
        return saveConfig(f);
      }
      else {
        return false;
      }
    }
  }
  
  
  /**
   * Loads f without the dirty prompt that openConfig shows. The same File reference as configFile
   * returns true without reloading. Any read or parse error returns false and leaves the current
   * config in place.
   */
  public boolean setConfig(File f) {
    if (configFile == f) {
      return true;
    }
    
    try {
      CfgConfig cfg = ConfigEditor.readConfig(f);
      resetConfigInfo(f, cfg);
      return true;
    }
    catch (ConfigException ex) {
    }
    catch (FileNotFoundException ex) {
    }
    catch (IOException ex) {
    }
    return false;
  }
  
  
  public void setExitOnClose(boolean exit) {
    this.exitOnClose = exit;
  }
  
  
  private void showAboutDialog() {
    new ConfigEditorAbout(this).showCentered();
  }
  
  
  /**
   * Gives the config a name from the file name without the primary extension, or "Unsaved Usbor
   * Config" for null. The stripping follows the same rule as the name check in saveConfigAs.
   * config must not be null here.
   */
  public void storeConfigName(File f) {
    String fileName = (f == null 
        ? "Unsaved Usbor Config" 
        : f.getName());
    
    //  Strip off the primary extension, if it exists
    String fileNameLower = fileName.toLowerCase();
    String extLower = '.' 
        + ConfigFileFilter.getPrimaryExtension().toLowerCase();
    String configName = null;
    
    if (fileNameLower.endsWith(extLower)) {
      //  f is in the form "xyz.<ext>", so the name is "xyz"
      int extNdx = fileNameLower.indexOf(extLower);
      configName = fileName.substring(0, extNdx);
    }
    else {
      //  Some other extension,
      //  so the whole filename is the name (including the extension)
      configName = fileName;
    }
    
    config.setName(configName);
  }
  
  
  //------------------------------------------------------------
  
  private class FileMenuHandler implements ActionListener {
    /**
     * The cast is safe because this handler is only added to JMenuItems in initHooks.
     */
    public void actionPerformed(ActionEvent e) {
      JMenuItem mi = (JMenuItem)e.getSource();
      
      if (mi == miFileNewBlank) {
        newConfig();
      }
      else if (mi == miFileNewClassic) {
        newConfigClassic();
      }
      else if (mi == miFileOpen) {
        openConfig();
      }
      else if (mi == miFileSave) {
        saveConfig();
      }
      else if (mi == miFileSaveAs) {
        saveConfigAs();
      }      
      else if (mi == miFileExit) {
        closeConfigEditor();
      }
    }    
  }


  private class HelpMenuHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      JMenuItem mi = (JMenuItem)e.getSource();
      
      if (mi == miHelpWebHelp) {
      	UiUtils.openUsborWebHelp(ConfigEditor.this);
      }
      else if (mi == miHelpAbout) {
        ConfigEditor.this.showAboutDialog();
      }
    }    
  }
  
  
  /**
   * Shows the popup on a right-button release. A click on a row selects that row first, so the
   * popup's actions and enabled states apply to it. A click in empty space keeps the current
   * selection.
   */
  private class TreeMouseHandler extends MouseAdapter {
    private void maybeShowPopup(MouseEvent e) {
      if (SwingUtilities.isRightMouseButton(e)) {
        Component clickedComp = e.getComponent();
        int mouseX = e.getX();
        int mouseY = e.getY();

        TreePath selPath =
            pnlMain.tree.getPathForLocation(e.getX(), e.getY());

        if (selPath != null) {
          pnlMain.tree.setSelectionPath(selPath);
          usborNodePopup.show(clickedComp, mouseX, mouseY);
        }
        else {
          //  Clicked in empty space
          usborNodePopup.show(clickedComp, mouseX, mouseY);
        }
        
        
      }
    }
    
    /**
     * Left empty; the popup is handled on release only.
     */
    public void mousePressed(MouseEvent e) {
    }
    
    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }
  }//  end class TreeMouseHandler
  
  
  /**
   * Runs on every selection change and sets the Remove and Duplicate actions that the menu and the
   * popup share.
   */
  private class TreeSelectionHandler implements TreeSelectionListener {
    public void valueChanged(TreeSelectionEvent e) {
      RbxNode node = pnlMain.getSelectedNode();
      
      // Remove is refused for no selection, for the UsborNode and holder nodes, and for
      // system-defined parent servos. Every other node may be removed, and the action is then
      // renamed, e.g. "Remove 'Pod1'" for a node whose toString gives "Pod1".
      boolean allowRemove = node != null 
          && !(node instanceof UsborNode) 
          && !(node instanceof AbstractHolderNode)
          && !(node instanceof ParentServoNode 
              && ((ParentServoNode)node).getParentServo().isSystemDefined());
      
      //  Update the name of the Remove action
      if (allowRemove) {
        removeNodeAction.setText("Remove '" + node.toString() + '\'');
      }
      else {
        removeNodeAction.setText("Remove");
      }
      
      //  Enable or disable the remove menu/action
      removeNodeAction.setEnabled(allowRemove); 
      
      //  Enable or disable the duplicate action
      duplicatePodAction.setEnabled(node instanceof PodNode 
          || node instanceof PartNode);
    }
  }
  

  private class ButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Dispatch is by identity with the three buttons this handler was added to.
      JButton src = (JButton)e.getSource();
      if (src == btnUp) {
        pnlMain.moveNodeUp();
      }
      else if (src == btnDown) {
        pnlMain.moveNodeDown();
      }
      else if (src == btnDownload) {
        openDownloader();
      }
    }    
  }


  


  /**
   * Asks the current config for its port conflicts and passes them to the tree to mark.
   * Part-creating actions call this themselves after adding a node.
   */
  private class PortChangeHandler implements PortChangeListener {
    public void portChanged() {
      if (config != null) {
        Object[] portProb = config.getPortConflicts();
        pnlMain.alertPortConflicts(portProb);
      }
    }    
  }
  
  
  /**
   * Same as the port handler but for name conflicts; it is called after each tree rebuild.
   */
  private class NameChangeHandler implements NameChangeListener {
    public void nameChanged() {
      if (config != null) {
        Object[] nameProb = config.getNameConflicts();
        pnlMain.alertNameConflicts(nameProb);
      }
    }    
  }


  /**
   * Refreshes the cost panel and the free ROM and RAM labels from the current config. A negative
   * free count is shown in the alert colour, e.g. romFree of -12 shows "-12" in red, and 0 or more
   * in black.
   */
  private class ConfigChangeHandler implements CfgChangeListener {
    public void dataChanged(Object source) {
	  pnlCost.setRomCost(config.getRomCost());
	  pnlCost.setRamCost(config.getRamCost());
	  int romFree = config.getRomFree();
	  lblRomFree.setText(String.valueOf(romFree));
	  
	  if (romFree < 0) {
	    lblRomFree.setForeground(UiUtils.RED_ALERT);
	  }
	  else {
	    lblRomFree.setForeground(Color.black);
	  }
	  
	  int ramFree = config.getRamFree();
	  lblRamFree.setText(String.valueOf(ramFree));
	  
	  if (ramFree < 0) {
	    lblRamFree.setForeground(UiUtils.RED_ALERT);
	  }
	  else {
	    lblRamFree.setForeground(Color.black);
	  }

	}
  }


  /**
   * Ctrl+Shift+P. Adds an empty pod to the config and a node for it to the tree; no port is
   * assigned, so there is no conflict check.
   */
  private class NewPodAction extends RbxAction {
    NewPodAction() {
      setActionParams("Pod", KeyEvent.VK_P, -1);
      setAccelerator(KeyEvent.VK_P, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      CfgPod pod = config.createPod();
      pnlMain.createPodNode(pod);
    }
  }


  /**
   * Ctrl+Shift+E. Copies the selected pod through the config, then builds nodes for the copy's
   * servos, digouts and sensors in the same order as rebuildConfigTree.
   */
  private class DuplicatePodAction extends RbxAction {
    DuplicatePodAction() {
      setActionParams("Duplicate Pod", KeyEvent.VK_E, -1);
      setAccelerator(KeyEvent.VK_E, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      PodNode srcPodNode = pnlMain.getSelectedPodNode();
      CfgPod srcPod = srcPodNode.getPod();
      // With no pod behind the selected node there is nothing to copy, so the config and tree are
      // left as they are.
      if (srcPod == null) {
        return;
      }
      
      CfgPod pod = config.duplicatePod(srcPod);
      
      PodNode newPodNode = pnlMain.createPodNode(pod);
      
      CfgServo[] servos = pod.getServos();
      for (int ii = 0; ii < servos.length; ii++) {
        pnlMain.createPartNode(servos[ii], newPodNode,
            servos[ii].getDisplayIndex());
      }
      
      CfgDigout[] digouts = pod.getDigouts();
      for (int ii = 0; ii < digouts.length; ii++) {
        pnlMain.createPartNode(digouts[ii], newPodNode,
            digouts[ii].getDisplayIndex());
      }
      
      CfgSensor[] sensors = pod.getSensors();
      for (int ii = 0; ii < sensors.length; ii++) {
        pnlMain.createPartNode(sensors[ii], newPodNode,
            sensors[ii].getDisplayIndex());
      }
      
      // Runs the port check so that any port conflicts the copy brings are marked at once.
      portChangeHandler.portChanged();
    }
  }

  
  private class RemoveNodeAction extends RbxAction {
    RemoveNodeAction() {
      setActionParams("Remove", KeyEvent.VK_R, -1);
      // Delete removes the selected node, set directly as a KeyStroke with no modifier.
      this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }
    
    public void actionPerformed(ActionEvent e) {
      RbxNode node = pnlMain.getSelectedNode();
      if (node == null) {
        return;
      }
      
      // Each node type maps to its own removal call on the config; VT and jump servos both go
      // through removeServo.
      if (node instanceof PodNode) {
        config.deletePod(((PodNode)node).getPod());
      }
      else if (node instanceof VtServoNode) {
        config.removeServo(((VtServoNode)node).getVtServo());
      }
      else if (node instanceof JumpServoNode) {
        config.removeServo(((JumpServoNode)node).getJumpServo());
      }
      else if (node instanceof DigoutNode) {
        config.removeDigout(((DigoutNode)node).getDigout());
      }
      else if (node instanceof AdcNode) {
        config.removeAdc(((AdcNode)node).getAdc());
      }
      else if (node instanceof QuadNode) {
        config.removeQuadrature(((QuadNode)node).getQuad());
      }
      else if (node instanceof ParentServoNode) {
        config.removeAbstractServo(((ParentServoNode)node).getParentServo());
      }
      else {
        // Other node types are left in place, so the tree is only changed after the config has
        // been.
        return;
      }
      
      pnlMain.removeNode(node);
    }
  }
  
  
  /**
   * Ctrl+Shift+S. Adds a VT servo to the selected pod, or to a new pod if none is selected.
   */
  private class NewVtServoAction extends RbxAction {
    NewVtServoAction() {
      setActionParams("VT Servo", KeyEvent.VK_S, -1);
      setAccelerator(KeyEvent.VK_S, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      PodNode podNode = createPodIfNone();
      
      //  Configure servo with the first free output port
      int port = config.getFirstFreeOutputPort();
      
      //  If no free slots, assume they want to extend the config
      //  by a slot
      if (port == -1) {
        // When every output port is taken, the port count itself is used as the port. For example,
        // with a count of 8 the servo gets port 8.
        port = config.getOutputPortCount();
      }
      
      // Created with a null name and -1. The tree node is added first, then portChanged marks any
      // clash the new port causes.
      CfgVtServo part = config.createVtServo(port, null, podNode.getPod(), -1);
      pnlMain.createPartNode(part, podNode);
      portChangeHandler.portChanged();
    }
  }
  
  
  /**
   * Same flow as the VT servo action, but creates a jump servo (Ctrl+Shift+J).
   */
  private class NewJumpServoAction extends RbxAction {
    NewJumpServoAction() {
      setActionParams("Jump Servo", KeyEvent.VK_J, -1);
      setAccelerator(KeyEvent.VK_J, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      PodNode podNode = createPodIfNone();
      
      //  Configure servo with the first free output port
      int port = config.getFirstFreeOutputPort();
      
      //  If no free slots, assume they want to extend the config
      //  by a slot
      if (port == -1) {
        port = config.getOutputPortCount();
      }
      
      CfgJumpServo part = config.createJumpServo(port, null, podNode.getPod(), -1);
      pnlMain.createPartNode(part, podNode);
      portChangeHandler.portChanged();
    }
  }
  
  
  /**
   * Ctrl+Shift+D. A digout takes an output port, so it draws from the same free-port pool as the
   * servos.
   */
  private class NewDigoutAction extends RbxAction {
    NewDigoutAction() {
      setActionParams("Digout", KeyEvent.VK_D, -1);
      setAccelerator(KeyEvent.VK_D, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      PodNode podNode = createPodIfNone();
      
      //  Configure digout with the first free output port
      int port = config.getFirstFreeOutputPort();
      
      //  If no free slots, assume they want to extend the config
      //  by a slot
      if (port == -1) {
        port = config.getOutputPortCount(); 
      }
      
      CfgDigout part = config.createDigout(port, null, podNode.getPod(), -1);
      pnlMain.createPartNode(part, podNode);
      
      portChangeHandler.portChanged();
    }
  }
  
  
  /**
   * Ctrl+Shift+A. ADC sensors use their own port pool: the first free ADC port, or the ADC port
   * count when all are taken.
   */
  private class NewAdcAction extends RbxAction {
    NewAdcAction() {
      setActionParams("ADC Sensor", KeyEvent.VK_A, -1);
      setAccelerator(KeyEvent.VK_A, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      PodNode podNode = createPodIfNone();
      
      //  Configure ADC with the first free ADC port
      int port = config.getFirstFreeAdcPort();
      
      //  If no free slots, assume they want to extend the config
      //  by a slot
      if (port == -1) {
        port = config.getAdcPortCount();
      }
      
      CfgAdc part = config.createAdc(port, null, podNode.getPod(), -1);
      pnlMain.createPartNode(part, podNode);
      portChangeHandler.portChanged();
    }
  }


  /**
   * Ctrl+Shift+Q. Quadrature sensors use their own free-port lookup.
   */
  private class NewQuadAction extends RbxAction {
    NewQuadAction() {
      setActionParams("Quadrature Sensor", KeyEvent.VK_Q, -1);
      setAccelerator(KeyEvent.VK_Q, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      PodNode podNode = createPodIfNone();
      
      //  Configure quad with the first free quadrature port
      int port = config.getFirstFreeQuadraturePort();
      
      //  If no free slots, assume they want to extend the config
      //  by a slot
      if (port == -1) {
        // With no free quadrature port, the port is twice the count minus one. For example, a
        // count of 4 gives 7.
        port = (config.getQuadPortCount() * 2) - 1;
      }
      CfgQuadrature part = config.createQuadrature(port, null, podNode.getPod(), -1);
      pnlMain.createPartNode(part, podNode);
      portChangeHandler.portChanged();
    }
  }


  //  Create Parent Servo
  private class NewParentServoAction extends RbxAction {
    /**
     * Ctrl+Shift+R. Parent servos belong to the config rather than to a pod, so no pod is created
     * and no port is checked.
     */
    NewParentServoAction() {
      setActionParams("Parent Servo", KeyEvent.VK_R, -1);
      setAccelerator(KeyEvent.VK_R, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
    }
    
    public void actionPerformed(ActionEvent e) {
      CfgAbstractServo absServo = config.createAbstractServo(null);
      pnlMain.createAbstractServoNode(absServo);
    }
  }


  /**
   * The right-click menu for the tree. Its items are bound to the same action objects as the
   * Configuration menu, so names and enabled states match.
   */
  private class UsborNodePopup extends JPopupMenu {
    private JMenuItem miNewPod;
    private JMenuItem miNewVtServo;
    private JMenuItem miNewJumpServo;
    private JMenuItem miNewDigout;
    private JMenuItem miNewAdc;
    private JMenuItem miNewQuad;
    private JMenuItem miNewParentServo;
    private JMenuItem miDuplicatePod;
    private JMenu submenuNew = new JMenu("New");
    private JMenuItem miRemovePod;
    private JMenuItem miRemove;
    
    public UsborNodePopup() {
      miNewPod = new JMenuItem();
      miNewVtServo = new JMenuItem();
      miNewJumpServo = new JMenuItem();
      miNewDigout = new JMenuItem();
      miNewAdc = new JMenuItem();
      miNewQuad = new JMenuItem();
      miDuplicatePod = new JMenuItem();
      miNewParentServo = new JMenuItem();
      miRemovePod = new JMenuItem();
      miRemove = new JMenuItem();
      
      submenuNew.add(miNewPod);
      submenuNew.addSeparator();
      submenuNew.add(miNewVtServo);
      submenuNew.add(miNewJumpServo);
      submenuNew.add(miNewDigout);
      submenuNew.add(miNewAdc);
      submenuNew.add(miNewQuad);
      submenuNew.addSeparator();
      submenuNew.add(miNewParentServo);
      submenuNew.setMnemonic(KeyEvent.VK_N);
      
      add(submenuNew);
      addSeparator();
      add(miDuplicatePod);
      addSeparator();
      add(miRemove);
      
      addSeparator();
      // Has no action; choosing it just closes the popup.
      add(new JMenuItem("Cancel", KeyEvent.VK_C));
      
      miNewPod.setAction(newPodAction);
      miNewVtServo.setAction(newVtServoAction);
      miNewJumpServo.setAction(newJumpServoAction);
      miNewDigout.setAction(newDigoutAction);
      miNewAdc.setAction(newAdcAction);
      miNewQuad.setAction(newQuadAction);
      miDuplicatePod.setAction(duplicatePodAction);
      miNewParentServo.setAction(newParentServoAction);
      miRemovePod.setAction(removeNodeAction);
      miRemove.setAction(removeNodeAction);
    }
    
    /**
     * Sets the popup's Remove item again just before showing. It is disabled for no selection or a
     * system-defined parent servo, and enabled for every other node.
     */
    public void show(Component invoker, int x, int y) {
      RbxNode node = pnlMain.getSelectedNode();
      boolean allowRemove;
      if (node instanceof ParentServoNode) {
        allowRemove = !((ParentServoNode)node).getParentServo().isSystemDefined();
      }
      else {
        allowRemove = (node != null);
      }
      miRemove.setEnabled(allowRemove);
      super.show(invoker, x, y);
    }
  }
  
  
}
