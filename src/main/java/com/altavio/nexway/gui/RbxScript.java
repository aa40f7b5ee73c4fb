package com.altavio.nexway.gui;

/**
 * <b>RbxScript</b> models content for a script and some of its
 * properties.
 *
 */
public class RbxScript {
    /**
     * Default version for every new script. setVersion can replace it.
     */
    private static final String RBX_SCRIPT_VER_STR = "0.0.8.0";

    /**
     * Null when built with the no-argument constructor.
     */
    String text = null;
    String version = RBX_SCRIPT_VER_STR;

    public RbxScript() {
        this(null);
    }


    public RbxScript(String text) {
        this.text = text;
    }


    public void setText(String newText) {
        text = newText;
    }


    public void setVersion(String newVersion) {
        version = newVersion;
    }

}
