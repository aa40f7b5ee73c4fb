package com.altavio.nexus;

import com.altavio.image.RbxImages;
import com.altavio.internal.DefaultCrier;
import com.altavio.internal.Platform;
import com.altavio.internal.RbxList_cp;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Rep;
import com.altavio.internal.ui.AppleHelper;
import com.altavio.internal.ui.UiUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This class implements the Nexus GUI.
 */
public class NexusFrame extends JFrame {

  JLabel lblPort;
  JLabel lblRepList;
  JList lstReps;
  JMenuBar menuBar = new JMenuBar();
  JMenu menuFile = new JMenu();
  JMenu menuHelp;
  JMenuItem miFileExit = new JMenuItem();
  JMenuItem miHelpAbout;
  JMenuItem miHelpWebHelp;
  UsborMaintenancePanel pnlMaint;
  JPanel pnlNexways;
  JPanel pnlRepList;
  JScrollPane scrollRepList;
  JLabel statusBar;
  JTabbedPane tabPane;
  Timer tmrRefresh = null;
  
  /**
   * NexusFrame default constructor.
   */
  public NexusFrame() {
    menuHelp = new JMenu();
    miHelpWebHelp = new JMenuItem();
    miHelpAbout = new JMenuItem();
    tabPane = new JTabbedPane();
    pnlMaint = new UsborMaintenancePanel();
    pnlNexways = new JPanel();
    lblPort = new JLabel();
    lblRepList = new JLabel();
    pnlRepList = new JPanel();
    scrollRepList = new JScrollPane();
    lstReps = new JList();
    statusBar = new JLabel();
    // Window events are enabled so processWindowEvent sees WINDOW_CLOSING even though no
    // WindowListener is added.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Add this rep to the list of reps being displayed in the gui.<br>
   * This method should be called from Swing's event dispatching thread.
   */
  private void addRep(Rep rep) {
    DefaultListModel lm = (DefaultListModel)lstReps.getModel();
    // InitRep instances are never listed; removeRep may still be called for them, and
    // DefaultListModel.removeElement ignores an element it does not hold.
    if (!(rep instanceof InitRep)) {
      lm.addElement(rep);
    }
  }
  
  /**
   * Shut down the Nexus Gui.<br>
   * This method must be called from Swing's event dispatching thread.  This
   * thread is the only thread allowed to modify gui components after the gui
   * has been realized, and that includes closing the gui.<br>
   */
  public void closeNexusGui() {
    // The timer is stopped first so no later refresh tick queries the Nexus while it shuts down;
    // System.exit ends the JVM, so nothing placed after it would run.
    tmrRefresh.stop();
    Nexus.get().shutdown();
    System.exit(0);
  }
  
  /**
   * Show the port the Nexus is listening on.<br>
   * This method should be called from Swing's event dispatching thread.
   */
  void displayPort(int port) {
    lblPort.setText("Listening for Nexway connections on TCP/IP port: " + port);
  }
  
  private void initConfig() {
    // JMENU CONFIG
    menuFile.setText("File");
    miFileExit.setText("Exit");
    miFileExit.setMnemonic('X');
    menuHelp.setText("Help");
    miHelpWebHelp.setText("Tutorials and Reference");
    miHelpWebHelp.setMnemonic('T');
    miHelpWebHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    miHelpAbout.setText("About");
    miHelpAbout.setMnemonic('A');
    menuFile.setMnemonic('F');
    menuHelp.setMnemonic('H');
    // JLIST CONFIG
    lblRepList.setText("Nexway Connections:");
    lstReps.setModel(new DefaultListModel());
    scrollRepList.getViewport().add(lstReps, null);
    // SWING TIMER (started in startup())
    tmrRefresh = new Timer(1000, new RefreshTimerHandler());
    tmrRefresh.setCoalesce(true);
    // MAIN FRAME
    setTitle("Usbor Nexus 1.1.0");
    setIconImage(RbxImages.icnAltavioIcon16.getImage());
  }
  
  private void initDefaults() {
  }
  
  /**
   * Associate an ActionListener object and a Runnable object with each
   * interactive component.<br>
   */
  private void initHooks() {
    // JMENU HOOKS
    MenuHandler menuHandler = new MenuHandler();
    miFileExit.addActionListener(menuHandler);
    miHelpWebHelp.addActionListener(menuHandler);
    miHelpAbout.addActionListener(menuHandler);
    // MAC MENU TWEAKS
    if (Platform.isMac()) {
      AppleHelper.setAboutHandler(new Runnable() {
        public void run() {
          showAboutDialog();
        }
      });
      AppleHelper.setQuitHandler(new Runnable() {
        public void run() {
          closeNexusGui();
        }
      });
    }
  }
  
  /**
   * Assemble gui panels and components into the layout.<br>
   */
  private void initLayout() {
    // JMENU LAYOUT
    menuFile.add(miFileExit);
    menuHelp.add(miHelpWebHelp);
    menuHelp.add(miHelpAbout);
    menuBar.add(menuFile);
    menuBar.add(menuHelp);
    // MAIN FRAME LAYOUT
    lblPort.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    lblPort.setHorizontalAlignment(SwingConstants.CENTER);
    lblPort.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    lblRepList.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
    // Both children of the vertical box get X alignment 0 so BoxLayout lines them up on the left
    // edge.
    lblRepList.setAlignmentX(0.0F);
    scrollRepList.setAlignmentX(0.0F);
    Box boxRepList = Box.createVerticalBox();
    boxRepList.add(lblRepList);
    boxRepList.add(scrollRepList);
    pnlMaint.setBorder(BorderFactory.createCompoundBorder(
                         BorderFactory.createEmptyBorder(4, 4, 4, 4),
                         BorderFactory.createCompoundBorder(
                           BorderFactory.createEtchedBorder(),
                           BorderFactory.createEmptyBorder(4, 4, 4, 4))));
    boxRepList.setBorder(BorderFactory.createCompoundBorder(
                           BorderFactory.createEmptyBorder(4, 4, 4, 4),
                           BorderFactory.createCompoundBorder(
                             BorderFactory.createEtchedBorder(),
                             BorderFactory.createEmptyBorder(4, 4, 4, 4))));
    tabPane.add(pnlMaint, "Devices");
    tabPane.add(boxRepList, "Nexways");
    tabPane.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
    statusBar.setBorder(BorderFactory.createCompoundBorder(
			  UiUtils.createThinBevelBorder(),
			  BorderFactory.createEmptyBorder(0, 4, 0, 0)));
    statusBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    // A single space rather than an empty string keeps the status bar one line high while blank.
    statusBar.setText(" ");
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(lblPort, BorderLayout.NORTH);
    contentPane.add(tabPane, BorderLayout.CENTER);
    contentPane.add(statusBar, BorderLayout.SOUTH);
    setContentPane(contentPane);
    setJMenuBar(menuBar);
  }
  
  private void jbInit() throws Exception {
    // initConfig runs first because it creates the list model and the refresh timer that startup
    // and closeNexusGui rely on.
    initConfig();
    initLayout();
    initHooks();
    initDefaults();
  }
  
  /**
   * This method is called when the gui is closed by the OS.
   */
  protected void processWindowEvent(WindowEvent e) {
    // Default handling runs before closeNexusGui because that call ends the JVM.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closeNexusGui();
    }
  }
  
