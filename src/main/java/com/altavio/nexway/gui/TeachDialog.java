package com.altavio.nexway.gui;

import com.altavio.nexway.Pod;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * Dialog for teaching moves to insert into the main script.
 **/
public class TeachDialog extends JDialog {
    // Teach types
    public static final String MOVE = "move";
    public static final String JUMP = "jump";
    
    // Which servos a teach move includes
    public static final String ALL_SERVOS = "all";
    public static final String MOVED_SERVOS = "movedOnly";

    public static final String ABSOLUTE = "absolute";
    public static final String RELATIVE = "relative";

    //Content pane
    private JPanel contentPane = new JPanel();

    private BorderLayout borderLayout = new BorderLayout();
    private TeachPanel pnlTeach = new TeachPanel();
    private MainScriptPanel mainScriptPanel = null;
    private Point mainOffset = new Point(0, 0);

    private MoveHandler moveHandler = new MoveHandler();
    private WindowHandler windowHandler = new WindowHandler();

    /**
     * Creates a new non-modal <code>TeachDialog</code> with 
     * no owner.
     **/
    public TeachDialog() {
        // The cast selects the Frame constructor, because a bare null would match both the Frame
        // and the Dialog constructors.
        this((Frame) null, false);
    }

    /**
     * Creates a new <code>TeachDialog</code> with the given
     * parent and modality.
     **/
    public TeachDialog(Dialog owner, boolean modal) {
        super(owner, "", modal);
        
        rbxInit();
    }

    /**
     * Creates a new <code>TeachDialog</code> with the given
     * parent and modality.
     **/
    public TeachDialog(Frame owner, boolean modal) {
        super(owner, "", modal);
        
        rbxInit();
    }

    /**
     * Sets the location of this dialog so that it follows
     * the main script panel, or centers it on the screen.
     **/
    void followMainLoc() {
        MainScriptPanel rf = mainScriptPanel;
        
        Dimension scrnSz = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension tthSz = getSize();
        
        int x, y;
        
        if (rf != null && rf.isShowing()) {
            Point rLocScrn = rf.getLocationOnScreen();
            
            // The offset is measured from the panel's right edge. For example, a panel at screen x
            // 100 with width 400 and offset x 10 gives x = 510.
            x = rLocScrn.x + mainOffset.x + rf.getWidth();
            y = rLocScrn.y + mainOffset.y;
        } else {
            x = (scrnSz.width - tthSz.width) / 2;
            y = (scrnSz.height - tthSz.height) / 2;
        }

        //Make sure it's on the screen
        int maxX = scrnSz.width - tthSz.width;
        // Keeps the dialog on the screen even when the followed panel is near an edge.
        if (x < 0) x = 0;
        if (x > maxX) x = maxX;

        int maxY = scrnSz.height - tthSz.height;
        if (y < 0) y = 0;
        if (y > maxY) y = maxY;

        setLocation(x, y);

        repaint();
    }

    /**
     * Returns a copy of the point that this dialog
     * needs to be offset by from its parent.
     **/
    public Point getMainOffset() {
        // The offset is refreshed from the current positions first. A copy is returned so that
        // callers cannot change the shared point.
        storeMainOffset();
        
        return new Point(mainOffset);
    }

    /**
     * Returns a persistence delegate that can save
     * this component's state.
     **/
    public PersistenceDelegate getPersistenceDelegate() {
        return new TeachDialogPersistenceDelegate();
    }

    /**
     * Returns the type of move this dialog
     * is set to perform, either 'move' or 'jump'.
     **/
    public String getTeachType() {
        // Any state other than the jump button being selected reads as MOVE.
        return pnlTeach.rbTypeJump.isSelected() ? JUMP : MOVE;
    }

    /**
     * Returns which servos this dialog
     * is set to move, either 'all' or 'movedOnly'.
     **/
    public String getWhich() {
        // Any state other than the moved-only button being selected reads as ALL_SERVOS.
        return pnlTeach.rbWhichMoved.isSelected() ? MOVED_SERVOS : ALL_SERVOS;
    }

    /**
     * Initialize the dialog.
     **/
    private void jbInit() throws Exception  {
        contentPane.setLayout(borderLayout);

        contentPane.add(pnlTeach, null);
        this.setContentPane(contentPane);
        this.setResizable(false);


        ActionListener rotateBtnAdapter =  new RotateButtonHandler();
        pnlTeach.btnLeft.addActionListener(rotateBtnAdapter);
        pnlTeach.btnRight.addActionListener(rotateBtnAdapter);

        ActionListener optionsHandler = new OptionsHandler();
        pnlTeach.rbTypeMove.addActionListener(optionsHandler);
        pnlTeach.rbTypeJump.addActionListener(optionsHandler);
        pnlTeach.rbWhichAll.addActionListener(optionsHandler);
        pnlTeach.rbWhichMoved.addActionListener(optionsHandler);


        pnlTeach.btnAdd.addActionListener(new AddToScriptHandler());
    }

