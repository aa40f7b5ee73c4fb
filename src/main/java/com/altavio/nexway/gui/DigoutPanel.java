package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.ui.RbxLabel;
import com.altavio.nexway.Pod;
import com.altavio.nexway.event.DigoutEvent;
import com.altavio.nexway.event.DigoutListener;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;

/**
 * Shows each digout of the attached pod as a red/green light or as text, with a row or column of
 * 1-based id labels, and follows digout changes through the pod's event generator.
 */
public class DigoutPanel extends PodComponent implements DigoutListener {

  /**
   * Internal codes for the three style strings. getStyle and setStyle convert between them, and
   * any unknown code is drawn as lights.
   */
  private static final int LIGHTS_CODE = 0;
  private static final int BINARY_CODE = 1;
  private static final int DASHX_CODE = 2;

  /**
   * "lights" - Displays Digouts as red/green colored lights.
   * This is the default style.
   */
  public static final String LIGHTS_STYLE = "lights";

  /**
   * "binary" - Displays Digouts as 0/1 text.
   */
  public static final String BINARY_STYLE = "binary";

  /**
   * "dashX" - Displays Digouts as dash "-" or "X" text.
   */
  public static final String DASHX_STYLE = "dashX";

  /**
   * Holds the value labels only, indexed by digout id minus one. It stays empty until a pod is
   * available, and refreshDigoutConfig resizes it to the pod's digout count.
   */
  private RbxLabel[] digLblTbl = new RbxLabel[0];

  //Horizontal is the default orientation.
  private boolean horizontal = true;

  private int style = LIGHTS_CODE;

  private JLabel lblPanelType = new JLabel();
  private JPanel pnlDigouts = new JPanel();

