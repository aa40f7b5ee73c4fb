/*
 * Builds a Swing panel that lists detected NxsUsbor and Cam devices in a single-selection list,
 * above a five-tab pane of maintenance subpanels. A half-second Swing timer, started by startup(),
 * polls the modification counters of UsborManager and CamManager. When a counter changes, the
 * timer diffs that manager's current array against the last one seen and adds or removes list
 * entries to match. Selecting an entry pushes that device, or null when nothing is selected, to
 * all five subpanels. Timer ticks and tab changes refresh the selected tab when it is a
 * MaintenancePanel.
 */
package com.altavio.nexus;

import com.altavio.camera.Cam;
import com.altavio.camera.CamManager;
import com.altavio.internal.RbxFileFilter;
import com.altavio.internal.RbxList_cp;
import com.altavio.internal.RbxUtil;
import com.altavio.usbor.NxsUsbor;
import com.altavio.usbor.UsborManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 UsborMaintenancePanel provides an interface to perform maintenance
 functions on an NxsUsbor.
 */

public class UsborMaintenancePanel extends JPanel {
    /**
     * One chooser is shared by every instance and created on the first getFileChooser call, so the
     * same chooser is reused on later calls.
     */
    static private JFileChooser fileChooser = null;

    JLabel lblUsborList = new JLabel();
    JList lstUsbor = new JList();
    JScrollPane scrollUsborList = new JScrollPane();
    JTabbedPane tabPane = new JTabbedPane();
    /**
     * Stays null until initConfig creates it, which is why startup() checks it for null.
     */
    Timer tmrRefresh;
    InfoPanel pnlInfo = new InfoPanel();
    FirmwarePanel pnlFirmware = new FirmwarePanel();
    ConfigPanel pnlConfig = new ConfigPanel();
    CalibrationPanel pnlCalibration = new CalibrationPanel();
    CameraPanel pnlCamera = new CameraPanel();

    /**
     Default constructor
     */