  /**
   * Remove this rep from the list of reps being displayed in the gui.<br>
   * This method should be called from Swing's event dispatching thread.
   */
  private void removeRep(Rep rep) {
    DefaultListModel lm = (DefaultListModel)lstReps.getModel();
    lm.removeElement(rep);
  }
  
  private void setStatusText(String text, boolean alert) {
    // As with the initial text, a blank status stays one space so the bar keeps its height.
    if (text == null || text.length() == 0) {
      text = " ";
    }
    Color c;
    if (alert) {
      c = UiUtils.RED_ALERT;
    }
    else {
      // A look and feel may lack this key; black is the fallback.
      c = UIManager.getColor("Label.foreground");
      if (c == null) {
	c = Color.black;
      }
    }
    statusBar.setText(text);
    statusBar.setForeground(c);
  }
  
  /**
   * Display the "About" dialog over this frame.
   */
  public void showAboutDialog() {
    showAboutDialog(this);
  }
  
  /**
   * Display the "About" dialog centered over the given parent.
   */
  public static void showAboutDialog(Frame parent) {
    (new NexusAbout(parent)).showCentered();
  }
  
  /**
   * Show the listening port, then start the maintenance panel and the
   * refresh timer.<br>
   * This method should be called from Swing's event dispatching thread.
   */
  void startup() {
    displayPort(Nexus.get().getSocketServerPort());
    pnlMaint.startup();
    // start the refresh timer
    tmrRefresh.start();
  }
 
  private class MenuHandler implements ActionListener {
    
    public void actionPerformed(ActionEvent e) {
      // Only menu items get this listener, so the cast holds.
      JMenuItem mi = (JMenuItem)e.getSource();
      if (mi == miFileExit) {
        closeNexusGui();
      }
      else if (mi == miHelpWebHelp) {
        UiUtils.openUsborWebHelp(NexusFrame.this);
      }
      else if (mi == miHelpAbout) {
        showAboutDialog();
      }
    }
  }
  
  private class RefreshTimerHandler implements ActionListener {
    int discardMsgCountdown = 0;
    /**
     * Starts at the current discard mod so drops that happened before the frame existed do not
     * show "Dropping".
     */
    int prevDiscardMod = DefaultCrier.getDiscardMod();
    
    /**
     * Called every tick by the refresh timer.
     */
    public void actionPerformed(ActionEvent e) {
      Nexus nexus = Nexus.get();
      
      // RepList
      int newMod = nexus.getRepListMod();
      if (newMod != prevRepListMod) {
        Rep[] newRepList = nexus.getRepList();
        // Element 0 holds reps gone since the last change and element 1 the new ones; removals are
        // applied before additions.
        RbxList_cp[] changes = RbxUtil.listDiff(prevRepList, newRepList);
        RbxList_cp removedList = changes[0];
        RbxList_cp addedList = changes[1];
        // Remove deleted reps from gui
        for (int ii = 0; ii < removedList.size(); ++ii) {
          removeRep((Rep)removedList.get(ii));
        }
        // Add new reps to gui
        for (int ii = 0; ii < addedList.size(); ++ii) {
          addRep((Rep)addedList.get(ii));
        }
        // The snapshot and its mod are saved together, only after the list is updated, so the next
        // diff starts from what the list shows.
        prevRepList = newRepList;
        prevRepListMod = newMod;
      }
      
      // DiscardCount
      newMod = DefaultCrier.getDiscardMod();
      if (newMod != prevDiscardMod) {
        setStatusText("Dropping", true);
        // At 1000 ms ticks: set on tick 0, lowered to 1 on tick 1, cleared on tick 2. A new
        // discard before then restarts the count at 2.
        discardMsgCountdown = 2;
        prevDiscardMod = newMod;
      }
      // Put up "Dropping" for two ticks.
      else if (discardMsgCountdown > 0 && --discardMsgCountdown == 0) {
        setStatusText(" ", false);
      }
    }
    
    //////////////////////
    // Internal state
    // Start from an empty list so every existing rep shows up as added.
    Rep[] prevRepList = new Rep[0];
    int prevRepListMod = 0;
    
  }
  
}
