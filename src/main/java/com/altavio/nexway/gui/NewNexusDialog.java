package com.altavio.nexway.gui;

import com.altavio.RbxUnsupportedVersionException;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.NexusConnection;
import com.altavio.nexway.Nexway;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog used both to create a new nexus connection and to reconfigure an existing one.
 * Callers read the result through getUserChoice and the getters once setVisible(true) returns.
 */
public class NewNexusDialog extends JDialog implements ActionListener, ItemListener {

   private JPanel contentPane = new JPanel();

   private JPanel pnlInner = new JPanel();

   private JLabel lblHostNameHelp = new JLabel();

   private JTextField txtHostName = new JTextField();

   private JCheckBox chkAutoReconnectEnable = new JCheckBox();

   private JSpinner spnInterval = new JSpinner();

   private JSpinner spnLimit = new JSpinner();

   private JPanel pnlButtons;

   private JButton btnOK = new JButton("OK");

   private JButton btnCancel = new JButton("Cancel");

   private int userChoice;

   /**prepares the dialog box.
    * @param parent the frame which should own the dialog
    */
   public NewNexusDialog(Frame parent) {
      // Modal, so setVisible(true) blocks until the dialog is hidden. The show methods depend on
      // this to read userChoice on the very next line.
      super(parent, "New Nexus Connection", true);

      try {
         jbInit();
         pack();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public NewNexusDialog() {
      this(null);
   }

   public void actionPerformed(ActionEvent e) {
      JButton btn = (JButton)e.getSource();
      // The cast assumes every action source is a JButton; only btnOK and btnCancel register this
      // listener.
      if (btn == btnOK) handleBtnOK();
      else if (btn == btnCancel) handleBtnCancel();
   }

   /**@return the text in the txtHostName field
    */
   public String getHost() {
      return txtHostName.getText();
   }

   public int getInterval() {
      // The spinner models hold Integer values, so reading through Number yields the int directly.
      return ((Number)spnInterval.getValue()).intValue();
   }

   public int getLimit() {
      return ((Number)spnLimit.getValue()).intValue();
   }

   public int getUserChoice() {
      return userChoice;
   }

   private void handleBtnCancel() {
      userChoice = JOptionPane.CANCEL_OPTION;
      setVisible(false);
   }

   /**called when the OK button is pressed.
    */
   private void handleBtnOK() {
      userChoice = JOptionPane.OK_OPTION;
      setVisible(false);
   }

   /**initializes components and their configuration options.
    */
   private void initConfig() {
      lblHostNameHelp.setText("Enter an IP address, host name, or 'localhost': ");
      chkAutoReconnectEnable.setText("Enable Auto-Reconnect");
      chkAutoReconnectEnable.setSelected(true);
      // Interval runs 1..9999 with default 5; limit runs 0..9999 with default 0. The spinners keep
      // values inside these bounds.
      spnInterval.setModel(new SpinnerNumberModel(5, 1, 9999, 1));
      spnLimit.setModel(new SpinnerNumberModel(0, 0, 9999, 1));

      setResizable(false);
      // Pressing Enter anywhere in the dialog acts as OK.
      getRootPane().setDefaultButton(btnOK);
   }

   /**sets default values.
    */
   private void initDefaults() {
      txtHostName.setText("localhost");
   }

   /**registers for events.
    */
   private void initHooks() {
      btnOK.addActionListener(this);
      btnCancel.addActionListener(this);
      chkAutoReconnectEnable.addItemListener(this);
   }

   /**establishes the layout of panels and their content.
    */
   private void initLayout() {
      pnlInner.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(2, 2, 2, 2);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = 2;

      //---------- row 0 ----------
      gbc.gridx = 0;
      gbc.gridy = 0;
      pnlInner.add(lblHostNameHelp, gbc);

      //---------- row 1 ----------
      gbc.gridy++;
      pnlInner.add(txtHostName, gbc);

      //---------- row 2 ----------
      gbc.gridy++;
      // The checkbox keeps its natural size and is centered across both columns, unlike the
      // stretched host field above it.
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.CENTER;
      pnlInner.add(chkAutoReconnectEnable, gbc);

      //---------- row 3 ----------
      gbc.gridy++;
      // Rows 3 and 4 split into two columns: interval on the left, limit on the right.
      gbc.gridwidth = 1;
      pnlInner.add(new JLabel("Retry Interval (in seconds): "), gbc);
      gbc.gridx++;
      pnlInner.add(new JLabel("Retry Limit: "), gbc);

      //---------- row 4 ----------
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.CENTER;
      pnlInner.add(spnInterval, gbc);
      gbc.gridx++;
      pnlInner.add(spnLimit, gbc);

      //---------- end rows ----------

      pnlButtons.add(btnOK);
      pnlButtons.add(btnCancel);

      contentPane.setLayout(new BorderLayout());
      contentPane.add(pnlInner, BorderLayout.CENTER);
      contentPane.add(pnlButtons, BorderLayout.SOUTH);
      setContentPane(contentPane);
   }

   public boolean isAutoReconnectEnabled() {
      return chkAutoReconnectEnable.isSelected();
   }

   public void itemStateChanged(ItemEvent e) {
      // The spinners are editable only while auto-reconnect is checked.
      boolean enabled = (e.getStateChange() == ItemEvent.SELECTED);
      spnInterval.setEnabled(enabled);
      spnLimit.setEnabled(enabled);
   }

   /**(re)initializes this object's dialog box.
    * @throws Exception when any errors occur in initialization
    */
   private void jbInit() throws Exception {
      // pnlButtons must exist before initLayout, which adds the buttons to it.
      pnlButtons = new JPanel();

      // Hooks are added after initConfig, so its setSelected(true) reaches no listener. The
      // spinners start enabled, matching the checked box.
      initConfig();
      initLayout();
      initHooks();
      initDefaults();
   }

   public void setAutoReconnectEnabled(boolean enabled) {
      chkAutoReconnectEnable.setSelected(enabled);
   }

   public void setInterval(int interval) {
      spnInterval.setValue(new Integer(interval));
   }

   public void setLimit(int limit) {
      spnLimit.setValue(new Integer(limit));
   }

   public void setVisible(boolean visible) {
      if (visible) {
         // Reset on every showing, so closing via the window frame reads as neither OK nor Cancel,
         // and a choice from an earlier showing is never reused.
         userChoice = JOptionPane.CLOSED_OPTION;
         // Centering uses the current size, so pack() must run before showing; both show methods
         // do this.
         setLocation(UiUtils.centerOnScreen(getSize()));
      }
      super.setVisible(visible);
   }

   /**shows/hides components to accommodate
    * configuration of an existing NexusConnection instance.
    * @param nexus the existing NexusConnection instance to configure
    * @return true iff the user completed the dialog successfully
    */
   public boolean showConfigNexusDialog(NexusConnection nexus) {
      //conditionally show/hide components
      lblHostNameHelp.setVisible(false);
      // In configure mode the host is hidden and cannot be changed.
      txtHostName.setVisible(false);

      //sync values from nexus
      setAutoReconnectEnabled(nexus.isAutoReconnectEnabled());
      setInterval(nexus.getAutoReconnectIntervalSec());
      setLimit(nexus.getAutoReconnectLimit());

      //size and display
      pack();
      setVisible(true);

      //process results from dialog
      if (userChoice == JOptionPane.OK_OPTION) {
         boolean autoEnabled = isAutoReconnectEnabled();

         //sync values to nexus
         if (autoEnabled) {
            // Interval and limit are written only when enabled. Otherwise the nexus keeps its
            // previous values, even if the spinners were changed.
            nexus.setAutoReconnectIntervalSec(getInterval());
            nexus.setAutoReconnectLimit(getLimit());
         }
         nexus.setAutoReconnectEnabled(autoEnabled);
         // Starts a connection only when none is established or in progress.
         if (autoEnabled && !nexus.isConnected() && !nexus.isConnecting()) nexus.connectAsync();

         return true;
      }

      return false;
   }

   /**prompts the user for a host name and
    * creates a NexusConnection instance for that destination.
    * @param nexway the container of that NexusConnection within
    *   this application's memory space
    * @return true iff the user completed the dialog successfully
    */
   public boolean showNewNexusDialog(Nexway nexway) {

      //sync values
      lblHostNameHelp.setVisible(true);
      txtHostName.setVisible(true);
      // Selecting the existing text lets typing replace the previous host.
      txtHostName.selectAll();

      //size and display
      pack();
      setVisible(true);

      //process results from dialog
      if (userChoice == JOptionPane.OK_OPTION) {
         String host = getHost();
         // An empty host returns false even though OK was pressed, and no connection is created.
         if ((host == null) || (host.length() == 0)) return false;

         //create nexus connection object
         NexusConnection n = nexway.createNexusConnection(host);

         boolean autoEnabled = isAutoReconnectEnabled();
         n.setAutoReconnectEnabled(autoEnabled);

         if (autoEnabled) {
            //sync values to nexus
            n.setAutoReconnectIntervalSec(getInterval());
            n.setAutoReconnectLimit(getLimit());

            // With auto-reconnect on, connect in the background and leave failures to the
            // reconnect logic.
            n.connectAsync();
         }
         else {
            String err = null;
            try {
               n.connect(); //blocks until finished
            }
            catch (UnknownHostException ex) {
               err = "Host not found: " + host;
            }
            catch (IOException ex) {
               err = "IO error: " + ex.getMessage();
            }
            catch (RbxUnsupportedVersionException ex) {
               err = ex.getMessage();
            }
            catch (InterruptedException ex) {
               //ignored
            }
            // An interrupted connect leaves err null, so no message is shown.
            if (err != null) JOptionPane.showMessageDialog(this, err);
         }

         // Returns true even when the blocking connect failed; the connection object already
         // exists in nexway.
         return true;
      }

      return false;
   }
}
