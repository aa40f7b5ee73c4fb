package com.altavio.nexway.gui;

import java.awt.Component;

/**
 * The default gui for Nexway Pods.
 */
public class DefaultPodGui extends PodGui
{
    /**
     * Constructs a DefaultPodGui.
     */
    public DefaultPodGui ()
    {
        super();
        setRoot(createComponentTree());
    }

    /**
     * Builds a fresh RbxSplitPane as the root of the pod's component tree.
     */
    private Component createComponentTree ()
    {
        return new RbxSplitPane();
    }
}
