/*
 * Shows a grid of live servo property values for the panel's pod, one label per servo and visible
 * property, with rotate buttons and a popup menu for choosing the properties and the orientation.
 * When a pod is assigned, the panel becomes its servo listener, sizes the label table to the pod's
 * servo count, creates the labels and lays them out; after that, servo events only change label
 * text. A change to orientation, visible properties or first servo rebuilds the grid through
 * layoutPropTable, which shows at most ten servos starting at the first servo and wrapping past
 * the last. A nested persistence delegate records those three settings when they differ from a
 * fresh panel.
 */
package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.ui.RbxLabel;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Pod;
import com.altavio.nexway.Servo;
import com.altavio.nexway.ServoProperty;
import com.altavio.nexway.event.ServoEvent;
import com.altavio.nexway.event.ServoListener;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ServoPropPanel extends PodComponent 
    implements ServoListener
{
    // Default set of visible property indexes.
    private static final int[] DEFAULT_VISIBLE_PROPS = 
    {ServoProperty.POS, ServoProperty.MAXSPD, ServoProperty.ACCEL, ServoProperty.DECEL, ServoProperty.ABSI};

    // Main layout panel
    private JLabel   lblPanelType = new JLabel();

    // Rotate buttons
    private Box       boxRotateButtons;
    private JButton   btnLeft   = new JButton();
    private JButton   btnRight  = new JButton();

    // Servo prop table
    private JPanel    pnlProps  = new JPanel();
    /**
     * Indexed as [servoId - 1][property index] and sized by refreshServoPropConfig to the pod's
     * servo count by ServoProperty.getCount(). Entries for hidden properties stay null. Until a
     * pod arrives the table has zero rows, so the grid shows no servos.
     */
    private JLabel[][] propLblTbl = new JLabel[0][0];

    // State info
    private int[]     visiblePropsList = DEFAULT_VISIBLE_PROPS;
    /**
     * True shows properties as rows and servos as columns, which matches the popup's default
     * choice of "Properties as Rows".
     */
    private boolean   horiz           = true;
    /**
     * Raw stored value, which may fall outside the current servo range; getFirstServoId falls back
     * to 1 in that case.
     */
    private int       firstServoId    = 1;

    public ServoPropPanel() {
        // Created before jbInit because initLayout adds the buttons to this box and
        // layoutPropTable places the box in the grid.
        boxRotateButtons = Box.createHorizontalBox();
        try {
            // The order matters: initConfig sets up the buttons and the popup before initLayout
            // and initHooks use them, and initDefaults then lays out a table that is still empty.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new JLabel to show each servo prop. These labels are then
     * used to update the display as the servo reports of prop changes.
     */
    public void createPropTableLabels() {
        // Replaces every label, so hidden properties get null slots, which servoPropChanged skips,
        // and visible ones get fresh labels. Values come from the pod's servo when a pod is
        // available, otherwise "???"; properties the servo reports as constant are shown in bold.
        // The new labels are not yet in the panel, so layoutPropTable must run afterwards.
        int[] propNdxs   = visiblePropsList;
        int   numServos  = propLblTbl.length;
        int   numVisProps = propNdxs.length;

        // Clear all labels
        for (int ii = 0; ii < numServos; ii++) {
            // Loops over the full property count, matching the second dimension allocated in
            // refreshServoPropConfig.
            for (int jj = 0; jj < ServoProperty.getCount(); jj++) {
                propLblTbl[ii][jj] = null;
            }
        }

        // Fill visible entries with new labels.
        for (int ii = 0; ii < numServos; ii++) {
            Servo s = null;
            if (isPodAvailable()) {
                // Servo ids are one-based while table rows are zero-based.
                s = getPod().getServo(ii + 1);
            }
            for (int jj = 0; jj < numVisProps; jj++) {
                int propNdx     = propNdxs[jj];
                String initialVal = "???";
                boolean fixed = false;
                if (s != null) {
                    initialVal = String.valueOf(s.getPropertyValue(propNdx));
                    fixed = s.isConstProperty(propNdx);
                }
                
                RbxLabel lbl = newRbxLabel(initialVal, fixed);
                lbl.guessBiggestString("88888");
                // Stored by property index, not by position in the visible list, so servo events
                // can find the label directly from their property number.
                propLblTbl[ii][propNdx]  = lbl;
            }
        }
    }

    /**
     * First servo to displayed.
     */
    public int getFirstServoId() {
        // Example: with 8 servos a stored value of 12 yields 1, and with an empty table any value
        // yields 1.
        int servoId = firstServoId;
        if (servoId < 1 || servoId > propLblTbl.length) {
            servoId = 1;
        }
        return servoId;
    }

    /**
     * Returns layout delegate for this component.
     */
    public PersistenceDelegate getLayoutDelegate()
    {
        return new ServoPropPanelLayoutDelegate();
    }

    /**
     * If true, servos are displayed as columns (properties as rows).
     */
    public boolean getOrientation() {
        return horiz;
    }

    /**
     * Horizontal resize is not supported.
     */
    protected int getSplitWeight() { return -1; }

    /**
     * Returns currently visible properties in a the form of a list.
     */
    public int[] getVisibleProps() {
        // Returns a copy so that callers cannot change the panel's list without going through
        // setVisibleProps and its checks.
        int[] clientCopy = new int[visiblePropsList.length];
        System.arraycopy(visiblePropsList, 0, clientCopy, 0, visiblePropsList.length);
        return clientCopy;
    }

    /**
     * Configures GUI components.
     */
    private void initConfig() {
        // Main panel labels
        lblPanelType.setText("Servo Properties");
        lblPanelType.setHorizontalAlignment(SwingConstants.CENTER);
        lblPanelType.setFont(lblPanelType.getFont().deriveFont(Font.ITALIC));

        // Rotate buttons
        btnLeft .setIcon(RbxImages.icnPrevRecord);
        btnRight.setIcon(RbxImages.icnNextRecord);
        btnLeft .setToolTipText("Rotate Servos Left");
        btnRight.setToolTipText("Rotate Servos Right");
        btnLeft .setRequestFocusEnabled(false);
        btnRight.setRequestFocusEnabled(false);

        // Popup menu
        setPopupMenu(new ServoPropPopup(this));
    }

    private void initDefaults() {
        // With no pod yet the table has no rows, so this first pass places only the rotate buttons
        // and the property names.
        layoutPropTable();
    }

    private void initHooks() {
        // One shared handler serves both buttons and tells them apart by the event source.
        ActionListener rotateBtnAdapter = new ButtonHandler();

        btnLeft.addActionListener(rotateBtnAdapter);
        btnRight.addActionListener(rotateBtnAdapter);

        listenForPopupTrigger(btnLeft);
        listenForPopupTrigger(btnRight);
    }

    private void initLayout() {
        // Only non-Aqua look-and-feels get the tighter 2-pixel button margins.
        if (!UiUtils.isAquaLaf()) {
            btnLeft .setMargin(new Insets(2, 2, 2, 2));
            btnRight.setMargin(new Insets(2, 2, 2, 2));
        }

        // Button box
        boxRotateButtons.add(btnLeft);
        boxRotateButtons.add(btnRight);

        // Prop panel
        pnlProps.setLayout(new GridBagLayout());

        // The main layout panel
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The title and the property panel stack in column 0, each in the next row, because gridy
        // is RELATIVE.
        gbc.insets = new Insets(0, 4, 0, 4);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.gridx = 0;
        add(lblPanelType, gbc);
        add(pnlProps, gbc);

        // The glue comes last with weights of 1 in both directions, so it takes the extra vertical
        // space below the title and table and keeps them at the top.
        gbc.insets    = new Insets(0, 0, 0, 0);
        gbc.gridwidth = 2;
        gbc.weightx   = 1f;
        gbc.weighty   = 1f;
        add(Box.createGlue(), gbc);
    }

    private void jbInit() throws Exception {
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }

    /**
     * Rebuilds the whole property table. It handles both horizontal
     * and vertical orientation of the table; the table's components
     * are removed and re-added every time.
     */
    public void layoutPropTable() 
    { 
        int[] propNdxs  = visiblePropsList;
        // Set to false when the rotate button box is already in pnlProps, so the box keeps its
        // cell (0, 0) instead of being removed and added again.
        boolean needButtons = true;

        // Iterate over a copy of the component array because we're
        // removing components while looping
        Component[] comps = pnlProps.getComponents();

        // Clear panel
        for (int ii = 0; ii < comps.length; ii++) {
            Component c = comps[ii];
            if (c == boxRotateButtons) {
                needButtons = false;
            } else {
                pnlProps.remove(c);
            }
        }

        int      numServos  = propLblTbl.length;
        // At most ten servos are shown at once; the rotate buttons bring the others into view.
        // Example: with 12 servos and first servo 7, the order is 7 to 12, then 1 to 4.
        int      numVisServos = Math.min(numServos, 10);
        int      numVisProps  = propNdxs.length;
        GridBagConstraints gbc = new GridBagConstraints();

        // The top-left cell (0, 0) holds the rotate buttons in both orientations.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.LINE_END;
        if (needButtons) {
            pnlProps.add(boxRotateButtons, gbc);
        }

        // May be null; each use below checks it, leaving tooltips empty when there is no pod.
        Pod pod = getPod();

        // Now do each orientation seperately.
        if (horiz) {
            // Properties as rows

            // Add servo ids across top.
            int srvId = getFirstServoId();
            // Servo headers fill row 0 from gridx 1 onward, starting at the first servo and
            // wrapping to 1 after the last.
            for (int jj = 0; jj < numVisServos; jj++) {
                gbc.gridx++;
                RbxLabel lbl = newRbxLabel(String.valueOf(srvId), true);
                String tt;
                if (pod != null) {
                    // Each servo header's tooltip names that servo's physical port.
                    tt = pod.getServo(srvId).getPort() + " : Phy Port";
                } else {
                    tt = "";
                }
                lbl.setToolTipText(tt);
                pnlProps.add(lbl, gbc);
                srvId++;
                if (srvId > numServos) srvId = 1;
            }
        }
        else {
            // Servos as rows

            // Add property names across top.
            gbc.ipadx = 8;
            // Property name headers fill row 0 from gridx 1 onward, padded by 8 pixels.
            for (int ii = 0; ii < numVisProps; ii++) {
                gbc.gridx++;
                int propNdx = propNdxs[ii];
                pnlProps.add(newRbxLabel(ServoProperty.getName(propNdx), true), gbc);
            }
        }

        // Now, add the props.
        gbc.gridy      = 0;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.ipadx = 10;
        gbc.anchor = GridBagConstraints.LINE_END;

        if (horiz) {
            // One row per visible property: its name at gridx 0, then each shown servo's label, in
            // the same wrapped servo order as the headers so that the columns line up.
            for (int ii = 0; ii < numVisProps; ii++) {
                gbc.gridx = 0;
                gbc.gridy++;
                int propNdx = propNdxs[ii];

                pnlProps.add(newRbxLabel(ServoProperty.getName(propNdx), true), gbc);

                int  srvId = getFirstServoId();
                for (int jj = 0; jj < numVisServos; jj++) {
                    gbc.gridx++;
                    // srvId - 1 turns the one-based id into the table row; the label exists
                    // because createPropTableLabels fills every visible property.
                    pnlProps.add(propLblTbl[srvId - 1][propNdx], gbc);
                    srvId++;
                    if (srvId > numServos) srvId = 1;
                }
            }
        }
        else {
            // Add servo ids down left.
            int srvId = getFirstServoId();
            // One row per shown servo: its id with a port tooltip at gridx 0, then its labels for
            // the visible properties in list order.
            for (int jj = 0; jj < numVisServos; jj++) {
                gbc.gridx = 0;
                gbc.gridy++;

                RbxLabel lbl = newRbxLabel(String.valueOf(srvId), true);
                String tt;
                if (pod != null) {
                    tt = pod.getServo(srvId).getPort() + " : Phy Port";
                } else {
                    tt = "";
                }
                lbl.setToolTipText(tt);
                pnlProps.add(lbl, gbc);
                for (int ii = 0; ii < numVisProps; ii++) {
                    gbc.gridx++;
                    int propNdx = propNdxs[ii];

                    pnlProps.add(propLblTbl[srvId - 1][propNdx], gbc);
                }
                srvId++;
                if (srvId > numServos) srvId = 1;
            }
        }

        // The title tooltip lists the ports of all servos, not just the ten shown. For example,
        // two servos give "<port of 1>, <port of 2> : Phy Ports". With no servos the suffix is
        // left off, and with no pod the tooltip is empty.
        StringBuffer sb = new StringBuffer();
        if (pod != null) {
            for (int srvId = 1; srvId <= numServos; srvId++) {
                if (srvId != 1) {
                    sb.append(", ");
                }
                sb.append(pod.getServo(srvId).getPort());
            }
            if (numServos != 0) {
                sb.append(" : Phy Ports");
            }
        }
       lblPanelType.setToolTipText(sb.toString());
        // We changed the dimensions of the panel's layout, so force a
        // re-layout.
        pnlProps.revalidate();
        pnlProps.repaint();
    }

    private RbxLabel newRbxLabel(String initialText, boolean bold) {
        // Text is right-aligned and null text becomes empty; bold marks headers and constant
        // properties.
        if (initialText == null) initialText = "";
        RbxLabel lbl = new RbxLabel(initialText);
        lbl.setHorizontalAlignment(SwingConstants.TRAILING);

        if (bold) lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        return lbl;
    }

    /**
     * Called when component has been assigned a pod. Moves the servo
     * listener from the old pod to the new one and rebuilds the table
     * for the new pod.
     */
    protected void podChanged(Pod oldPod, Pod newPod)
    {
        if (oldPod != null) {
            oldPod.getDefaultPodEventGen().removeServoListener(this);
        }

        // With no new pod, the old table and labels stay as they are but are no longer updated,
        // since the listener was removed from the old pod.
        if (newPod != null) {
            newPod.getDefaultPodEventGen().addServoListener(this);
            refreshServoPropConfig();
        }
    }

    /**
     * Rebuild configuration.
     */
    private void refreshServoPropConfig()
    {
        // Does nothing without a pod, so the table keeps its old size.
        if (!isPodAvailable()) return;

        // Called before the table changes size, as setOrientation and setVisibleProps also do.
        notifySizeWillChange();

        Pod pod = getPod();
        int  numSrv   = pod.getServoCount();

        // A fresh table drops all old labels; createPropTableLabels must fill it before
        // layoutPropTable reads from it.
        propLblTbl = new JLabel[numSrv][ServoProperty.getCount()];
        createPropTableLabels();
        layoutPropTable();
    }

    /**
     * Rotates the servos in the table.
     */
    private void rotateServos(boolean right) {
        int numSrv = propLblTbl.length;
        // Right lowers the first servo id by one and left raises it, wrapping at both ends.
        // Example with 8 servos: right from 1 gives 0, which wraps to 8; left from 8 gives 9,
        // which wraps to 1.
        int newFirst = getFirstServoId() + (right ? -1 : 1);

        if (newFirst < 1) {
            newFirst = numSrv;
        } else if (newFirst > numSrv) {
            newFirst = 1;
        }

        setFirstServoId(newFirst);
    }

    /**
     * Called when a servo property has changed (implementation of
     * ServoListener).
     */
    public void servoPropChanged(ServoEvent e)
    {
        // The servo id is one-based. A null label means the property is not visible, so the event
        // is ignored. The event's servo and property must fall within the table built for the
        // current pod.
        JLabel lbl = propLblTbl[(e.getServoId()) - 1][e.getProperty()];
        if (lbl != null) {
            lbl.setText(String.valueOf(e.getPropertyValue()));
        }
    }

    /**
     * Sets first servo to show.  Table will rotate so that first
     * servo shown is one selected.
     */
    public void setFirstServoId(int servoId)
    {
        // Stored unchecked, and the grid is rebuilt at once; getFirstServoId substitutes 1 when
        // the value is out of range.
        firstServoId = servoId;
        layoutPropTable();
    }

    /**
     * If true, servos are displayed as columns (properties as rows).
     */
    public void setOrientation(boolean horizontal)
    {
        // Does nothing when the orientation is unchanged, so there are no size notices and no
        // relayout.
        if (horiz != horizontal) {
            notifySizeWillChange();
            horiz = horizontal;

            // Set up rotate buttons
            String rotate = "Rotate Servos ";
            if (horizontal) {
                btnLeft .setIcon(RbxImages.icnPrevRecord);
                btnRight.setIcon(RbxImages.icnNextRecord);
                btnLeft .setToolTipText(rotate + "Left");
                btnRight.setToolTipText(rotate + "Right");
            } else {
                // Servos become rows, so the buttons get up and down icons; the left button still
                // raises the first servo id by one.
                btnLeft .setIcon(RbxImages.icnUpRecord);
                btnRight.setIcon(RbxImages.icnDownRecord);
                btnLeft .setToolTipText(rotate + "Up");
                btnRight.setToolTipText(rotate + "Down");
            }

            layoutPropTable();
            // Keeps the popup's radio buttons in step when the orientation is set from code rather
            // than from the menu.
            PodComponentPopup popup = getPopupMenu();
            if (popup instanceof ServoPropPopup) {
                ((ServoPropPopup)popup).reflectOrientation(horizontal);
            }
            pnlProps.revalidate();
            pnlProps.repaint();
            notifyPodPanelLayoutChanged();
        }
    }

    /**
     * Sets visible properties using a property list.
     * @throws NullPointerException property list is null
     */
    public void setVisibleProps(int[] propNdxs)
    {
        if (propNdxs == null) {
            throw new NullPointerException("Visible property list cannot be null.");
        }

        // Identical content skips all work. Every index is checked before any state changes, so an
        // invalid entry leaves the panel as it was.
        if (!Arrays.equals(this.visiblePropsList, propNdxs)) {
            // Make sure all prop values are valid.
            for (int ii = 0; ii < propNdxs.length; ii++) {
                int prop = propNdxs[ii];
                if (prop < 0 || prop >= ServoProperty.getCount()) {
                    throw new IllegalArgumentException("Invalid servo property: " + prop);
                }
            }

            notifySizeWillChange();
            this.visiblePropsList = propNdxs;
            // Labels are recreated because the new list may show properties whose slots were null.
            createPropTableLabels();
            layoutPropTable();
            notifyPodPanelLayoutChanged();
        }
    }

    private void showSelectPropsDialog()
    {
        ServoPropSelection dlg = null;
        
        // The dialog's owner depends on the window type; without a Frame or Dialog ancestor the
        // dialog has no owner.
        Window w = SwingUtilities.windowForComponent(this);
        if (w instanceof Frame) {
            dlg = new ServoPropSelection((Frame)w, true);
        } else if (w instanceof Dialog) {
            dlg = new ServoPropSelection((Dialog)w, true);
        } else {
            dlg = new ServoPropSelection((Frame)null, true);
        }

        if (dlg != null) {
            // Center it
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // The size is known here because the dialog packs itself in its constructor.
            Dimension frameSize = dlg.getSize();
            dlg.setLocation((screenSize.width - frameSize.width) / 2, 
                            (screenSize.height - frameSize.height) / 2);

            dlg.setVisibleProps(visiblePropsList);

            // The dialog is modal, so this call blocks until OK or Cancel hides it.
            dlg.setVisible(true);

            int opt = dlg.getUserOption();
            // Any result other than OK, including closing the window without a button, leaves the
            // visible list unchanged.
            if (opt == ServoPropSelection.OK_DIALOG) {
                setVisibleProps(dlg.getVisibleProps());
            }
        }
    }

    /**
     * Writes setter calls only for settings where the saved panel differs from the reference
     * instance, in this order: orientation, visible properties, first servo.
     */
    private static class ServoPropPanelLayoutDelegate extends PodComponentLayoutDelegate {
        protected void initialize(Class type, Object oldInstance, Object newInstance,
                                  Encoder out)
     {
         super.initialize(type, oldInstance, newInstance, out);

         ServoPropPanel oldSpp = (ServoPropPanel)oldInstance;
         ServoPropPanel newSpp = (ServoPropPanel)newInstance;

         // 1) Set orienation
         boolean oldOrien = oldSpp.getOrientation();
         if (oldOrien != newSpp.getOrientation()) {
             out.writeStatement(new Statement(oldInstance,
                                              "setOrientation",
                                              new Object[] {new Boolean(oldOrien)}));
         }

         // 2) Set visible property list
         int[] oldVisibleProps = oldSpp.getVisibleProps();
         if (!Arrays.equals(oldVisibleProps, newSpp.getVisibleProps())) {
             out.writeStatement(new Statement(oldInstance,
                                              "setVisibleProps",
                                              new Object[] {oldVisibleProps}));
         }
         
         // 3) Set first servo to show
         int oldFirst = oldSpp.firstServoId;
         if (oldFirst != newSpp.firstServoId) {
             out.writeStatement(new Statement(oldInstance,
                                              "setFirstServoId",
                                              new Object[] {new Integer(oldFirst)}));
         }
     }
    }

    /**
     * The left button calls rotateServos(false), which raises the first servo id; the right button
     * lowers it.
     */
    private class ButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            JButton btn = (JButton)e.getSource();
            if (btn == btnLeft) {
                rotateServos(false);
            } else if (btn == btnRight) {
                rotateServos(true);
            }
        }
    }

    /**
     * Adds a property selection item, an orientation submenu and a separator to the panel's popup.
     */
    private class ServoPropPopup extends PodComponentPopup {
        JMenuItem        miSelectProps     = new JMenuItem("Select Properties...");
        JRadioButtonMenuItem       rbPropsAsRows     = new JRadioButtonMenuItem("Properties as Rows");
        JRadioButtonMenuItem       rbServosAsRows    = new JRadioButtonMenuItem("Servos as Rows");
        JMenu            subOrientation    = new JMenu("Orientation");

        ServoPropPopup(ServoPropPanel thePanel) {
            super(thePanel);
            jbInit();
        }

        private void initConfig() {
            miSelectProps     .setMnemonic(KeyEvent.VK_P);
            subOrientation    .setMnemonic(KeyEvent.VK_O);
            rbPropsAsRows     .setMnemonic(KeyEvent.VK_P);
            rbServosAsRows    .setMnemonic(KeyEvent.VK_S);
            // The group keeps the two orientation choices mutually exclusive.
            ButtonGroup group = new ButtonGroup();

            group.add(rbPropsAsRows);
            group.add(rbServosAsRows);
        }

        /**
         * Sets a well-known default state.
         */
        private void initDefaults()
        {
            // Matches the panel's initial horizontal orientation.
            rbPropsAsRows.setSelected(true);
        }

        private void initHooks() 
        { 
            ActionListener menuHandler = new MenuHandler();
            rbPropsAsRows .addActionListener(menuHandler);
            rbServosAsRows.addActionListener(menuHandler);
            miSelectProps .addActionListener(menuHandler);
        }

        /**
         * Adds the menu items to the popup.
         */
        private void initLayout() {
            // Build orientation submenu
            subOrientation.add(rbPropsAsRows);
            subOrientation.add(rbServosAsRows);
            addBeforeSplitItem(miSelectProps);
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
         * Sets popup state to reflect orienation.
         */
        public void reflectOrientation(boolean horizontal)
        {
            // setSelected fires no action events, so syncing here does not call setOrientation
            // again.
            rbPropsAsRows.setSelected( horizontal);
            rbServosAsRows.setSelected(!horizontal);
        }

        private class MenuHandler implements ActionListener {
            public void actionPerformed(ActionEvent e)
            {
                JMenuItem mi = (JMenuItem)e.getSource();
                // Choosing the orientation that is already active does nothing, because
                // setOrientation ignores unchanged values.
                if (mi == rbPropsAsRows) {
                    ServoPropPanel.this.setOrientation(true);
                }
                else if (mi == rbServosAsRows) {
                    ServoPropPanel.this.setOrientation(false);
                }
                else if (mi == miSelectProps) {
                    ServoPropPanel.this.showSelectPropsDialog();
                }
            }
        }
    }
}
