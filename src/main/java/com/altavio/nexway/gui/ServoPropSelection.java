/*
 * A modal dialog with one checkbox per servo property, which ServoPropPanel uses to choose the
 * properties it shows. The caller preloads the current choice with setVisibleProps and shows the
 * dialog; after it closes, the caller reads getUserOption and, on OK, getVisibleProps. All and
 * None only change the checkboxes, while OK and Cancel record the choice and hide the dialog.
 */
package com.altavio.nexway.gui;

import com.altavio.nexway.ServoProperty;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Used by ServoPropPanel to select which servo properties are shown.
 */
public class ServoPropSelection extends JDialog {
    private JButton        btnAll       ;
    private JButton        btnCancel    ;
    private JButton        btnNone      ;
    private JButton        btnOk        ;
    /**
     * Indexed by property number, so a checkbox's position in the array is the property index it
     * stands for.
     */
    private JCheckBox[]    propCheckBoxes   = new JCheckBox[ServoProperty.getCount()];
    /**
     * Stays -1 until OK or Cancel is pressed, so closing the window another way matches neither
     * constant.
     */
    private int            userOption   = -1;

    public static final int OK_DIALOG           =  0;
    public static final int CANCEL_DIALOG       =  2;

    public ServoPropSelection(Dialog dialog, boolean modal) {
        super(dialog, "", modal);
        btnOk        = new JButton("OK");
        btnCancel    = new JButton("Cancel");
        btnAll       = new JButton("All");
        btnNone      = new JButton("None");

        rbxInit();
    }

    public ServoPropSelection(Frame frame, boolean modal) {
        super(frame, "", modal);
        btnOk        = new JButton("OK");
        btnCancel    = new JButton("Cancel");
        btnAll       = new JButton("All");
        btnNone      = new JButton("None");
        
        rbxInit();
    }

    /**
     * Modal, with no owner window.
     */
    public ServoPropSelection() {
        this((Frame)null, true);
    }

    public int getUserOption() {
        return userOption;
    }

    public int[] getVisibleProps()
    {
        // Sized for the case where every box is checked, then trimmed. Example: boxes 0, 3 and 7
        // checked give {0, 3, 7}, and nothing checked gives an empty array. Indexes always come
        // back in ascending order, so any other order set earlier is not kept.
        int[] tmp = new int[propCheckBoxes.length];
        int numVisible = 0;
        
        for (int ii = 0; ii < propCheckBoxes.length; ii++) {
            if (propCheckBoxes[ii].isSelected()) {
                tmp[numVisible] = ii;
                numVisible++;
            }
        }

        int[] visProps = new int[numVisible];
        System.arraycopy(tmp, 0, visProps, 0, numVisible);
        return visProps;
    }

    private void handleBtnAllPressed() {
        for (int ii = 0; ii < propCheckBoxes.length; ii++) {
            propCheckBoxes[ii].setSelected(true);
        }
    }

    private void handleBtnCancelPressed() {
        userOption = CANCEL_DIALOG;
        // Hides rather than disposes, so the caller can still read the result after setVisible
        // returns.
        setVisible(false);
    }

    private void handleBtnNonePressed() {
        for (int ii = 0; ii < propCheckBoxes.length; ii++) {
            propCheckBoxes[ii].setSelected(false);
        }
    }

    private void handleBtnOkPressed() {
        userOption = OK_DIALOG;
        setVisible(false);
    }

    private void jbInit() throws Exception {
        JLabel lblHeader = new JLabel("Show Servo Properties");
        lblHeader.setHorizontalAlignment(SwingConstants.CENTER);

        for (int ii = 0; ii < propCheckBoxes.length; ii++) {
            propCheckBoxes[ii]
                = new JCheckBox(ServoProperty.getName(ii));
        }

        JPanel pnlCbGrid = new JPanel();
        // GridLayout fills row by row, so adding 0, 4, 8, then 1, 5, 9 and so on gives three
        // columns holding indexes 0 to 3, 4 to 7 and 8 to 11. Only these twelve checkboxes are
        // placed in the grid.
        GridLayout gridLayout = new GridLayout(4, 3);
        pnlCbGrid.setLayout(gridLayout);
        pnlCbGrid.add(propCheckBoxes[0]);
        pnlCbGrid.add(propCheckBoxes[4]);
        pnlCbGrid.add(propCheckBoxes[8]);
        pnlCbGrid.add(propCheckBoxes[1]);
        pnlCbGrid.add(propCheckBoxes[5]);
        pnlCbGrid.add(propCheckBoxes[9]);
        pnlCbGrid.add(propCheckBoxes[2]);
        pnlCbGrid.add(propCheckBoxes[6]);
        pnlCbGrid.add(propCheckBoxes[10]);
        pnlCbGrid.add(propCheckBoxes[3]);
        pnlCbGrid.add(propCheckBoxes[7]);
        pnlCbGrid.add(propCheckBoxes[11]);

        JPanel pnlAllNone = new JPanel();
        pnlAllNone.add(btnAll);
        pnlAllNone.add(btnNone);

        JPanel pnlProps = new JPanel();
        pnlProps.setLayout(new BorderLayout());
        pnlProps.add(pnlCbGrid, BorderLayout.CENTER);
        pnlProps.add(pnlAllNone, BorderLayout.SOUTH);
        pnlProps.setBorder(BorderFactory.createEtchedBorder());

        JPanel pnlOkCancel = new JPanel();
        pnlOkCancel.add(btnOk);
        pnlOkCancel.add(btnCancel);
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(lblHeader, BorderLayout.NORTH);
        contentPane.add(pnlProps, BorderLayout.CENTER);
        contentPane.add(pnlOkCancel, BorderLayout.SOUTH);
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        setTitle("Servo Properties");
        setResizable(false);

        // One listener handles all four buttons and tells them apart by source.
        ActionListener btnHandler = new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    JButton btn = (JButton)e.getSource();
                    
                    if (btn == btnOk) {
                        handleBtnOkPressed();
                    }
                    else if (btn == btnCancel) {
                        handleBtnCancelPressed();
                    }
                    else if (btn == btnAll) {
                        handleBtnAllPressed();
                    }
                    else if (btn == btnNone) {
                        handleBtnNonePressed();
                    }
                }
        };

        btnOk.addActionListener(btnHandler);
        btnCancel.addActionListener(btnHandler);
        btnAll.addActionListener(btnHandler);
        btnNone.addActionListener(btnHandler);
    }

    private void rbxInit() {
        try {
            jbInit();
            // pack sets the dialog's size, which ServoPropPanel reads in order to center it.
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets which properties are visible. This has no effect until
     * the user presses ok.
     */
    public void setVisibleProps(int[] visProps)
    {
        // Reset all props
        handleBtnNonePressed();

        // Clearing first leaves properties that are not in the list unchecked. Out-of-range
        // indexes are skipped silently, and the array itself must not be null.
        for (int ii = 0; ii < visProps.length; ii++) {
            int propNdx = visProps[ii];
            if (propNdx >= 0 && propNdx < propCheckBoxes.length) {
                propCheckBoxes[propNdx].setSelected(true);
            }
        }
    }
}
