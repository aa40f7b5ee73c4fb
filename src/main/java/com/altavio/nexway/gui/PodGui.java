package com.altavio.nexway.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JPanel;

/**
 * The layout of a pod window: a tree of RbxSplitPanes whose leaves are
 * PodComponents, under one root component. A new PodGui holds a single
 * EmptyPanel, which the user can right-click to split or replace.
 */
public class PodGui extends JPanel {

    /** The classic layout, an XMLDecoder document shipped beside this class. */
    private static final String CLASSIC_POD_GUI = "classic.rbxPodGui";

    public PodGui() {
        super(new BorderLayout());
        setRoot(new EmptyPanel());
    }

    /**
     * Returns the XMLDecoder document of the classic layout: Main Script,
     * Quick Script, Servo Properties, Digouts, Sensors, Pod Action and
     * Error Log in split panes.
     */
    public static String getClassicPodGui() {
        try {
            InputStream in = PodGui.class.getResourceAsStream(CLASSIC_POD_GUI);
            try {
                return new String(in.readAllBytes(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException("Missing classic pod gui: " + ex.getMessage());
        }
    }

    /**
     * Returns a delegate that writes this layout's whole component tree.
     */
    public PersistenceDelegate getPersistenceDelegate() {
        return new PodGuiPersistenceDelegate();
    }

    public Component getRoot() {
        return (getComponentCount() == 0) ? null : getComponent(0);
    }

    /**
     * Replaces the root component of this layout.
     */
    public void setRoot(Component newRoot) {
        removeAll();
        if (newRoot != null) {
            add(newRoot, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    /**
     * Writes the root of the layout, after registering the delegates that
     * write each split pane and each PodComponent's layout.
     */
    static class PodGuiPersistenceDelegate extends DefaultPersistenceDelegate {

        protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
            PodGui oldGui = (PodGui) oldInstance;
            registerDelegates(oldGui, out);
            out.writeStatement(new Statement(oldInstance, "setRoot", new Object[] { oldGui.getRoot() }));
        }

        private static void registerDelegates(Container ctr, Encoder out) {
            Component[] children = ctr.getComponents();
            for (int ii = 0; ii < children.length; ii++) {
                Component c = children[ii];
                if (c instanceof RbxSplitPane) {
                    out.setPersistenceDelegate(RbxSplitPane.class, new RbxSplitPane.RbxSplitPanePersistenceDelegate());
                    registerDelegates((Container) c, out);
                } else if (c instanceof PodComponent) {
                    out.setPersistenceDelegate(c.getClass(), ((PodComponent) c).getLayoutDelegate());
                }
            }
        }
    }
}