    /**
     * Initializes the components, sizes the dialog and positions it.
     **/
    private void rbxInit() {
        // jbInit must run before pack so the size covers the components. followMainLoc must run
        // after pack because centring uses getSize. Exceptions are only printed, and the dialog is
        // still created.
        try  {
            jbInit();
            pack();
            followMainLoc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the first servo id to show in this <code>TeachDialog</code>
     **/
    public void setFirstServoId(int newId) {
        pnlTeach.setFirstServoId(newId);

        if (mainScriptPanel != null) {
            // Keeps the panel informed of the first servo id shown.
            mainScriptPanel.teachFirstServoIdChanged(newId);
        }
    }

    /**
     * Sets the x and y offset for this dialog relative to its parent.
     **/
    public void setMainOffset(int x, int y) {
        // Mutates the point in place so that a shared offset object is updated too.
        mainOffset.setLocation(x, y);
        followMainLoc();
    }

    /**
     * Sets the main script panel this dialog will refer to, or null for none
     **/
    void setMainScriptPanel(MainScriptPanel newMainPanel) {
        MainScriptPanel oldMainPanel = mainScriptPanel;
        
        Window ownerWindow = getOwner();
        InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = contentPane.getActionMap();
        
        if (oldMainPanel != null) {
            //Clear old actions
            inputMap.clear();
            actionMap.clear();

            //Remove all the old listeners
            oldMainPanel.removeComponentListener(moveHandler);

            if (newMainPanel == null) {
                removeWindowListener(windowHandler);
                
                removeComponentListener(moveHandler);
                
                if (ownerWindow != null) {
                    ownerWindow.removeComponentListener(moveHandler);
                }
            }
            
            // From here on, the dialog no longer shares a Point passed to setSharedOffsetObject.
            mainOffset = new Point(0, 0);
        }
                
        mainScriptPanel = newMainPanel;
        if (newMainPanel != null) {
            
            MainScriptPanel.TeachBtnAction tba = newMainPanel.teachBtnAction;

            //Set key actions
            inputMap.put(tba.getHotkey(), "closeTeach");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeTeach");
            actionMap.put("closeTeach", tba);


            addWindowListener(windowHandler);

            newMainPanel.addComponentListener(moveHandler);

            addComponentListener(moveHandler);
            
            if (ownerWindow != null) {
                ownerWindow.addComponentListener(moveHandler);
            }
            
            followMainLoc();
        }
    }

    void setPod(Pod newPod) {
        StringBuffer title = new StringBuffer();
        title.append("Teach");
        title.append(" - ");
        title.append("Pod");
        // A pod with id 3 gives "Teach - Pod3 - Usbor: " followed by the serial. A null pod gives
        // "Teach - Pod Unknown".
        if (newPod == null) {
            title.append(" Unknown");
        } else {
            title.append(newPod.getId());
            title.append(" - ");
            title.append("Usbor");
            title.append(": ");
            title.append(newPod.getUsbor().getSerialNumber());
        }
        setTitle(title.toString());
        
        pnlTeach.setPod(newPod);
        
        // Resizes the dialog to fit the new title and panel contents.
        pack();
    }

    /**
     * Sets the Point that this TeachDialog will use as its offset
     **/
    void setSharedOffsetObject(Point newOffset) {
        // This keeps the caller's Point itself, not a copy. In-place updates such as setMainOffset
        // and storeMainOffset are seen by every holder of that Point.
        mainOffset = newOffset;
        followMainLoc();
    }

    /**
     * Sets the type of move this dialog
     * is set to perform, either 'move' or 'jump'.
     **/
    public void setType(String type) {
        boolean selJump;

        if (JUMP.equals(type)) {
            selJump = true;
        } else if (MOVE.equals(type)) {
            selJump = false;
        } else {
            throw new IllegalArgumentException("Unknown teach type: " + type);
        }

        // setSelected on a radio button fires no ActionEvent, so OptionsHandler does not echo this
        // change back to the panel. A null or unknown type throws before anything is changed.
        if (pnlTeach.rbTypeJump.isSelected() != selJump) {
            pnlTeach.rbTypeJump.setSelected(selJump);
        }
    }

    /**
     * Sets this Component visibility, and key events handling, based on
     * whether or not it is visible.
     **/
    public void setVisible(boolean vis) {
        pnlTeach.setKeyActionsEnabled(vis);
        if (vis) {
            // The dialog is positioned before it appears, so it does not show first at a stale
            // location.
            followMainLoc();
            pnlTeach.btnAdd.requestFocus();
        } else {
            // This must run before super.setVisible(false), because storeMainOffset does nothing
            // once the dialog is not showing.
            storeMainOffset();
        }

        super.setVisible(vis);
    }

    /**
     * Sets which servos this dialog
     * is set to move, either 'all' or 'movedOnly'.
     **/
    public void setWhich(String which) {
        boolean selMoved;

        if (MOVED_SERVOS.equals(which)) {
            selMoved = true;
        } else if (ALL_SERVOS.equals(which)) {
            selMoved = false;
        } else {
            throw new IllegalArgumentException("Unknown teach which: " + which);
        }

        // As in setType, a programmatic selection is not reported to the panel. A null or unknown
        // value throws.
        if (pnlTeach.rbWhichMoved.isSelected() != selMoved) {
            pnlTeach.rbWhichMoved.setSelected(selMoved);
        }
    }

    /**
     * Stores the offset of this dialog relative to the main script panel,
     * so that it can compensate for moves of the panel to stay close
     * to it.
     **/
    private void storeMainOffset() {
        MainScriptPanel rf = mainScriptPanel;
        
        // getLocationOnScreen throws IllegalComponentStateException when a component is not
        // showing, so the offset is left unchanged in that case.
        if (rf == null || !rf.isShowing() || !isShowing()) {
            return;
        }
        
        Point ttp = getLocationOnScreen();
        Point rp = rf.getLocationOnScreen();

        // This is the inverse of followMainLoc. A dialog at x 530 beside a panel at 100 with width
        // 400 stores offset x 30.
        int newX = ttp.x - rp.x - rf.getWidth();
        int newY = ttp.y - rp.y;

        // The panel is notified only when the offset really changes.
        if (newX != mainOffset.x || newY != mainOffset.y) {
            mainOffset.setLocation(newX, newY);
            rf.teachOffsetChanged();
        }
    }

    // Adds the taught move to the main script
    private class AddToScriptHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (mainScriptPanel != null) {
                String teachMove = pnlTeach.createScriptingCmd();

                mainScriptPanel.insertTeachMove(teachMove);
            }
        }
    }

