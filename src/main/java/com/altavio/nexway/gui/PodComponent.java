package com.altavio.nexway.gui;

import com.altavio.nexway.Pod;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PersistenceDelegate;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Base class for panels displayed in a PodPanel. It provides means
 * by which build/destroy operations can be performed at the 
 * right time.
 * <p>
 * This base class does nothing - override the ones you need.
 * 
 * @see     com.altavio.nexway.gui.PodPanel
 */
public class PodComponent extends JPanel {
    /**
     * Both getMinimumSize and getPreferredSize clamp each dimension to at least these values; for
     * example, a preferred size of 5x100 becomes 20x100.
     */
    public static final int MIN_HEIGHT = 20;
    public static final int MIN_WIDTH = 20;

    /**
     * Class that listens for changes in ancestry and forwards those
     * changes to the enclosing PodPanel. This is designed to support
     * writing components that work both top-level, and embedded in
     * a pod panel
     */
    private class AncestorHandler implements AncestorListener {
        /**
         * Finds the nearest PodPanel above this component each time an ancestor is added. If the
         * result equals the current root, including both being null, nothing happens.
         */
        public void ancestorAdded(AncestorEvent event) {
            PodPanel oldPodPanel = rootPodPanel;
            PodPanel newPodPanel = (PodPanel)SwingUtilities.getAncestorOfClass(
               PodPanel.class, PodComponent.this);
            
            if (newPodPanel != oldPodPanel) {
                if (oldPodPanel != null) {
                    // Moving straight from one PodPanel to another is refused; ancestorRemoved
                    // must clear rootPodPanel first.
                    throw new RuntimeException("Multiple root pod panels.");
                }
                
                // Assigned before the callbacks so getRootPodPanel already returns the new panel
                // inside podComponentAdded and podChanged.
                rootPodPanel = newPodPanel;
                if (newPodPanel != null) {
                    newPodPanel.podComponentAdded(PodComponent.this);
                    // Runs after the panel has registered this component, so podChanged sees a
                    // fully attached component.
                    setPod(newPodPanel.getPod());
                }
            }
        }
        
        public void ancestorMoved(AncestorEvent event) {}
        
        /**
         * The PodPanel is looked up from the ancestor being removed, not from this component.
         * Cleanup happens only when that lookup matches the current root.
         */
        public void ancestorRemoved(AncestorEvent event) {
            // The container that is being removed
            Container removedCont = event.getAncestor();
            PodPanel removedPodPanel = (PodPanel)SwingUtilities.getAncestorOfClass(
               PodPanel.class, removedCont);
               
            if (removedPodPanel == rootPodPanel) {
                // Cleared before notifying, so getRootPodPanel returns null during
                // podComponentRemoved and podChanged(old, null).
                rootPodPanel = null;
                if (removedPodPanel != null) {
                    removedPodPanel.podComponentRemoved(PodComponent.this);
                    setPod(null);
                }
            }
        }
        
    }
    
    /**
     * Class that takes care of popping up the menu when appropriate mouse
     * button is pressed.
     */
    private class PopupMouseHandler extends MouseAdapter {
        /**
         * Acts only for the right button and only while a popup is set.
         */
        private void maybeShowPopup(MouseEvent e) {
            if (popup != null && SwingUtilities.isRightMouseButton(e)) {
                Component c = e.getComponent();
                
                // JPopupMenu.show needs the invoker on screen, so events from hidden components
                // are dropped.
                if (c.isShowing()) {
                    // Coordinates are relative to the component that received the event. That may
                    // be a child registered through listenForPopupTrigger.
                    popup.show(c, e.getX(), e.getY());
                }
            }
        }
        
        /**
         * The popup opens on release only; presses are ignored.
         */
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
    }

    /** The popup menu that will be displayed when the pod panel is right-clicked */
    private PodComponentPopup popup = null;
    
    /** Adapter that pops up the menu when the right mouse button is pressed */
    private PopupMouseHandler mouseHandler = new PopupMouseHandler();
    
