/*
 * Shows one script's text read-only and tags it with a sequence number, a rep string and a mod
 * value. setAssignedScript stores the tags and fills the text and status line, and
 * isAssignedScript lets callers match the shown script by mod alone or by sequence and rep. A
 * navigation filter drops caret moves unless user highlighting is on or systemCaretChange is set.
 */
package com.altavio.nexway.gui;

import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

public class ScriptAssignedPanel extends BasicTextPanel {

    private int scriptMod;
    private String scriptRep;

    private int scriptSeq;

    private boolean userHighlightEnable = true;

    public ScriptAssignedPanel() {
        scriptSeq = 0;

        scriptRep = "";

        scriptMod = 0;

        // If setup fails, the stack trace is printed and the panel is still built.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getScriptName() {
        return getStatusText();
    }

    public String getScriptRep() {
        return scriptRep;
    }

    public int getScriptSeq() {
        return scriptSeq;
    }

    public String getScriptText() {
        return textArea.getText();
    }

    public boolean isAssignedScript(int mod) {
        return (scriptMod == mod);
    }

    public boolean isAssignedScript(int seq, String rep) {
        return (scriptSeq == seq && scriptRep.equals(rep));
    }

    private void jbInit() throws Exception {

        textArea.setCaret(new RbxCaret());
        textArea.setEditable(false);
        textArea.setNavigationFilter(new NavHandler());

    }

    public void setAssignedScript(String scriptText, String scriptName, int seq, String rep, int mod) {

        scriptSeq = seq;
        // Null rep is stored as "", so isAssignedScript(seq, null) still returns false.
        scriptRep = (rep != null ? rep : "");
        scriptMod = mod;

        setText(scriptText);
        setStatusText(scriptName);
    }

    public void setUserHighlightEnabled(boolean enable) {
        userHighlightEnable = enable;
    }

    private class NavHandler extends NavigationFilter {

        public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {

            // When blocked, the caret and selection stay where they are.
            if (userHighlightEnable || systemCaretChange) {
                super.moveDot(fb, dot, bias);
            }

        }

        public void setDot(FilterBypass fb, int dot, Position.Bias bias) {

            if (userHighlightEnable || systemCaretChange) {
                super.setDot(fb, dot, bias);
            }
        }

    }

}
