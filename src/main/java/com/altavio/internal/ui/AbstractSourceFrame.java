/*
 * Base window for one camera source, showing a 352x288 image area, a spinner for the requested
 * update interval, and a status row with camera name, connection state and location. Subclasses
 * set camName and camRepLoc, call updateStatus to refresh the status row and title, and implement
 * validateSubscription. That hook runs whenever the interval changes, whether through the spinner
 * or setUpdateInterval. Image data is passed on to the ImagePanel, which resizes its buffer to fit
 * each frame. The preferred-visible flag is only stored and returned here.
 */
package com.altavio.internal.ui;

import com.altavio.image.RbxImages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractSourceFrame extends JFrame {
   private JLabel lblUpdateInterval = new JLabel();
   private JSpinner spnUpdateInterval = new JSpinner();
   private RbxLabel lblCamName = new RbxLabel();
   private RbxLabel lblNexus = new RbxLabel();
   private RbxLabel lblConnected = new RbxLabel();
   private JLabel lblGlue = new JLabel();
   /**
    * Created in initConfig, which must run before initLayout adds it to the layout.
    */
   private ImagePanel pnlImage = null;

   protected String camName = null;
   protected String camRepLoc = null;
   private boolean prefVisible = false;

   public AbstractSourceFrame() {
      super();
      init();
   }

   public String getCamName() {
      return camName;
   }

   public String getCamRepLocation() {
      return camRepLoc;
   }

   public boolean getPreferredVisible() {
      return prefVisible;
   }
   
   public int getUpdateInterval() {
      return ((Number) spnUpdateInterval.getValue()).intValue();
   }
   
   /**
    * Order matters: initConfig creates pnlImage before initLayout places it, and hooks are
    * attached after layout. Any exception is printed, and the frame is left partly built.
    */
   private void init() {
      try {
         initConfig();
         initLayout();
         initHooks();
         initDefaults();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void initConfig() {
      // Closing only hides the frame, so it and its state remain and can be shown again.
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      setIconImage(RbxImages.icnAltavioIconInv16.getImage());
      pnlImage = new ImagePanel(352, 288, BufferedImage.TYPE_INT_RGB);

      lblUpdateInterval.setText("Requested Interval (200ms units)");
      // Starts at 5, minimum 1, step 1, with no practical upper bound; in the label's 200 ms
      // units, 5 means 1000 ms.
      spnUpdateInterval.setModel(new SpinnerNumberModel(5, 1, Integer.MAX_VALUE, 1));
      // Uses a whole-number format in a two-column field; capping the maximum size at the
      // preferred size keeps the horizontal box from stretching the spinner.
      JSpinner.NumberEditor ed = new JSpinner.NumberEditor(spnUpdateInterval, "0");
      ed.getTextField().setColumns(2);
      spnUpdateInterval.setEditor(ed);
      Dimension d = spnUpdateInterval.getPreferredSize();
      spnUpdateInterval.setMaximumSize(d);

      lblGlue.setText(" ");
      Border border = BorderFactory.createCompoundBorder(UiUtils.createThinBevelBorder(),
            BorderFactory.createEmptyBorder(0, 5, 0, 4));
      lblCamName.setBorder(border);
      lblConnected.setBorder(border);
      lblNexus.setBorder(border);
      lblGlue.setBorder(border);
   }

   private void initDefaults() {
   }
   
   private void initHooks() {
      // setUpdateInterval also calls validateSubscription directly, so the hook runs even when the
      // value is unchanged and the spinner fires no event.
      spnUpdateInterval.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            validateSubscription();
         }
      });
   }

   private void initLayout() {
      JPanel content = new JPanel();
      setContentPane(content);
      
      Box capBox = Box.createHorizontalBox();
      capBox.setAlignmentX(0f);
      capBox.add(lblUpdateInterval);
      capBox.add(Box.createRigidArea(new Dimension(2, 0)));
      capBox.add(spnUpdateInterval);
      capBox.add(Box.createHorizontalGlue());
      capBox.setBorder(BorderFactory.createCompoundBorder(UiUtils.createThinBevelBorder(),
            BorderFactory.createEmptyBorder(0, 5, 0, 0)));

      JPanel pnlMain = new JPanel();
      pnlMain.setLayout(new BorderLayout());
      pnlMain.add(pnlImage, BorderLayout.CENTER);
      pnlMain.add(capBox, BorderLayout.SOUTH);

      Border stdBorder = BorderFactory.createCompoundBorder(UiUtils.createThinBevelBorder(),
            BorderFactory.createEmptyBorder(0, 5, 0, 4));
      lblGlue.setText(" ");
      lblCamName.setBorder(stdBorder);
      lblConnected.setBorder(stdBorder);
      lblNexus.setBorder(stdBorder);
      lblGlue.setBorder(stdBorder);

      // The camera-name label may shrink as names change, while the connection and location labels
      // take a base width from their longest expected text so they keep a steady width.
      lblCamName.setShrinkingPrevented(false);
      lblConnected.guessBiggestString("Disconnected");
      lblNexus.guessBiggestString("localhost");
      // An unbounded maximum lets the blank glue label take up leftover width in the status row.
      lblGlue.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

      Box statusBox = Box.createHorizontalBox();
      statusBox.setAlignmentX(0f);
      statusBox.add(lblCamName);
      statusBox.add(lblConnected);
      statusBox.add(lblNexus);
      statusBox.add(lblGlue);

      content.setLayout(new BorderLayout());
      content.add(pnlMain, BorderLayout.CENTER);
      content.add(statusBox, BorderLayout.SOUTH);
   }

   public void setPreferredVisible(boolean visible) {
      prefVisible = visible;
   }

   public void setRgbImageData(byte[] imgBuf, int imgWidth, int imgHeight) {
      pnlImage.setRgbImageData(imgBuf, imgWidth, imgHeight);
   }

   public void setRgbImageData(int[] imgBuf, int imgWidth, int imgHeight) {
      pnlImage.setRgbImageData(imgBuf, imgWidth, imgHeight);
   }

   /**
    * Rejects 0 and negatives; a valid value is pushed into the spinner and the subscription is
    * checked again.
    */
   public void setUpdateInterval(int interval) {
      if (interval < 1)
         throw new IllegalArgumentException("Interval must be positive: " + interval);
      spnUpdateInterval.setValue(new java.lang.Integer(interval));
      
      validateSubscription();
   }

   /**
    * Each text and colour is set only when it differs from the current one, which avoids needless
    * relabelling. Example: a null camName with camConnected false gives the title "Unknown Camera
    * : Source" and a red "Disconnected".
    */
   protected void updateStatus(boolean camConnected) {
      String s;
      
      if (camName == null)
         s = "Unknown Camera";
      else
         s = camName;
      if (!s.equals(lblCamName.getText()))
         lblCamName.setText(s);
      setTitle(s + " : Source");

      if (camRepLoc == null)
         s = "Unknown Nexus";
      else
         s = camRepLoc;
      if (!s.equals(lblNexus.getText()))
         lblNexus.setText(s);

      Color connectedColor;
      if (camConnected) {
         // A null foreground makes the label inherit its parent's colour.
         connectedColor = null;
         s = "Connected";
      } else {
         connectedColor = UiUtils.RED_ALERT;
         s = "Disconnected";
      }
      if (!s.equals(lblConnected.getText()))
         lblConnected.setText(s);
      if (connectedColor != lblConnected.getForeground())
         lblConnected.setForeground(connectedColor);
   }
   
   /**
    * Hook for subclasses, run after each interval change; the current value comes from
    * getUpdateInterval.
    */
   protected abstract void validateSubscription();
}