  public DigoutPanel() {
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds the value label for one 1-based digout id. It must run after digLblTbl has been sized
   * for the current count.
   */
  private void addDigLabel(int digId) {
    RbxLabel lbl = newRbxLabel(null);
    digLblTbl[digId - 1] = lbl;

    int initialVal = 0;
    if (isPodAvailable()) {
      //Pick the initial display based on the pod state.
      initialVal = getPod().getDigout(digId).getValue();
    }
    // The label has to be in the table before this call, because setDigoutValue looks it up by id.
    setDigoutValue(digId, initialVal);
    pnlDigouts.add(lbl);
  }

  /**
   * Implementation of DigoutListener. This method reacts to the
   * Digout changes provided by the event.
   * @see com.altavio.nexway.event.DigoutListener#digoutChanged(com.altavio.nexway.event.DigoutEvent)
   */
  public void digoutChanged(DigoutEvent e) {
    // The event's id must lie within 1..the digout count of the last refresh, or the table lookup
    // throws.
    setDigoutValue(e.getDigoutId(), e.getDigoutValue());
  }

  /**
   * Returns a java.beans.PersistenceDelegate that can be used for
   * permanently archiving the DigoutPanel's layout data.
   * @return The java.beans.PersistenceDelegate for
   * writing a DigoutPanel's layout data.
   */
  public PersistenceDelegate getLayoutDelegate() {
    return new DigoutPanelLayoutDelegate();
  }

  /**
   * @returns true if this DigoutPanel is in horizontal orientation,
   * false if it is in vertical orientation.
   */
  public boolean getOrientation() {
    return horizontal;
  }

  /**
   * Returns the way this DigoutPanel splits
   * if it is docked in a SplitPodPanel.
   * @return -1.
   */
  protected int getSplitWeight() {
    return -1;
  }

  /**
   * Returns the style of this DigoutPanel. This could
   * be either LIGHTS_STYLE, BINARY_STYLE, or DASHX_STYLE.
   * @return the style of this DigoutPanel as a String.
   */
  public String getStyle() {
    String s;
    switch(style) {
    case BINARY_CODE:
      s = BINARY_STYLE;
      break;
    case DASHX_CODE:
      s = DASHX_STYLE;
      break;
    // Unknown codes fall back to lights, matching the default branch in setDigoutValue.
    case LIGHTS_CODE:
    default:
      s = LIGHTS_STYLE;
      break;
    }
    return s;
  }

  private void initConfig() {
    lblPanelType.setText("Digouts");
    lblPanelType.setHorizontalAlignment(SwingConstants.CENTER);
    lblPanelType.setFont(lblPanelType.getFont().deriveFont(Font.ITALIC));

    setPopupMenu(new DigoutPopup(this));
  }

  private void initDefaults() {
  }

  private void initHooks() {
  }

  private void initLayout() {
    // setOrientation casts this layout to GridLayout, so pnlDigouts must always use a GridLayout.
    pnlDigouts.setLayout(new GridLayout(2, 0));

    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.insets = new Insets(0, 4, 0, 4); //L,R pad a tad.
    gbc.anchor = GridBagConstraints.CENTER;
    // RELATIVE rows in column 0 stack the caption above the digout grid.
    gbc.gridy = GridBagConstraints.RELATIVE;
    gbc.gridx = 0;

    add(lblPanelType, gbc);
    add(pnlDigouts, gbc);

    gbc.insets = new Insets(0, 0, 0, 0); //reset

    //Fill the excess space with nothing to keep the lights same size.
    gbc.gridwidth = 2;
    gbc.weightx = 1d;
    gbc.weighty = 1d;
    add(Box.createGlue(), gbc);
  }

  private void jbInit() throws Exception {
    initConfig();
    initLayout();
    initHooks();
    initDefaults();
  }

  private RbxLabel newRbxLabel(String initialText, boolean bold) {
    RbxLabel lbl = new RbxLabel(initialText);
    lbl.setHorizontalAlignment(SwingConstants.CENTER);
    if (bold) {
      lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
    }
    return lbl;
  }

  private RbxLabel newRbxLabel(String initialText) {
    return newRbxLabel(initialText, false);
  }

  /**
   * Implementation of PodComponent. This method adds and removes
   * DigoutListeners from the pods.
   * @param oldPod The old Pod corresponding with this PodComponent,
   * or null if there wasn't one.
   * @param newPod The new Pod corresponding with this PodComponent,
   * or null if the component is becoming detached from its old pod.
   */
  protected void podChanged(Pod oldPod, Pod newPod) {
    // The listener is removed from the old pod first, so the panel never hears from two pods at
    // once.
    if (oldPod != null) {
      oldPod.getDefaultPodEventGen().removeDigoutListener(this);
    }
    if (newPod != null) {
      newPod.getDefaultPodEventGen().addDigoutListener(this);
      // The labels are rebuilt only for a new pod. When newPod is null, the existing labels and
      // their values stay as they are.
      refreshDigoutConfig();
    }
  }


  /**
   * Sets up the RbxLabels in the digout panel according to how many
   * digouts there are.
   * This involves creating them, adding them to the panel's
   * layout, and also setting display up.
   */
  private void refreshDigoutConfig() {
    if (!isPodAvailable()) {
      //The pod is needed to find out how many digouts there
      //are, so nothing can be refreshed without one.
      return;
    }
    Pod pod = getPod();

    int numDig = pod.getDigoutCount();

    // Sent before any component is removed or added.
    notifySizeWillChange();

    // The old value labels are dropped. addDigLabel reads each new label's value from the pod.
    digLblTbl = new RbxLabel[numDig];

    pnlDigouts.removeAll();

    //Add labels for each digout.
    int rows = horizontal ? 2 : numDig;
    int cols = horizontal ? numDig : 2;

    // True once ids reach two digits, i.e. from 10 digouts up.
    boolean twoDigits = numDig > 9;

    pnlDigouts.setLayout(new GridLayout(rows, cols));
    if (horizontal) {
      for (int digId = 1; digId <= numDig; ++digId) {

        RbxLabel lbl = newRbxLabel(String.valueOf(digId), true);

        //Now the PhysicalPort tool tip... but only if we've got a pod
        //so we can get the port ids.
        String tt = (pod != null) ? (pod.getDigout(digId).getPort() + " : Phy Port") : "";
        lbl.setToolTipText(tt);

        //Reserve room for two-digit ids.
        if (twoDigits) {
          lbl.guessBiggestString("888");
        }
        pnlDigouts.add(lbl);
      }
    }

    //Add the digout-displaying labels. In horizontal layout they form
    //the second row; in vertical layout each one follows its id label.
    if (horizontal) {
      //Populate the bottom "row" of horizontal labels.
      for (int digId = 1; digId <= numDig; ++digId) {
        addDigLabel(digId);
      }
    }
    else { //vertical

      for (int digId = 1; digId <= numDig; ++digId) {

        RbxLabel lbl = newRbxLabel(String.valueOf(digId), true);

        //Now the PhysicalPort tool tip... but only if we've got a pod
        //so we can get the port ids.
        String tt = (pod != null) ? (pod.getDigout(digId).getPort() + " : Phy Port") : "";
        lbl.setToolTipText(tt);

        //Reserve room for two-digit ids.
        if (twoDigits) {
          lbl.guessBiggestString("888");
        }
        pnlDigouts.add(lbl);
        addDigLabel(digId);
      }
    }

    //Now deal with the panel type tool tip.
    StringBuffer sb = new StringBuffer();
    if (pod != null) {
      for (int digId = 1; digId <= numDig; ++digId) {
        if (digId != 1) sb.append(", ");
        sb.append(pod.getDigout(digId).getPort());
      }
      if (numDig != 0) {
        sb.append(" : Phy Ports");
      }
    }
    lblPanelType.setToolTipText(sb.toString());
  }

  /**
   * Sets an RbxLabel (digout-display) to reflect a given digout
   * value. This stores the value in the RbxLabel (using
   * setIntData) and then sets the image or caption to reflect
   * the new value, according to the digout style that we're using.
   * @param digId The 1-based digout id number.
   * @param newValue The digout value; nonzero means on.
   */
  private void setDigoutValue(int digId, int newValue) {
    // digId is 1-based, and a label must already exist at digId - 1.
    RbxLabel lbl = digLblTbl[digId - 1];

    // Stored so that setStyle can redraw every label later without asking the pod.
    lbl.setIntData(newValue);

    boolean on = newValue != 0;
    Icon newIcon = null;
    String newText = null;

    switch(style) {
    case BINARY_CODE:
      newText = on ? "1" : "0";
      lbl.setText(newText);
      break;
    case DASHX_CODE:
      newText = on ? "X" : "-";
      lbl.setText(newText);
      break;
    // Each style sets only its own property (text or icon). Callers switching styles must clear
    // the other one, as setStyle does.
    case LIGHTS_CODE:
    default:
      newIcon = on ? RbxImages.icnGreenLight : RbxImages.icnRedLight;
      lbl.setIcon(newIcon);
      break;
    }
  }

  /**
   * Sets the orientation of this DigoutPanel. Passing true will
   * cause this to become horizontal, and passing false will cause
   * the panel to be vertical.
   * @param horiz true if this is to become horizontal,
   * false if this is to become vertical.
   */
  public void setOrientation(boolean horiz) {
    // Does nothing when the orientation is unchanged, so no size notifications are sent.
    if (horizontal != horiz) {
      notifySizeWillChange();

      horizontal = horiz;          

      //Get a copy of the components for later re-injection into new layout.
      Component[] lbls = pnlDigouts.getComponents();

      pnlDigouts.removeAll();

      //Get the way the grid digouts were arranged before.
      GridLayout prevGridLayout = (GridLayout)pnlDigouts.getLayout();
      int prevRows = prevGridLayout.getRows();
      int prevCols = prevGridLayout.getColumns();

      //Transpose the grid.
      pnlDigouts.setLayout(new GridLayout(prevCols, prevRows));

      // The old cell (r, c) at index r*prevCols + c moves to the new cell (c, r). Horizontal with
      // 3 digouts holds 1,2,3,v1,v2,v3, and picking indices 0,3,1,4,2,5 gives 1,v1,2,v2,3,v3, the
      // same order refreshDigoutConfig builds for vertical. This relies on the grid being exactly
      // full.
      for (int ii = 0; ii < prevCols; ++ii) {
        int cmpNdx = ii;
        for (int jj = 0; jj < prevRows; ++jj) {
          pnlDigouts.add(lbls[cmpNdx]);
          cmpNdx += prevCols;
        }
      }

      //Update our popup to show the new orientation.
      PodComponentPopup popup = getPopupMenu();
      // The menu is updated only if it is still this panel's own popup type.
      if (popup instanceof DigoutPopup) {
        ((DigoutPopup)popup).reflectOrientation(horizontal);
      }
     
      notifyPodPanelLayoutChanged();
    }
  }

  /**
   * Sets the style of the way this DigoutPanel should present
   * the full set of digout statuses.
   * @param newStyle The String for the new style. This must
   * be either LIGHTS_STYLE, BINARY_STYLE, or DASHX_STYLE.
   * @throws IllegalArgumentException if the given newStyle
   * is not one of the three legal styles.
   */
  public void setStyle(String newStyle) {
    // The name is checked before anything changes, so an unknown name or null throws and leaves
    // the panel untouched.
    int styleCode;
    if (LIGHTS_STYLE.equals(newStyle)) {
      styleCode = LIGHTS_CODE;
    }
    else if (BINARY_STYLE.equals(newStyle)) {
      styleCode = BINARY_CODE;
    }
    else if (DASHX_STYLE.equals(newStyle)) {
      styleCode = DASHX_CODE;
    }
    else {
      throw new IllegalArgumentException("Invalid Digout style: " + newStyle);
    }

    if (style != styleCode) {
      notifySizeWillChange();

      style = styleCode;

      //Go through each label and update
      //the icon or text according to the new cached (int) data.
      for (int ii = 0; ii < digLblTbl.length; ++ii) {
        RbxLabel lbl = digLblTbl[ii];

        //Kill off both text and icon. Then setDigoutValue
        //will pick the right one.
        lbl.setText(null);
        lbl.setIcon(null);

        setDigoutValue(ii + 1, lbl.getIntData());
      }

      //Update our popup to show the new style.
      PodComponentPopup popup = getPopupMenu();
      if (popup instanceof DigoutPopup) {
        ((DigoutPopup)popup).reflectStyle(styleCode);
      }

      notifyPodPanelLayoutChanged();
    }
  }

  /* ---------- Inner PersistenceDelegate Class ---------- */

  private static class DigoutPanelLayoutDelegate extends PodComponentLayoutDelegate {
    protected void initialize(Class type, Object oldInstance,
                              Object newInstance, Encoder out) {
      super.initialize(type, oldInstance, newInstance, out);

      // Writes each setter only when the archived panel differs from the freshly built one. A
      // panel left at the horizontal/lights defaults writes no extra statements.
      DigoutPanel oldDp = (DigoutPanel)oldInstance;
      DigoutPanel newDp = (DigoutPanel)newInstance;

      //Orientation
      boolean oldOrien = oldDp.getOrientation();
      if (oldOrien != newDp.getOrientation()) {
        out.writeStatement(new Statement(
          oldInstance, "setOrientation", new Object[]{new Boolean(oldOrien)}));
      }

      //Style
      String oldStyle = oldDp.getStyle();
      if (!oldStyle.equals(newDp.getStyle())) {
        out.writeStatement(new Statement(
          oldInstance, "setStyle", new Object[]{oldStyle}));
      }
    }
  }

  /* ---------- Inner PodComponentPopup Class ---------- */

  private class DigoutPopup extends PodComponentPopup {
    private JMenu subDigStyle = new JMenu("Digout Style");
    private JRadioButtonMenuItem rbStyleLights = new JRadioButtonMenuItem("Lights");
    private JRadioButtonMenuItem rbStyleBinary = new JRadioButtonMenuItem("Binary (0/1)");
    private JRadioButtonMenuItem rbStyleDashX  = new JRadioButtonMenuItem("DashX (-/X)");

    private JMenu subOrientation = new JMenu("Orientation");
    private JRadioButtonMenuItem rbHorizontal = new JRadioButtonMenuItem("Horizontal");
    private JRadioButtonMenuItem rbVertical = new JRadioButtonMenuItem("Vertical");

    public DigoutPopup(DigoutPanel thePanel) {
      super(thePanel);
      jbInit();
    }

    private void initConfig() {
      //Mnemonics
      subOrientation.setMnemonic(KeyEvent.VK_O);
      rbHorizontal.setMnemonic(KeyEvent.VK_H);
      rbVertical.setMnemonic(KeyEvent.VK_V);
      subDigStyle.setMnemonic(KeyEvent.VK_D);
      rbStyleLights.setMnemonic(KeyEvent.VK_L);
      rbStyleBinary.setMnemonic(KeyEvent.VK_B);
      rbStyleDashX.setMnemonic(KeyEvent.VK_D);

      // Each ButtonGroup allows only one selection within its set.
      ButtonGroup orienGroup = new ButtonGroup();
      orienGroup.add(rbHorizontal);
      orienGroup.add(rbVertical);

      ButtonGroup styleGroup = new ButtonGroup();
      styleGroup.add(rbStyleLights);
      styleGroup.add(rbStyleBinary);
      styleGroup.add(rbStyleDashX);
    }

    private void initDefaults() {
      // Matches the panel's initial state: horizontal and lights.
      rbHorizontal.setSelected(true);
      rbStyleLights.setSelected(true);
    }

    private void initHooks() {
      ActionListener styleHandler = new StyleHandler();
      rbStyleLights.addActionListener(styleHandler);
      rbStyleBinary.addActionListener(styleHandler);
      rbStyleDashX.addActionListener(styleHandler);      
      
      ActionListener orienHandler = new OrientationHandler();
      rbHorizontal.addActionListener(orienHandler);
      rbVertical.addActionListener(orienHandler);
    }

    private void initLayout() {
      subOrientation.add(rbHorizontal);
      subOrientation.add(rbVertical);

      subDigStyle.add(rbStyleLights);
      subDigStyle.add(rbStyleBinary);
      subDigStyle.add(rbStyleDashX);

      addBeforeSplitItem(subDigStyle);
      addBeforeSplitItem(subOrientation);

      addBeforeSplitItem(new JPopupMenu.Separator());
    }

    private void jbInit() {
      initConfig();
      initLayout();
      initHooks();
      initDefaults();
    }

    /**
     * Syncs the menu when the orientation changes by means other than this menu.
     */
    public void reflectOrientation(boolean horizontal) {
      rbHorizontal.setSelected(horizontal);
      rbVertical.setSelected(!horizontal);
    }

    /**
     * Unknown codes select Lights, the same fallback getStyle uses.
     */
    public void reflectStyle(int style) {
      switch(style) {
      case BINARY_CODE:
        if (!rbStyleBinary.isSelected()) {
          rbStyleBinary.setSelected(true);
        }
        break;
      case DASHX_CODE:
        if (!rbStyleDashX.isSelected()) {
          rbStyleDashX.setSelected(true);
        }
        break;
      case LIGHTS_CODE:
      default:
        if (!rbStyleLights.isSelected()) {
          rbStyleLights.setSelected(true);
        }
        break;
      }
    }

    /* ---------- Inner Style Handler Class ---------- */

    private class StyleHandler implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        // The cast holds because this handler is registered only on the three style items.
        JRadioButtonMenuItem rb = (JRadioButtonMenuItem)e.getSource();

        String newStyle = null;
        if (rb == rbStyleLights) {
          newStyle = LIGHTS_STYLE;
        }
        else if (rb == rbStyleBinary) {
          newStyle = BINARY_STYLE;
        }
        else if (rb == rbStyleDashX) {
          newStyle = DASHX_STYLE;
        }
        // A source that is none of the three items is ignored.
        if (newStyle != null) {
          DigoutPanel.this.setStyle(newStyle);
        }
      }
    }

    /* ---------- Inner Orientation Handler Class ---------- */

    private class OrientationHandler implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        // The handler is registered only on the two orientation items, so any source other than
        // rbHorizontal means vertical.
        boolean horiz = e.getSource() == rbHorizontal;

        DigoutPanel.this.setOrientation(horiz);
      }
    }
  }
}
