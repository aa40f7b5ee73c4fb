/*
 * Turns one slice of script source into a typed command object. createCmd trims whitespace from
 * the [startPos, endPos) range of src and tests the keyword without regard to case. "macro" starts
 * a definition and "end" closes one. "wait" and "pause" carry a value. A fixed list of prefixes
 * becomes a native command; these are matched by prefix alone, so "movex" also counts. Any other
 * text is read as a reference to a named macro with an optional repeat count. A blank slice yields
 * null.
 */
package com.altavio.usbor;

import com.altavio.internal.RbxUtil;

class ScriptCmd {
    String text;
    int startPos;
    int endPos;
    int line;
    int col;
    /**
     * The constructor never sets this, so it stays 0 (TYPE_Empty) unless changed elsewhere.
     */
    int type;

    static final int TYPE_Empty = 0,
                     TYPE_Native = 1,
                     TYPE_MacroDef = 2,
                     TYPE_MacroEnd = 3,
                     TYPE_MacroRef = 4,
                     TYPE_Wait = 5;

    protected ScriptCmd(String text, int startPos, int endPos, int line, int col) {
        this.text = text;
        this.startPos = startPos;
        this.endPos = endPos;
        this.line = line;
        this.col = col;
    }

    static ScriptCmd createCmd(String src, int startPos, int endPos, int line, int col) {
        // Move start and end points to nearest non-whitespace char
        int start = startPos, end = endPos;
        // Advances start past each leading whitespace char; if the whole range is blank, start
        // ends equal to end.
        for (int i = start; i < end; i++) {
            char c = src.charAt(i);
            if (!Character.isWhitespace(c))
                break;
            start = i + 1;
        }
        // Pulls end back over trailing whitespace but never past start; e.g. "  go  " with range
        // 0..6 gives start 2 and end 4, so the text is "go".
        for (int i = end; i > 0; i--) {
            if (i <= start)
                break;
            char c = src.charAt(i-1);
            if (!Character.isWhitespace(c))
                break;
            end = i - 1;
        }
        if (start > end)
            start = end;
        String text = src.substring(start, end);
        String lcText = text.toLowerCase();

        // Parse command string
        ScriptCmd result;
        if (text.length() == 0)
            result = null;
        else if (lcText.startsWith("macro") && (lcText.length() == 5 || lcText.charAt(5) == ' ' || lcText.charAt(5) == '\t')) {
            // Skips the blanks after the keyword; the name is cut from text, not lcText, so its
            // case is kept: "MACRO  Fwd" gives "Fwd", and a bare "macro" gives an empty name.
            int i = 5;
            for (; i < lcText.length(); i++) {
                char c = lcText.charAt(i);
                if (c != ' ' && c != '\t')
                    break;
            }
            String macroName = text.substring(i);
            result = new MacroDefCmd(text, start, end, line, col, macroName);
        }
        else if (lcText.equalsIgnoreCase("end"))
            result = new MacroEndCmd(text, start, end, line, col);
        else if (lcText.startsWith("wait") && (lcText.length() == 4 || lcText.charAt(4) == ' ' || lcText.charAt(4) == '\t')) {
            // The wait value keeps its leading blank, e.g. "wait 15" gives " 15".
            String waitVal = text.substring(4);
            result = new WaitCmd(text, start, end, line, col, waitVal);
        }
        else if (lcText.startsWith("pause") && (lcText.length() == 5 || lcText.charAt(5) == ' ' || lcText.charAt(5) == '\t')) {
            // As with wait, the pause value keeps its leading blank.
            String waitVal = text.substring(5);
            result = new PauseCmd(text, start, end, line, col, waitVal);
        }
        else if (lcText.startsWith("move") || lcText.startsWith("jump") || lcText.startsWith("minpos") ||
                lcText.startsWith("maxpos") || lcText.startsWith("initpos") || lcText.startsWith("p0pos") ||
                lcText.startsWith("maxspd") || lcText.startsWith("accel") || lcText.startsWith("decel") ||
                lcText.startsWith("accdec") || lcText.startsWith("digout") || lcText.startsWith("power") ||
                lcText.startsWith("invert") || lcText.startsWith("restart"))
            result = new NativeCmd(text, start, end, line, col);
        else {
            int repeatCount;
            // Only a space splits name from count; "fwd 3" gives name "fwd" and count 3, "fwd x"
            // fails to parse and falls back to 1, and a tab does not split, so "fwd\t3" becomes a
            // single name.
            int spaceLoc = text.indexOf(' ');
            if (spaceLoc != -1)
                try { repeatCount = RbxUtil.parseInt(text.substring(spaceLoc + 1)); }
                catch (NumberFormatException ex) { repeatCount = 1; }
            else {
                // With no space, the whole text is the macro name and it runs once.
                spaceLoc = text.length();
                repeatCount = 1;
            }
            String macroName = text.substring(0, spaceLoc);
            result = new MacroRefCmd(text, start, end, line, col, macroName, repeatCount);
        }
        return result;
    }

    public String toString() { return text; }
}
