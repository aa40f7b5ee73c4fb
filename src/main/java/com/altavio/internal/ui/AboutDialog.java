/*
 * Builds a modal About dialog with fixed text, plus an application name and version that callers
 * fill in through setAppInfo. The constructor lays everything out, and showCentered positions,
 * packs and shows the dialog. Both the OK button (via actionPerformed) and the window's close box
 * (via processWindowEvent) close it through closeAboutDialog, so a subclass can override that one
 * method to change what closing does. Call setAppInfo before showCentered, because the position is
 * computed from the preferred size of the current contents.
 */
package com.altavio.internal.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 
 * 
 * Usage:
 * <pre>
 *     AboutDialog dlgAbout = new AboutDialog(this);  //or just new AboutDialog(), if no parent frame/dialog
 *     dlgAbout.setAppInfo("SnapShot", "v1.2");
 *     dlgAbout.showCentered();   //or dlgAbout.showCentered(parentFrame)
 * </pre>
 *  
 */
public class AboutDialog extends JDialog implements ActionListener {
   protected JButton btnOK = new JButton();
   protected JPanel contentPane = new JPanel();
   protected JLabel lblAppName = new JLabel();
   protected JLabel lblAuthor = new JLabel();
   protected JLabel lblAuthorEmail = new JLabel();
   protected JLabel lblCopyright = new JLabel();
   protected JLabel lblForum = new JLabel();
   protected JLabel lblProblems = new JLabel();
   protected JLabel lblReportBugs = new JLabel();
   protected JLabel lblSoftwareBy = new JLabel();
   protected JLabel lblVersion = new JLabel();
   protected JTextField txtForum = new JTextField();
   protected JTextField txtReportBugs = new JTextField();
   /**
    * True when no parent frame was given, so showCentered() centres on the screen rather than on
    * getParent().
    */
   private boolean ownerless;

   public AboutDialog(Frame parent) {
      super(parent);
      ownerless = parent == null;
      // Setup errors are printed and swallowed, so the dialog is still constructed even if its
      // layout is incomplete.
      try {
         jbInit();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public AboutDialog() {
      this(null);
   }

   /**
    * jbInit registers this listener only on the OK button; the source check still keeps any other
    * source from closing the dialog.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == btnOK)
         closeAboutDialog();
   }

   protected void closeAboutDialog() {
      dispose();
   }

   private void jbInit() throws Exception {
      //appName and version label bigger
      Font prevFont = lblAppName.getFont();
      if (prevFont != null) {
         // Example: a 12-point plain font becomes 14-point bold, shared by the name and version
         // labels.
         Font newFont = prevFont.deriveFont(Font.BOLD, prevFont.getSize() + 2);
         lblAppName.setFont(newFont);
         lblVersion.setFont(newFont);
      }
      
      //Info labels centered
      lblAppName.setAlignmentX(0.5f);
      lblVersion.setAlignmentX(0.5f);
      lblSoftwareBy.setAlignmentX(0.5f);
      lblAuthor.setAlignmentX(0.5f);
      lblAuthorEmail.setAlignmentX(0.5f);
      lblCopyright.setAlignmentX(0.5f);
      // Read-only text fields let the user select and copy the forum and bug-report addresses,
      // which plain labels do not allow.
      txtForum.setEditable(false);
      txtReportBugs.setEditable(false);

      lblCopyright.setText("Copyright \u00a9 2004-2005 Vendor");
      lblSoftwareBy.setText("Software By:");
      lblAuthor.setText("Sam Example");
      lblAuthorEmail.setText("sam@author.example");
      lblProblems.setText("If you encounter problems using this software:");
      lblForum.setText("Visit our forums");
      txtForum.setText("http://www.vendor.example");
      lblReportBugs.setText("Report bugs to");
      txtReportBugs.setText("bugs@vendor.example");

      Box boxAppInfo = Box.createVerticalBox();
      boxAppInfo.add(lblAppName);
      boxAppInfo.add(lblVersion);
      boxAppInfo.add(Box.createVerticalStrut(8));
      boxAppInfo.add(lblCopyright);
      boxAppInfo.add(Box.createVerticalStrut(8));
      boxAppInfo.add(lblSoftwareBy);
      boxAppInfo.add(lblAuthor);
      boxAppInfo.add(lblAuthorEmail);
      Box boxSupport = Box.createVerticalBox();
      boxSupport.add(lblProblems);
      boxSupport.add(lblForum);
      boxSupport.add(txtForum);
      boxSupport.add(lblReportBugs);
      boxSupport.add(txtReportBugs);

      //Center info panels horizontally
      boxAppInfo.setAlignmentX(0.5f);
      boxSupport.setAlignmentX(0.5f);

      // The outer box draws an etched line with 10 pixels of padding inside it, and a 10-pixel
      // rigid gap separates the info group from the support group.
      Box boxAll = Box.createVerticalBox();
      boxAll.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
      boxAll.add(boxAppInfo);
      boxAll.add(Box.createRigidArea(new Dimension(0, 10)));
      boxAll.add(boxSupport);

      btnOK.setText("OK");
      JPanel pnlButton = new JPanel();
      pnlButton.add(btnOK);

      contentPane.setLayout(new BorderLayout());
      contentPane.add(pnlButton, BorderLayout.SOUTH);
      contentPane.add(boxAll, BorderLayout.CENTER);
      setContentPane(contentPane);
      setResizable(true);
      setTitle("About");

      //listen for window close events
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);

      //listen for BUTTON-PRESS events
      btnOK.addActionListener(this);
   }

   /**
    * Runs closeAboutDialog on the close box, then still hands the event to the superclass so its
    * default close handling also takes place.
    */
   protected void processWindowEvent(WindowEvent e) {
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
         closeAboutDialog();
      super.processWindowEvent(e);
   }

   public void setAppInfo(String appName, String version) {
      lblAppName.setText(appName);
      lblVersion.setText(version);
   }

   public void showCentered() {
      showCentered(ownerless ? null : getParent());
   }

   public void showCentered(Component parent) {
      // Example: a 300x200 dialog over an 800x600 frame at (100, 50) is placed at (350, 250); the
      // result is a top-left corner, not a centre point.
      Dimension dlgSize = getPreferredSize();
      if (parent != null) {
         Dimension frmSize = parent.getSize();
         Point loc = parent.getLocation();
         setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
               (frmSize.height - dlgSize.height) / 2 + loc.y);
      } else
         setLocation(UiUtils.centerOnScreen(dlgSize));
      // Because the dialog is modal, show blocks the caller until the dialog is disposed.
      setModal(true);
      pack();
      show();
   }
}