    // Class for move handling
    private class MoveHandler extends ComponentAdapter {
        public void componentMoved(ComponentEvent e) {
            // This listener is on the dialog, the panel and the owner window. A move of the active
            // dialog is taken as a user drag and recorded. Any other move repositions the dialog.
            // The setLocation in followMainLoc also fires this event, so an active dialog records
            // its clamped position.
            if (e.getSource() == TeachDialog.this && TeachDialog.this.isActive()) {
                storeMainOffset();
            } else {
                followMainLoc();
            }
        }
        
        public void componentResized(ComponentEvent e) {
            if (e.getSource() == TeachDialog.this && TeachDialog.this.isActive()) {
                storeMainOffset();
            } else {
                followMainLoc();
            }
        }
    }

    // Lets the main script panel hide this dialog when it is closed
    private class WindowHandler extends WindowAdapter {
        /**
         * Closing is routed through the panel, so the panel's teach visibility state stays in step
         * with the dialog.
         */
        public void windowClosing(WindowEvent e) {
            if (mainScriptPanel != null) {
                mainScriptPanel.setTeachVisible(false);
            }
        }
    }

    // TeachDialog persistence delegate
    private static class TeachDialogPersistenceDelegate extends DefaultPersistenceDelegate {
        /**
         * Writes only the properties that differ from a freshly built dialog, as statements that
         * call the public setters when decoded. getMainOffset may notify the old instance's panel
         * of a changed offset.
         */
        protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
            TeachDialog oldTeach = (TeachDialog)oldInstance;
            TeachDialog newTeach = (TeachDialog)newInstance;
            
            String oldType = oldTeach.getTeachType();
            if (!oldType.equals(newTeach.getTeachType())) {
                out.writeStatement(new Statement(oldInstance, "setType", new Object[] {oldType}));
            }

            String oldWhich = oldTeach.getWhich();
            if (!oldWhich.equals(newTeach.getWhich())) {
                out.writeStatement(new Statement(oldInstance, "setWhich", new Object[] {oldWhich}));
            }

            Point oldRo = oldTeach.getMainOffset();
            if (!oldRo.equals(newTeach.getMainOffset())) {
                out.writeStatement(new Statement(oldInstance, "setMainOffset",
                    new Object[] {
                        new Integer(oldRo.x),
                        new Integer(oldRo.y) }));
            }
        }
    }

    // Option Handler for TeachDialog

    private class OptionsHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            MainScriptPanel rf = mainScriptPanel;
            if (rf == null) {
                return;
            }

            // The cast holds because only the four radio buttons are registered with this handler.
            JRadioButton rb = (JRadioButton)e.getSource();

            TeachPanel tp = pnlTeach;

            if (rb == tp.rbTypeMove) {
                rf.teachTypeChanged(MOVE);
            } else if (rb == tp.rbTypeJump) {
                rf.teachTypeChanged(JUMP);
            } else if (rb == tp.rbWhichAll) {
                rf.teachWhichChanged(ALL_SERVOS);
            } else if (rb == tp.rbWhichMoved) {
                rf.teachWhichChanged(MOVED_SERVOS);
            }
        }
    }

    // Rotate Servos Handler for TeachDialog

    private class RotateButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JButton btn = (JButton)e.getSource();

            boolean rotateRight = (btn == pnlTeach.btnRight);

            int numSrv = pnlTeach.movedServos.length;

            // Servo ids are 1-based and wrap around. With 8 servos, rotating right from 1 gives 8,
            // and rotating left from 8 gives 1.
            int newFirst = pnlTeach.getFirstServoId() + (rotateRight ? -1 : 1);

            if (newFirst < 1) {
                newFirst = numSrv;
            } else if (newFirst > numSrv) {
                newFirst = 1;
            }

            setFirstServoId(newFirst);
        }
    }
}