    /** The root pod panel that this component is contained in, if any,
        or null */
    private PodPanel rootPodPanel = null;
    
    /** The pod that is used to source information for and operate on */
    private Pod pod = null;
    
    /** The next call to isValidateRoot() should return true */
    private boolean fullRevalidate = true;
    
    public PodComponent() {
        super();
        rbxInit();
    }

    /**
     * Changes the given Dimension in place and returns that same object.
     */
    private Dimension enforceMinimumSize(Dimension d) {
        d.width = Math.max(d.width, MIN_WIDTH);
        d.height = Math.max(d.height, MIN_HEIGHT);
        return d;
    }
    
    /**
     * Returns a persistence delegate that can be used to store the layout for
     * this component. The default implementation returns a PodComponentLayoutDelegate.
     * <p>
     * Override this if you need to customize the stored layout
     * 
     * @return A PersistenceDelegate for this pod component
     */
    public PersistenceDelegate getLayoutDelegate() { 
        return new PodComponentLayoutDelegate();
    }
    
    /** 
     * Returns the minimum size enforced by the split logic.
     *
     * @see #MIN_WIDTH
     * @see #MIN_HEIGHT
     */
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        return enforceMinimumSize(d);
    }

    /**
     * Returns the pod that this component is part of.
     * 
     * @return The pod or null if no pod is available.
     */
    public final Pod getPod() {
        return pod;
    }
    
    /**
     * Returns the ID under which this component will be stored into
     * the session. The default returns the name of this class.
     * Override this if you want a custom ID.
     * 
     * @return A string which identifies this component in saved sessions
     */
    public String getPodComponentId() { 
        return getClass().getName(); 
    } 
    
    /**
     * Returns the popup menu that will be displayed on the pod panel.
     * 
     * @see #setPopupMenu
     *
     * @return    The popup menu or null
     */
    protected PodComponentPopup getPopupMenu() {
        return popup;
    }
    
    /** 
     * Returns the preferred size enforced by the split logic.
     *
     * @see #MIN_WIDTH
     * @see #MIN_HEIGHT
     */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return enforceMinimumSize(d);
    }
      
    /**
     * Returns the PodPanel that contains this component. If this
     * panel is not contained in a pod panel, returns null
     * 
     * @return The root PodPanel or null
     */
    protected PodPanel getRootPodPanel() {
        return rootPodPanel;
    }
    
    /**
     * Gets the information about this component that should be saved as part of 
     * the session. The default implementation does nothing and returns null.
     * 
     * @return An object array containing information to store to restore this component 
     *         later or null
     */
    public Object[] getSessionInfo() {
        return null;
    }

    /**
     * Gets the logical weight of this component for the initial 
     * split pass. Bigger values ask for a bigger share of the layout;
     * a negative value means the weight is ignored and the default
     * split is used. The default implementation returns -1.
     * 
     * @return The relative weight of this component, or a negative value
     */
    protected int getSplitWeight() {
        return -1;
    }
    
    /**
     * Returns whether the panel has a pod associated with it. If this
     * returns false, operations on the pod will throw NullPointerExceptions and
     * should be prevented.
     * 
     * @return True if a pod is available, false otherwise.
     */
    public final boolean isPodAvailable() {
        return pod != null;
    }
    
    /**
     * Sets the container to only revalidate itself (not its root parent for example
     * if it is a root itself) for a not full revalidation.<P>
     * 
     * Returns true if this is not a full revalidation, i.e. if it is
     * one where only the container being validated is invalidated.
     * That is necessary for the container being reshaped due to
     * a split, since then its root parents will not need to be laid
     * out. 
     * 
     * @see #notifySizeWillChange
     */
    public boolean isValidateRoot() {
        // One-shot flag: every call clears fullRevalidate. After construction or
        // notifySizeWillChange, the next call returns false, so invalidation passes above this
        // component once. Every later call returns true until the flag is set again.
        boolean validateRoot = !fullRevalidate;
        fullRevalidate = false;
        return validateRoot;
    }
    
    /**
     * Listens for popups on the specified component. This may be necessary
     * if that component is a child and does not propagate mouse events
     * to its parents
     * 
     * @param c The component for which to listen
     */
    protected void listenForPopupTrigger(Component c) { 
        c.addMouseListener(mouseHandler); 
    }
    
    /**
     * Notifies the root pod panel that its layout has changed. This method
     * should be called every time the root panel should serialize its
     * layout. For example, if an object containing a Pod Component is 
     * modified in such a way that should be part of the user session, 
     * then the modification should be followed by a call to this method.
     */
    protected void notifyPodPanelLayoutChanged() {
        if (rootPodPanel != null) {
            rootPodPanel.podComponentLayoutChanged(this);
        }
    }
    
    /**
     * Call when a pod panel component decides to alter its size. This notification
     * is used to trigger a revalidate for the pod panel component being changed
     * to ensure that only the component is revalidated instead of the entire
     * root pod panel. This is important for contained components to not change
     * their sizes during layout operations as a result to trigger a re-layout
     * operation for the entire window.
     */
    protected void notifySizeWillChange() {
        // Set before revalidate() so the isValidateRoot check made during this revalidation
        // returns false and lets it reach the enclosing containers.
        fullRevalidate = true;
        revalidate();
        repaint();
    }
    
    /**
     * Packs the pod panel that this component is part of or itself if it
     * is not part of a pod panel
     */
    public void pack() {
        // With no pod panel, the window is packed instead. Outside any window, nothing happens.
        if (rootPodPanel != null) {
            rootPodPanel.pack(true);
        } else {
            Window w = SwingUtilities.windowForComponent(this);
            if (w != null) {
                w.pack();
            }
        }
    }
    
    /**
     * Called when the pod associated with this panel was changed.
     * System invariant: If called because the panel was added to a panel
     * context (i.e. the hierarchy of this class changed), oldPod == null.
     * If called for the case of the removal, newPod == null.
     * This method is called in all cases where the pod actually 
     * changed, for example if both the old and the new pods are non-null.
     * <p>
     * The default implementation does nothing and should 
     * be overridden in derived classes.
     * 
     * @param oldPod The old pod this component was part of or null
     * @param newPod The pod this component is now part of or null
     */
    protected void podChanged(Pod oldPod, Pod newPod) { }
    
    private void rbxInit() {
        // Setting a popup here also registers mouseHandler on this component. The popup targets
        // this component.
        setPopupMenu(new PodComponentPopup(this));
        addAncestorListener(new AncestorHandler());
    }
    
    /**
     * Called when a restore occurs. The default implementation does nothing.
     *
     * @param info The object array initially returned with getSessionInfo()
     */
    public void restoreSession(Object[] info) {
    }
    
    /**
     * Sets the pod for this pod panel. Generally, sub-classes should override podChanged().
     * You should invoke this method if you create custom components.
     * 
     * @param newPod The pod to associate with this panel or null
     * 
     * @see #podChanged
     */
    public final void setPod(Pod newPod) {
        // The field is updated before podChanged, so getPod() inside the callback already returns
        // newPod. Pods are compared by identity, and setting the same pod again fires nothing.
        Pod oldPod = pod;
        pod = newPod;
        if (newPod != oldPod) 
            podChanged(oldPod, newPod);
    }

    /**
     * Associates a popup menu with this component. This is necessary if
     * you want a context menu. There is a default set, which you can use
     * as a leading template for your own menus.
     * 
     * @param p The popup menu to associate with this component or null
     *          to remove any previously specified menu.
     * 
     * @see #getPopupMenu
     * @see com.altavio.nexway.gui.PodComponentPopup
     */
    protected void setPopupMenu(PodComponentPopup p) {
        // The listener is added only on a null to non-null change and removed only on the reverse.
        // Swapping one menu for another therefore never registers mouseHandler twice.
        if (popup == null && p != null)
            addMouseListener(mouseHandler);
        if (popup != null && p == null)
            removeMouseListener(mouseHandler);
        popup = p;
    }
    
}
