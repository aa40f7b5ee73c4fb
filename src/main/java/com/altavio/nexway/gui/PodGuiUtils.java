package com.altavio.nexway.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

/**
 * The layout operations of the PodComponent popup: split a panel, replace
 * it with another kind, or remove it. Each works on the panel's slot in its
 * PodGui: the root, or one side of an RbxSplitPane.
 */
public class PodGuiUtils {

    private PodGuiUtils() {
    }

    /**
     * Splits the target's slot between the target and a new EmptyPanel,
     * which goes on the side given by direction (SwingConstants.NORTH,
     * SOUTH, WEST or EAST).
     */
    public static void splitComponent(PodComponent target, int direction) {
        if (target == null) {
            return;
        }
        Container parent = target.getParent();
        boolean vertical = (direction == SwingConstants.NORTH) || (direction == SwingConstants.SOUTH);
        boolean emptyFirst = (direction == SwingConstants.NORTH) || (direction == SwingConstants.WEST);
        EmptyPanel empty = new EmptyPanel();
        RbxSplitPane split = new RbxSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);

        // The target leaves its old parent before it joins the split pane.
        boolean left = takeOut(target);
        PodComponent first = emptyFirst ? empty : target;
        PodComponent second = emptyFirst ? target : empty;
        split.setLeftComponent(first);
        split.setRightComponent(second);
        int w1 = first.getSplitWeight();
        int w2 = second.getSplitWeight();
        // A negative weight keeps the default split.
        if ((w1 >= 0) && (w2 >= 0) && (w1 + w2 > 0)) {
            split.setResizeWeight((double) w1 / (w1 + w2));
        }
        putIn(parent, left, split);
        split.stretchWindow();
    }

    /**
     * Puts a new instance of the class in the target's slot. Nothing
     * happens when the target's PodPanel allows no new component of that
     * class.
     */
    public static void replaceComponent(PodComponent target, Class newClass)
            throws InstantiationException, IllegalAccessException {
        if (target == null) {
            return;
        }
        PodPanel podPanel = target.getRootPodPanel();
        if ((podPanel != null) && !podPanel.isNewComponentAllowed(newClass)) {
            return;
        }
        Component replacement = (Component) newClass.newInstance();
        Container parent = target.getParent();
        boolean left = takeOut(target);
        putIn(parent, left, replacement);
    }

    /**
     * Removes the target. Its sibling takes the place of their split pane;
     * a target at the root leaves an EmptyPanel.
     */
    public static void removeComponent(PodComponent target) {
        if (target == null) {
            return;
        }
        Container parent = target.getParent();
        if (parent instanceof RbxSplitPane) {
            RbxSplitPane split = (RbxSplitPane) parent;
            Component sibling = split.isLeftComponent(target) ? split.getRightComponent() : split.getLeftComponent();
            takeOut(target);
            Container grandParent = split.getParent();
            boolean left = takeOut(split);
            split.remove(sibling);
            putIn(grandParent, left, sibling);
        } else if (parent instanceof PodGui) {
            takeOut(target);
            putIn(parent, true, new EmptyPanel());
        }
    }

    /**
     * Removes c from its parent; returns true if it was the left (or top)
     * component of a split pane.
     */
    private static boolean takeOut(Component c) {
        Container parent = c.getParent();
        boolean left = (parent instanceof RbxSplitPane) && ((RbxSplitPane) parent).isLeftComponent(c);
        if (parent != null) {
            parent.remove(c);
            parent.validate();
        }
        return left;
    }

    /**
     * Puts c in the slot of parent that takeOut emptied.
     */
    private static void putIn(Container parent, boolean left, Component c) {
        if (parent instanceof RbxSplitPane) {
            RbxSplitPane split = (RbxSplitPane) parent;
            if (left) {
                split.setLeftComponent(c);
            } else {
                split.setRightComponent(c);
            }
            split.revalidate();
            split.repaint();
        } else if (parent instanceof PodGui) {
            ((PodGui) parent).setRoot(c);
        }
    }
}
