package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This is the default popup that can be set on a pod panel. Derived
 * classes may alter <i>this</i> instance or simply construct their own
 * PodComponentPopup. Most convenient is to simply alter <i>this</i>
 * instance.
 * 
 */
public class PodComponentPopup extends JPopupMenu {
    /**
     * Performing the replacement depends on the replacement class having
     * an empty constructor. If not, the replacement operation will not
     * succeed and throw an exception.
     */
    private static class ReplaceMenuItem extends JMenuItem {
        private final Class clazz;
        
        ReplaceMenuItem(String text, Class replacementClass) { 
            super(text); 
            clazz = replacementClass;
        }
        
        Class getReplacementClass() {
            return clazz;
        }
    }

    private class PopupVisibleHandler implements PopupMenuListener {
        public void popupMenuCanceled(PopupMenuEvent e){}
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}
        /**
         * Runs before each showing. The Main Script entry is enabled only when the root panel
         * allows another MainScriptPanel. Without a target or a root panel, the item keeps its
         * previous enabled state.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            if (targetComponent != null) {
                PodPanel rootPodPanel = targetComponent.getRootPodPanel();
                if (rootPodPanel != null) {
                    boolean allowMainScript = rootPodPanel.isNewComponentAllowed(MainScriptPanel.class);
                    miReplaceMainScript.setEnabled(allowMainScript);
                }
            }
        }
    }
    /**
     * Handler that actually performs the split operation
     */
    private class SplitHandler implements ActionListener { 
        /**
         * The source is matched by identity against the four split items; any other source is
         * ignored.
         */
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem)e.getSource();
            int dir;
            if (mi == miSplitWest)
                dir = SwingConstants.WEST;
            else if (mi == miSplitEast)
                dir = SwingConstants.EAST;
            else if (mi == miSplitNorth)
                dir = SwingConstants.NORTH;
            else if (mi == miSplitSouth)
                dir = SwingConstants.SOUTH;
            else
                return;
            PodGuiUtils.splitComponent(targetComponent, dir);
        }
    }
    
    private class ReplaceHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The cast relies on this handler being attached only to ReplaceMenuItem instances, as
            // done in initHooks.
            ReplaceMenuItem mi = (ReplaceMenuItem)e.getSource();
            Class clazz = mi.getReplacementClass();
            try {
                PodGuiUtils.replaceComponent(targetComponent, clazz);
            }
            catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
            catch (InstantiationException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private JMenuItem miCancel = new JMenuItem("Cancel");
    private JMenuItem miRemove = new JMenuItem("Remove This Panel");
    private JMenuItem miPack = new JMenuItem("Pack Window");
    
    private JMenu menuSplit = new JMenu("Split This Panel");
    private JMenuItem miSplitNorth = new JMenuItem("Up"),
                      miSplitSouth = new JMenuItem("Down"),
                      miSplitWest = new JMenuItem("Left"),
                      miSplitEast = new JMenuItem("Right");
    private JMenu menuReplace = new JMenu("Replace With");
    // The panel for which the context menu is currently open
    private PodComponent targetComponent;

    // Replacement items
    private ReplaceMenuItem miReplaceMainScript 
        = new ReplaceMenuItem("Main Script", MainScriptPanel.class),
    miReplaceQuickScript 
        = new ReplaceMenuItem("Quick Script", QuickScriptPanel.class),
    miReplaceServoProp 
        = new ReplaceMenuItem("Servo Properties", ServoPropPanel.class),
    miReplaceDigout 
        = new ReplaceMenuItem("Digouts", DigoutPanel.class),
    miReplaceSensor 
        = new ReplaceMenuItem("Sensors", SensorPanel.class),
    miReplacePodAction 
        = new ReplaceMenuItem("Pod Action", PodActionPanel.class),
    miReplaceError 
        = new ReplaceMenuItem("Error Log", ErrorPanel.class),
    miReplacePodLog 
        = new ReplaceMenuItem("Pod Event Log", PodLogPanel.class),
    miReplaceEmpty 
        = new ReplaceMenuItem("Empty Filler", EmptyPanel.class);
                        

    /**
     * Creates a popup with no target. Pack and the visibility handler then skip their work, while
     * split, replace and remove pass null to PodGuiUtils.
     */
    public PodComponentPopup() {
        this(null);
    }
    
    /**
     * Creates a new popup for the passed panel. This is for the case where
     * an absolutely new popup is needed, to replace the predefined one.
     * 
     * @param thePanel The panel that will own this menu. The menu will
     *                 be displayed on this panel
     */
    public PodComponentPopup(PodComponent thePanel) {
        super();

        // Items are built and wired before the target is set, so a popup without a target still
        // has the full menu.
        jbInit();
        setTargetComponent(thePanel);
    }
    
    /**
     * Adds the given component before the stock item for
     * cancel.
     * 
     * @param newItem The component to insert
     */
    protected void addBeforeCancelItem(JComponent newItem) {
        // Inserting at Cancel's index places the new item directly above it. If Cancel is no
        // longer in the menu, the index is -1 and the item goes to the top.
        int cancelLoc = getComponentIndex(miCancel);
        if (cancelLoc < 0)
            cancelLoc = 0;
        
        insert(newItem, cancelLoc);
    }
    
    /**
     * Adds the given component before the stock item for
     * split.
     * 
     * @param newItem The component to insert
     */
    protected void addBeforeSplitItem(JComponent newItem) {
        // With the default layout the Split menu comes first, so items added here appear at the
        // top of the popup.
        int splitLoc = getComponentIndex(menuSplit);
        if (splitLoc < 0)
            splitLoc = 0;
            
        insert(newItem, splitLoc);
    }
    
    /**
     * Initializes the configuration state: mnemonics and icons
     * of the menu items.
     */
    private void initConfig() {
        // Mnemonics only need to be unique within one menu level. The top level uses S, R, E, B,
        // C, the Split submenu N, S, W, E, and the Replace submenu R, A, S, D, N, P, E, L, M.
        menuSplit.setMnemonic(KeyEvent.VK_S);
        menuReplace.setMnemonic(KeyEvent.VK_R);
        miRemove.setMnemonic(KeyEvent.VK_E);
        miPack.setMnemonic(KeyEvent.VK_B);
        miCancel.setMnemonic(KeyEvent.VK_C);
        
        miSplitNorth.setIcon(RbxImages.icnUpRecord);
        miSplitSouth.setIcon(RbxImages.icnDownRecord);
        miSplitWest.setIcon(RbxImages.icnPrevRecord);
        miSplitEast.setIcon(RbxImages.icnNextRecord);
        
        miSplitNorth.setMnemonic(KeyEvent.VK_N);
        miSplitSouth.setMnemonic(KeyEvent.VK_S);
        miSplitWest.setMnemonic(KeyEvent.VK_W);
        miSplitEast.setMnemonic(KeyEvent.VK_E);
        
        miReplaceMainScript.setMnemonic(KeyEvent.VK_R);
        miReplaceQuickScript.setMnemonic(KeyEvent.VK_A);
        miReplaceServoProp.setMnemonic(KeyEvent.VK_S);
        miReplaceDigout.setMnemonic(KeyEvent.VK_D);
        miReplaceSensor.setMnemonic(KeyEvent.VK_N);
        miReplacePodAction.setMnemonic(KeyEvent.VK_P);
        miReplaceError.setMnemonic(KeyEvent.VK_E);
        miReplacePodLog.setMnemonic(KeyEvent.VK_L);
        miReplaceEmpty.setMnemonic(KeyEvent.VK_M);
        
    }
    
    /**
     * Initializes the default state.
     */
    private void initDefaults() {
    }
    
    private void initHooks() {
        // Listen to popup menu items
        ActionListener splitAdapter = new SplitHandler();
        miSplitWest.addActionListener(splitAdapter);
        miSplitEast.addActionListener(splitAdapter);
        miSplitNorth.addActionListener(splitAdapter);
        miSplitSouth.addActionListener(splitAdapter);
        
        // One handler serves every Replace item; the class to create comes from the item that
        // fired.
        ActionListener replaceAdapter = new ReplaceHandler();
        miReplaceMainScript.addActionListener(replaceAdapter);
        miReplaceQuickScript.addActionListener(replaceAdapter);
        miReplaceServoProp.addActionListener(replaceAdapter);
        miReplaceDigout.addActionListener(replaceAdapter);
        miReplaceSensor.addActionListener(replaceAdapter);
        miReplacePodAction.addActionListener(replaceAdapter);
        miReplaceError.addActionListener(replaceAdapter);
        miReplacePodLog.addActionListener(replaceAdapter);
        miReplaceEmpty.addActionListener(replaceAdapter);
        
        miRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // targetComponent is read when the item fires and may be null.
                PodGuiUtils.removeComponent(targetComponent);
            }
        });
        
        miPack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(targetComponent!=null) targetComponent.pack();
            }
        });
        
        addPopupMenuListener(new PopupVisibleHandler());
    }
    
    /**
     * This order, Split, Replace, Remove, separator, Pack, separator, Cancel, is what
     * addBeforeSplitItem and addBeforeCancelItem insert relative to.
     */
    private void initLayout(){
        menuSplit.add(miSplitNorth);
        menuSplit.add(miSplitSouth);
        menuSplit.add(miSplitWest);
        menuSplit.add(miSplitEast);

        menuReplace.add(miReplaceMainScript);
        menuReplace.add(miReplaceQuickScript);
        menuReplace.add(miReplaceServoProp);
        menuReplace.add(miReplaceDigout);
        menuReplace.add(miReplaceSensor);
        menuReplace.add(miReplacePodAction);
        menuReplace.add(miReplaceError);
        menuReplace.add(miReplacePodLog);
        menuReplace.add(miReplaceEmpty);
        
        add(menuSplit);
        add(menuReplace);   
        add(miRemove);     
        
        addSeparator();
        add(miPack);
        
        addSeparator();
        add(miCancel);
    }

    private void jbInit() {
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }
	
    /**
     * Returns the component for which this menu is displayed. 
     * 
     * @return The component for current invocation of this popup or null
     */
    protected PodComponent getTargetComponent() {
        return targetComponent;
    }
    
    /**
     * All handlers read targetComponent when they fire. Changing it redirects every action of this
     * popup, including the Main Script enable check.
     */
    protected void setTargetComponent(PodComponent c) {
        targetComponent = c;
    }
    
}