    public UsborMaintenancePanel() {
        this.tmrRefresh = null;
        try {
            // Any exception thrown during setup is only printed, so the panel can be left partly
            // built and tmrRefresh can stay null.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends the camera to the list model and, only when nothing is selected, selects it and
     * hands it to every subpanel. Selecting it also fires ListSelectionHandler, which sets the
     * same device on the subpanels again.
     */
    private void addCam(Cam cam) {
        DefaultListModel lm = (DefaultListModel) this.lstUsbor.getModel();

        lm.addElement(cam);

        // An entry added while another is selected leaves that selection alone; for example, with
        // a usbor already selected, a newly detected camera is only appended.
        if (this.lstUsbor.getSelectedIndex() == -1) {
            this.lstUsbor.setSelectedValue(cam, true);
            this.pnlInfo.setUsbor(cam);
            this.pnlFirmware.setUsbor(cam);
            this.pnlConfig.setUsbor(cam);
            this.pnlCalibration.setUsbor(cam);
            this.pnlCamera.setUsbor(cam);
        }
    }

    /**
     * Does the same as addCam for an NxsUsbor; both kinds of device share one list model, and
     * subpanels receive either kind through setUsbor.
     */
    private void addUsbor(NxsUsbor usbor) {
        DefaultListModel lm = (DefaultListModel) this.lstUsbor.getModel();

        lm.addElement(usbor);

        if (this.lstUsbor.getSelectedIndex() == -1) {
            this.lstUsbor.setSelectedValue(usbor, true);
            this.pnlInfo.setUsbor(usbor);
            this.pnlFirmware.setUsbor(usbor);
            this.pnlConfig.setUsbor(usbor);
            this.pnlCalibration.setUsbor(usbor);
            this.pnlCamera.setUsbor(usbor);
        }
    }

    /**
     * The chooser is built once with both filters, starting in the Altavio user directory. Every
     * call replaces the active filter with fileFilter.
     */
    public static JFileChooser getFileChooser(RbxFileFilter fileFilter) {
        JFileChooser chooser = fileChooser;

        if (chooser == null) {
            String rbxUserDir = RbxUtil.getAltavioUserDirPath();
            chooser = new JFileChooser(rbxUserDir);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            chooser.addChoosableFileFilter(BinaryFileFilter.getInstance());
            chooser.addChoosableFileFilter(ConfigFileFilter.getInstance());

            fileChooser = chooser;
        }

        // Runs on every call, including the first, so the returned chooser always has the caller's
        // filter active.
        chooser.setFileFilter(fileFilter);
        return chooser;
    }

    private void initConfig() {
        this.lblUsborList.setText("Detected Devices:");
        // The add and remove methods cast the list model to DefaultListModel, so the model set
        // here must keep that type.
        DefaultListModel dlm = new DefaultListModel();
        this.lstUsbor.setModel(dlm);
        this.lstUsbor.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.scrollUsborList.getViewport().add(this.lstUsbor, null);
        // The timer fires every 500 ms on the Swing event thread, but it is not started here;
        // startup() starts it.
        this.tmrRefresh = new Timer(500, new RefreshTimerHandler());

        //We coalesce the events so we don't do the refresh too often.

        tmrRefresh.setCoalesce(true);
    }

    private void initDefaults() {
    }

    private void initHooks() {
        // Listeners are attached after initLayout, so the tab selection made when the first tab is
        // added triggers no refresh during construction.
        this.lstUsbor.addListSelectionListener(new ListSelectionHandler());
        this.tabPane.addChangeListener(new TabPaneHandler());
    }

    private void initLayout() {
        this.lblUsborList.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        this.lblUsborList.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.scrollUsborList.setAlignmentX(Component.LEFT_ALIGNMENT);

        // A width of 0 leaves the width to the grid fill, and the 70-pixel minimum height keeps
        // the list from collapsing.
        Dimension scrollSize = new Dimension(0, 70);
        this.scrollUsborList.setMinimumSize(scrollSize);
        this.scrollUsborList.setPreferredSize(scrollSize);

        this.tabPane.add(this.pnlInfo, "Info");
        this.tabPane.add(this.pnlConfig, "Configuration");
        this.tabPane.add(this.pnlFirmware, "Firmware");
        this.tabPane.add(this.pnlCalibration, "Calibration");
        this.tabPane.add(this.pnlCamera, "Camera Settings");

        // Main Usbor layout

        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The layout uses a single column, with one row per component set through gridy; weightx
        // 1.0 gives that column all extra width.
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;

        gbc.weighty = 0.0;
        gbc.gridy = 0;
        this.add(this.lblUsborList, gbc);

        // The label row gets no fill and no extra height, while the list and the tab pane both
        // fill their cells and, with weighty 1.0 each, share extra vertical space equally.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        gbc.gridy = 1;
        this.add(this.scrollUsborList, gbc);

        gbc.gridy = 2;
        this.add(this.tabPane, gbc);
    }

    private void jbInit() throws Exception {
        // initConfig puts the list into its scroll pane before initLayout places that pane, and
        // the hooks come last.
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }

    private void removeCam(Cam cam) {
        DefaultListModel lm = (DefaultListModel) this.lstUsbor.getModel();

        // removeElement removes the first entry equal to the argument and does nothing when none
        // is found. Removing the selected entry empties the selection, so ListSelectionHandler
        // passes null to the subpanels.
        lm.removeElement(cam);
    }

    private void removeUsbor(NxsUsbor usbor) {
        DefaultListModel lm = (DefaultListModel) this.lstUsbor.getModel();

        lm.removeElement(usbor);
    }

    public void setConfigFile(String path) {
        this.pnlConfig.setConfigFile(path);
    }

    public void setFirmwareFile(String path) {
        this.pnlFirmware.setFirmwareFile(path);
    }

    /**
     Start the refresh timer.
     */

    public void startup() {
        // The isRunning check makes repeated startup calls do nothing once the timer runs.
        if (this.tmrRefresh != null) {
            if (!this.tmrRefresh.isRunning()) {
                this.tmrRefresh.start();
            }
        }
    }

    /**
     If the usbor or camera list has changed, align the lstUsbor with the
     UsborManager and CamManager, then refresh the selected tab.
     */

    private class RefreshTimerHandler implements ActionListener {
        /**
         * These hold the last array read from each manager and the counter value at that read; a
         * tick changes the list only when a counter differs from its stored value.
         */
        NxsUsbor prevUsborList[];
        int prevUsborListMod;
        Cam prevCamList[];
        int prevCamListMod;

        private RefreshTimerHandler() {
            // Start with empty lists (not null) so that listDiff()
            // works the first time.

            this.prevUsborList = new NxsUsbor[0];
            // The counters start at 0. If a manager already reports a nonzero counter, the first
            // tick treats every current device as added; if it reports 0, devices present before
            // startup stay unlisted until the counter changes.
            this.prevUsborListMod = 0;
            this.prevCamListMod = 0;
            this.prevCamList = new Cam[0];
        }

        public void actionPerformed(ActionEvent e) {
            int ii, newMod;
            UsborManager usborMgr = UsborManager.get();

            newMod = usborMgr.getUsborListMod();

            if (newMod != this.prevUsborListMod) {
                RbxList_cp removedList;
                RbxList_cp addedList;
                NxsUsbor[] newUsborList = usborMgr.getUsborList();

                // changes[0] is treated as entries removed since the last read, and changes[1] as
                // entries added.
                RbxList_cp changes[] =
                        RbxUtil.listDiff(this.prevUsborList, newUsborList);
                removedList = changes[0];
                addedList = changes[1];

                // Removals run before additions, so if the selected device is removed, the
                // selection is empty when additions start and the first added device becomes the
                // new selection.
                for (ii = 0; ii < removedList.size(); ii++) {
                    UsborMaintenancePanel.this.removeUsbor(
                            (NxsUsbor) removedList.get(ii));
                }

                for (ii = 0; ii < addedList.size(); ii++) {
                    UsborMaintenancePanel.this.addUsbor(
                            (NxsUsbor) addedList.get(ii));
                }

                // The stored array and counter are updated only after the list matches, so the
                // next diff compares against what the list shows.
                this.prevUsborList = newUsborList;
                this.prevUsborListMod = newMod;
            }

            // Cameras are reconciled against their own counter and array, but into the same list
            // model as usbors.
            CamManager camMgr = CamManager.get();

            newMod = camMgr.getCamListMod();

            if (newMod != this.prevCamListMod) {
                RbxList_cp removedList;
                RbxList_cp addedList;
                Cam[] newCamList = camMgr.getCams();

                RbxList_cp changes[] =
                        RbxUtil.listDiff(this.prevCamList, newCamList);
                removedList = changes[0];
                addedList = changes[1];

                for (ii = 0; ii < removedList.size(); ii++) {
                    UsborMaintenancePanel.this.removeCam(
                            (Cam) removedList.get(ii));
                }

                for (ii = 0; ii < addedList.size(); ii++) {
                    UsborMaintenancePanel.this.addCam((Cam) addedList.get(ii));
                }

                this.prevCamList = newCamList;
                this.prevCamListMod = newMod;
            }

            // This runs on every tick, even when neither list changed, so the visible tab is
            // refreshed every 500 ms.
            Component c = UsborMaintenancePanel.this.tabPane.
                    getSelectedComponent();

            if (c instanceof MaintenancePanel) {
                ((MaintenancePanel) c).refreshPanel();
            }


            // This is checked on every tick. When the config, firmware or calibration panel
            // requests it, Info is refreshed and brought to the front; if Info was not already
            // showing, TabPaneHandler then refreshes it a second time.
            if ((UsborMaintenancePanel.this.pnlConfig.requestsInfoPanel()) ||
                    (UsborMaintenancePanel.this.pnlFirmware.requestsInfoPanel()) ||
                    (UsborMaintenancePanel.this.pnlCalibration.
                    requestsInfoPanel())) {
                UsborMaintenancePanel.this.pnlInfo.refreshPanel();
                UsborMaintenancePanel.this.tabPane.setSelectedComponent(
                        UsborMaintenancePanel.this.pnlInfo);
            }
        }
    }

    /**
     Refresh the selected tab component so that it has the latest info.
     */

    private class TabPaneHandler implements ChangeListener {
        /**
         * A tab is refreshed as soon as it is selected, rather than only at the next timer tick.
         */
        public void stateChanged(ChangeEvent e) {
            Component c = UsborMaintenancePanel.this.tabPane.
                    getSelectedComponent();

            if (c instanceof MaintenancePanel) {
                ((MaintenancePanel) c).refreshPanel();
            }
        }
    }

    /**
     Update the subpanels with the selected Usbor
     */

    class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Events that are still adjusting, such as those during a mouse drag, are skipped, so
            // subpanels are set once per final selection.
            if (!e.getValueIsAdjusting()) {
                Object device;

                // An index of -1 means an empty selection, for example after the selected device
                // is removed; every subpanel then receives null instead of a stale device.
                if (UsborMaintenancePanel.this.lstUsbor.getSelectedIndex() ==
                        -1) {
                    device = null;
                } else {
                    device = UsborMaintenancePanel.this.lstUsbor.
                            getSelectedValue();
                }
                UsborMaintenancePanel.this.pnlInfo.setUsbor(device);
                UsborMaintenancePanel.this.pnlFirmware.setUsbor(device);
                UsborMaintenancePanel.this.pnlConfig.setUsbor(device);
                UsborMaintenancePanel.this.pnlCalibration.setUsbor(device);
                UsborMaintenancePanel.this.pnlCamera.setUsbor(device);
            }
        }
    }
}
