/*
 * Swing panel that, for the Cam it is given, opens a raw-image viewer window and a cognits viewer
 * window and sets the Cam's USB bandwidth. setUsbor installs the device, copies its bandwidth into
 * the spinner and enables the controls only for a healthy Cam. ControlHandler sends button clicks
 * to openSource or openCognitsViewer and sends spinner changes to the Cam. Each viewer frame is
 * tracked in a list per kind and registers a CamAdapter whose callbacks pass pixel data to the
 * Swing event thread through invokeLater. Hiding a frame removes it from its list, disposes it and
 * unregisters its adapter on a new thread.
 */
package com.altavio.nexus;

import com.altavio.camera.Cam;
import com.altavio.camera.CamAdapter;
import com.altavio.image.RbxImages;
import com.altavio.internal.CamException;
import com.altavio.internal.ui.AbstractCognitFrame;
import com.altavio.internal.ui.AbstractSourceFrame;
import com.altavio.internal.ui.UiUtils;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.nexway.Cognit;
import com.altavio.nexway.CognitionParams;
import com.altavio.vision.NexusCognit;
import com.altavio.vision.NexusCognitionParams;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CameraPanel extends JPanel implements MaintenancePanel
{
  private JButton btnOpenCognits = new JButton();
  private JButton btnOpenSource = new JButton();
  private JSpinner spnBandwidth = new JSpinner();

  /**
   * Open SourceFrame windows, stored in a raw list and cast on lookup; addSourceFrame checks
   * contains first, so a given frame appears at most once.
   */
  private ArrayList sourceFrames = new ArrayList();
  private ArrayList cognitFrames = new ArrayList();

  /**
   * The device currently driven by the controls; null whenever setUsbor last received something
   * other than a Cam, and both ControlHandler callbacks return early while it is null.
   */
  private Cam cam = null;
  /**
   * Raised around the spinner update in setUsbor, so the ChangeEvent it may fire is not written
   * back to the Cam.
   */
  private boolean ignoreBandwidthEvent = false;


  /**
   * setUsbor(null) returns at once here because cam is already null; it is initDefaults that
   * leaves the controls disabled.
   */
  public CameraPanel() {
    try {
      initConfig();
      initLayout();
      initHooks();
      initDefaults();

      setUsbor(null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void addCognitFrame(CognitFrame cf) {
    if (!cognitFrames.contains(cf)) {
      cognitFrames.add(cf);
    }
  }

  private void addSourceFrame(SourceFrame sourceFrame) {
    if (!sourceFrames.contains(sourceFrame)) {
      sourceFrames.add(sourceFrame);
    }
  }

  /**
   * Linear search by reference identity; null means no frame is registered for that Cam, and
   * openCognitsViewer then builds a new one.
   */
  private CognitFrame getCognitFrame(Cam camera) {
    for (int ii=0; ii < cognitFrames.size(); ii++) {
      CognitFrame f = (CognitFrame)cognitFrames.get(ii);
      if (f.getCam() == camera) {
        return f;
      }
    }
    return null;
  }

  private SourceFrame getSourceFrame(Cam camera) {
    for (int ii=0; ii < sourceFrames.size(); ii++) {
      SourceFrame f = (SourceFrame)sourceFrames.get(ii);
      if (f.cam == camera) {
        return f;
      }
    }
    return null;
  }

  private void initConfig() {
    btnOpenSource.setText("Source Viewer");
    btnOpenCognits.setText("Cognits Viewer");
    // Range and start value come from the Cam constants with step 1; setUsbor later replaces the
    // value with the device's current bandwidth.
    spnBandwidth.setModel(new SpinnerNumberModel(Cam.DEFAULT_USB_BANDWIDTH, Cam.MIN_USB_BANDWIDTH, Cam.MAX_USB_BANDWIDTH, 1));

    // The "0" pattern shows plain whole numbers, and two columns keep the field narrow.
    JSpinner.NumberEditor editor =
     new JSpinner.NumberEditor(spnBandwidth, "0");
    editor.getTextField().setColumns(2);

    spnBandwidth.setEditor(editor);
  }

  private void initDefaults() {
    setControlsEnabled(false);
  }

  private void initHooks() {
    // One handler serves both buttons and the spinner and tells them apart by event source.
    ControlHandler ctrlHandler = new ControlHandler();
    btnOpenSource.addActionListener(ctrlHandler);
    btnOpenCognits.addActionListener(ctrlHandler);
    spnBandwidth.addChangeListener(ctrlHandler);
  }

  private void initLayout() {
    btnOpenSource.setAlignmentX(0f);
    btnOpenCognits.setAlignmentX(0f);

    JPanel pnlInner = new JPanel();
    pnlInner.setLayout(new GridBagLayout());

    //constraints that apply to everything
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.insets = new Insets(0,0,4,0);
    // REMAINDER gives each button and the glue a row to itself; the label row below switches to
    // width 1 so label and spinner share one row.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;

    //constraints for special needs of first row
    gbc.gridx = 0;
    gbc.gridy = 0;
    pnlInner.add(btnOpenSource,gbc);

    gbc.gridy++;
    pnlInner.add(btnOpenCognits, gbc);

    gbc.gridy++;
    gbc.weighty = 1.0;                          //only the glue row takes extra vertical space
    pnlInner.add(Box.createVerticalGlue(),gbc);

    gbc.gridy++;
    // The last row drops the bottom gap, and width 1 lets the label and spinner sit side by side
    // in columns 0 and 1.
    gbc.insets.bottom = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;                          //we don't want extra space at this point
    gbc.weighty = 0.0;
    pnlInner.add(new JLabel("USB Bandwidth"),gbc); //labels always go on left, and don't need more space
    gbc.insets.left = 4;
    gbc.weightx = 1.0;                          //spnBandwidth can have extra space
    gbc.gridx++;
    pnlInner.add(spnBandwidth, gbc);

    //finalize the panel, also add padding around it
    setLayout(new BorderLayout());
    add(pnlInner,BorderLayout.CENTER);
    // Outer empty border pads the panel, and the etched frame inside it has its own 4-pixel inner
    // padding.
    setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createEmptyBorder(4,4,4,4),
      BorderFactory.createCompoundBorder(
        BorderFactory.createEtchedBorder(),
        BorderFactory.createEmptyBorder(4,4,4,4))));
  }

  /**
   * A visible viewer for the current Cam is only focused; otherwise a new frame is built, centred
   * and added to the list before being shown, so componentHidden can later find and remove it. If
   * the constructor throws CamException, nothing is added or shown.
   */
  private void openCognitsViewer() {
    CognitFrame cognitViewer = getCognitFrame(this.cam);
    if ((cognitViewer != null) && (cognitViewer.isVisible())) {
      cognitViewer.requestFocus();
    } else {
      try {
        cognitViewer = new CognitFrame(this, cam);
        cognitViewer.pack();
        Point loc = UiUtils.centerOnScreen(cognitViewer.getPreferredSize());
        cognitViewer.setLocation(loc);
        addCognitFrame(cognitViewer);
        cognitViewer.setVisible(true);
      }
      catch (CamException ex) { }
    }
  }

  /**
   * Same flow as openCognitsViewer, for the raw-image window.
   */
  private void openSource() {
    SourceFrame imgViewer = getSourceFrame(this.cam);
    if ((imgViewer != null) && (imgViewer.isVisible())) {
      imgViewer.requestFocus();
    } else {
      try {
        imgViewer = new SourceFrame(this, cam);
        imgViewer.pack();
        Point loc = UiUtils.centerOnScreen(imgViewer.getPreferredSize());
        imgViewer.setLocation(loc);
        addSourceFrame(imgViewer);
        imgViewer.setVisible(true);
      }
      catch (CamException ex) { }
    }
  }

  /**
   * Required by MaintenancePanel; this panel keeps no state that needs refreshing.
   */
  public void refreshPanel() {
    // NOP
  }



  /**
   * Acts only on frames still in the list, so a repeated call for the same frame does nothing.
   */
  private void removeCognitFrame(CognitFrame cf) {
    if (cognitFrames.contains(cf)) {
      cognitFrames.remove(cf);
      cf.setVisible(false);
      cf.dispose();
    }
  }

  private void removeSourceFrame(SourceFrame sourceFrame) {
    if (sourceFrames.contains(sourceFrame)) {
      sourceFrames.remove(sourceFrame);
      sourceFrame.setVisible(false);
      sourceFrame.dispose();
    }
  }

  private void setControlsEnabled(boolean enable) {
    btnOpenSource.setEnabled(enable);
    btnOpenCognits.setEnabled(enable);
    spnBandwidth.setEnabled(enable);
  }

  /**
   * The identity check skips work when the same object is passed again. A Cam enables the controls
   * only if isHealthy is true; any other object, null included, clears cam and disables them. Open
   * viewer frames keep their own Cam reference and are not closed here.
   */
  public void setUsbor(Object newDevice) {
    if (this.cam == newDevice) return;

    final boolean enableControls;
    if (newDevice instanceof Cam) {
      this.cam = ((Cam)newDevice);
      enableControls = this.cam.isHealthy();

      // update the configured settings
      ignoreBandwidthEvent = true;
      spnBandwidth.setValue(new Integer(cam.getUsbBandwidth()));
      ignoreBandwidthEvent = false;
    } else {
      this.cam = null;
      enableControls = false;
    }

    setControlsEnabled(enableControls);
  }

  public void setVisible(boolean visible) {
    super.setVisible(visible);
  }




  /**
   * Window showing the Cam's raw RGB images. Its constructor subscribes camImageHandler to the
   * Cam, and componentHidden unsubscribes it, so the subscription lasts only while the window
   * stays up.
   */
  private static class SourceFrame extends AbstractSourceFrame
   implements ComponentListener
  {
    private final Cam cam;
    private final CamImageHandler camImageHandler = new CamImageHandler();
    private final CameraPanel camPanel;
    private int imageCount;
    /**
     * Read once from the Cam at construction; every image this frame draws uses these dimensions.
     */
    private final int imgHeight;
    private final int imgWidth;
    private long prevTime = 0;
    private long startTime;

    private SourceFrame(CameraPanel theCamPanel, Cam theCam)
     throws CamException
    {
      camPanel = theCamPanel;
      cam = theCam;

      setTitle(theCam.getName() + " : Source");
      setIconImage(RbxImages.icnAltavioIcon16.getImage());

      camName = theCam.getName();
      camRepLoc = "Nexus";
      imgWidth = theCam.getImageWidth();
      imgHeight = theCam.getImageHeight();
      addComponentListener(this);

      // The handler gets the interval from getUpdateInterval before it is registered with the Cam.
      validateSubscription();
      cam.addCamAdapter(camImageHandler);
      updateStatus(true);

      imageCount = 0;
      startTime = System.currentTimeMillis();
    }

    /**
     * Also runs after exceptionOccurred hides the window. removeCamAdapter runs on its own thread,
     * so the event thread does not wait on the Cam; the final locals are what the Runnable
     * captures.
     */
    public void componentHidden(ComponentEvent e) {
      camPanel.removeSourceFrame(this);
      final Cam camera = cam;
      final CamImageHandler adapter = camImageHandler;
      new Thread(new Runnable() {
        public void run() {
          camera.removeCamAdapter(adapter);
        }
      }).start();
    }
    public void componentMoved(ComponentEvent e) {}
    public void componentResized(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}

    /**
     * Reinitialises and resyncs the handler only when the frame's interval differs from the
     * handler's current source interval.
     */
    protected void validateSubscription() {
      int interval = getUpdateInterval();
      if (interval != camImageHandler.getSourceInterval()) {
        camImageHandler.reinit(interval);
        cam.resyncAdapter(camImageHandler);
      }
    }



    /**
     * Passes true with the source interval in the first argument pair and false in the second;
     * CamCognitsHandler does the reverse and puts its interval fourth, matching getSourceInterval
     * and getCognitsInterval.
     */
    private class CamImageHandler extends CamAdapter
    {
      private volatile boolean updatePending = false;

      public CamImageHandler() {
        super(true, DEFAULT_TICK_INTERVAL, false, DEFAULT_TICK_INTERVAL, false);
      }




      /**
       * Any Cam error hides the window on the event thread, which fires componentHidden and so
       * unregisters this adapter.
       */
      public void exceptionOccurred(final Cam cam, Exception ex)
      {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            SourceFrame.this.setVisible(false);
          }
        });
      }



      /**
       * Arrives off the event thread; a null byte array is ignored. The array is handed to the
       * event thread as is, and the image is skipped if the window was hidden before the Runnable
       * ran.
       */
      public void imageProcessed(final Cam cam,
                                  int imgMod,
                                  final byte[] rgbBytes,
                                  com.altavio.vision.NexusCognit[] cognits,
                                  com.altavio.vision.NexusCognitionParams vp,
                                  XmlMsgBuilder cognitsXml)
      {
        if (rgbBytes == null) return;

        updatePending = true;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (SourceFrame.this.isVisible()) {
              SourceFrame.this.setRgbImageData(rgbBytes, imgWidth, imgHeight);
              updatePending = false;
            }
          }
        });
      }




      public void reinit(int sourceInterval)
      {
        super.reinit(true, sourceInterval, false, DEFAULT_TICK_INTERVAL, false);
      }
    }
  }

  /**
   * Window drawing each cognit's mask in a colour derived from its fit error, and reading or
   * writing the Cam's cognition params. Unlike SourceFrame, it registers its handler in
   * validateSubscription when the window is shown and records that in handlerRegistered.
   */
  private static class CognitFrame extends AbstractCognitFrame
  {
    private final CameraPanel camPanel;
    private final CamCognitsHandler cognitsHandler = new CamCognitsHandler();
    private final Cam frameCam;
    /**
     * Written by the unregister thread, exceptionOccurred and validateSubscription; volatile so
     * each thread sees the others' writes.
     */
    private volatile boolean handlerRegistered = false;
    private final int imgHeight;
    private final int imgWidth;

    private CognitFrame(CameraPanel theCamPanel, Cam theCam) throws CamException {
      camPanel = theCamPanel;
      setIconImage(RbxImages.icnAltavioIcon16.getImage());
      addComponentListener(new ComponentHandler());
      camRepLoc = "Nexus";

      frameCam = theCam;
      // A null Cam is accepted: the frame uses fixed 352 by 288 dimensions, sets no params and
      // calls updateStatus(false).
      if (theCam != null) {
        camName = theCam.getName();
        imgWidth = theCam.getImageWidth();
        imgHeight = theCam.getImageHeight();
        NexusCognitionParams cp = theCam.getVisionParams();
        // The Cam's params seed both the local and the active params; imageProcessed later
        // replaces the active ones when the params' mod value changes.
        setLocalCognitionParams(cp);
        setActiveCognitionParams(cp);
      } else {
        imgWidth = 352;
        imgHeight = 288;
      }

      updateStatus(theCam != null);
    }





    private class ComponentHandler implements ComponentListener
    {
      public void componentHidden(ComponentEvent e)
      {
        camPanel.removeCognitFrame(CognitFrame.this); // calls dispose()
        final Cam cam = CognitFrame.this.frameCam;
        final CamCognitsHandler adapter = CognitFrame.this.cognitsHandler;
        // Clearing handlerRegistered after removal lets a later validateSubscription register the
        // adapter again.
        new Thread(new Runnable() {
          public void run() {
            cam.removeCamAdapter(adapter);
            handlerRegistered = false;
          }
        }).start();
      }
      public void componentMoved(ComponentEvent e) {}
      public void componentResized(ComponentEvent e) {}
      public void componentShown(ComponentEvent e)
      {
        // Showing the window is when the adapter is first registered.
        validateSubscription();
      }
    }




    /**
     * Builds an int RGB mask from each batch of cognits on the Cam's callback thread and posts it
     * to the event thread.
     */
    private class CamCognitsHandler extends CamAdapter
    {
      /**
       * Last params mod applied to the window; starts at 0.
       */
      private volatile int prevCpMod;
      /**
       * Pixel buffer reused across batches, allocated at imgWidth*imgHeight on first use and
       * cleared for each batch.
       */
      private volatile int[] rgbArray = null;
      /**
       * True from posting a batch until the event thread applies it; while set, imageProcessed
       * drops new batches so rgbArray is not rewritten during a pending update.
       */
      private volatile boolean updatePending;

      public CamCognitsHandler() {
        super(false, DEFAULT_TICK_INTERVAL, true, DEFAULT_TICK_INTERVAL, false);
        prevCpMod = 0;
        updatePending = false;
      }

      /**
       * Paints the nonzero pixels of the cognit's mask inside its bounds. Rows run from minY to maxY
       * and columns from minX to maxX, both inclusive. For example, with width
       * 352, y=2, minX 10 and maxX 12, it writes indices 714 to 716.
       */
      private void addToRgbArray(NexusCognit cognit, int color) {
        byte[] bwImg = cognit.getSegImageArray();
        // Grows the buffer when the mask is longer than it; the mask is read with the same
        // y*imgWidth+x layout as the buffer.
        if (rgbArray.length < bwImg.length) {
          rgbArray = new int[bwImg.length];
        }
        int[] rgbImg = rgbArray;

        // Bounds are truncated to int and are inclusive, so each row visits maxX-minX+1 pixels.
        int minX = (int)cognit.getMinX();
        int maxX = (int)cognit.getMaxX();
        int minY = (int)cognit.getMinY();
        int maxY = (int)cognit.getMaxY();
        for (int y=minY; y <= maxY; y++) {
          int yoff = (y * imgWidth);
          int last = yoff + maxX;
          int px;
          for (px=yoff+minX; px <= last; px++) {
            if (bwImg[px] != 0) {
              rgbImg[px] = color;
            }
          }
        }
      }

      public void exceptionOccurred(final Cam cam, Exception ex)
      {
        // Marks the handler unregistered at once, then hides the window on the event thread, which
        // fires componentHidden.
        handlerRegistered = false;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            CognitFrame.this.setVisible(false);
          }
        });
      }

      public void imageProcessed(Cam cam,
                                  int imgMod,
                                  byte[] rgbBytes,
                                  final NexusCognit[] cognits,
                                  final com.altavio.vision.NexusCognitionParams cp,
                                  XmlMsgBuilder cognitsXml)
      {
        // Each cognit is coloured by computeFitDisplayColor of its first fit's error, or 0xFFFFFF
        // when it has no fits; where masks overlap, later cognits in the array overwrite earlier
        // ones.
        if (cognits == null) return;
        if (updatePending) return; // another thread has data it is posting

        if (rgbArray == null) {
          rgbArray = new int[imgWidth*imgHeight];
        }
        // Clearing the whole buffer removes the previous batch's pixels before this batch is
        // painted.
        Arrays.fill(rgbArray, 0);
        for (int ii=0; ii < cognits.length; ii++) {
          NexusCognit cognit = cognits[ii];
          Cognit.Fit[] fits = cognit.getFitList();
          int cogColor = fits.length == 0 ? 0xFFFFFF
           : cp.computeFitDisplayColor(fits[0].getError());
          addToRgbArray(cognit, cogColor);
        }

        // Set before invokeLater, so a callback arriving before the Runnable runs sees it and
        // returns.
        updatePending = true;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (CognitFrame.this.isVisible()) {
              CognitFrame.this.setRgbImageData(rgbArray, imgWidth, imgHeight);
              CognitFrame.this.setCognits(cognits);
              // Comparing mods avoids resetting the active params on every batch: with prevCpMod 0
              // and mod 3, cp is applied and 3 is stored, and a later batch with mod 3 skips it.
              int mod = cp.getMod();
              if (prevCpMod != mod) {
                CognitFrame.this.setActiveCognitionParams(cp);
                prevCpMod = mod;
              }
              updatePending = false;
            }
          }
        });
      }

      public void reinit(int cognitsInterval)
      {
        super.reinit(false, DEFAULT_TICK_INTERVAL, true, cognitsInterval, false);
      }
    }





    private Cam getCam() { return frameCam; }
    /**
     * No Cam means no params.
     */
    protected CognitionParams getCamCognitionParams() {
      return (frameCam == null)
       ? null : frameCam.getVisionParams();
    }



    /**
     * Wraps the given params in a new NexusCognitionParams before passing them to the Cam; does
     * nothing without a Cam.
     */
    protected void setCamCognitionParams(CognitionParams cp) {
      if (frameCam != null) {
        frameCam.setVisionParameters(new NexusCognitionParams(cp));
      }
    }

    /**
     * Does nothing while hidden. It first reinitialises and resyncs the handler if the update
     * interval changed, then registers it once; a CamException during registration goes to
     * exceptionOccurred, which hides the window.
     */
    protected void validateSubscription() {
      if (isVisible()) {
        int interval = getUpdateInterval();
        if (interval != cognitsHandler.getCognitsInterval()) {
          cognitsHandler.reinit(interval);
          if (frameCam != null) {
            frameCam.resyncAdapter(cognitsHandler);
          }
        }

        if (!handlerRegistered) {
          if (frameCam != null) {
            try {
              frameCam.addCamAdapter(cognitsHandler);
              handlerRegistered = true;
            }
            catch (CamException ex) {
              cognitsHandler.exceptionOccurred(frameCam, ex);
            }
          }
        }
      }
    }
  }







  /**
   * Both callbacks ignore events while no Cam is set.
   */
  private class ControlHandler
    implements ActionListener, ChangeListener
  {
    public void actionPerformed(ActionEvent e) {
      if (CameraPanel.this.cam != null) {
        Object src = e.getSource();
        if (src == btnOpenSource) {
          openSource();
        } else if (src == btnOpenCognits) {
          openCognitsViewer();
        }
      }
    }


    /**
     * Sends the spinner value to the Cam only for changes not raised inside setUsbor, which holds
     * ignoreBandwidthEvent while it sets the value.
     */
    public void stateChanged(ChangeEvent e) {
      if (CameraPanel.this.cam == null) return;
      JSpinner src = (JSpinner)e.getSource();
      Number num = ((Number)src.getValue());

      if (src == spnBandwidth) {
        if (!ignoreBandwidthEvent) {
          try { cam.setUsbBandwidth(num.intValue()); }
          catch (CamException ex) { }
        }
      }
    }
  }
}
