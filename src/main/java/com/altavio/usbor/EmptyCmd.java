package com.altavio.usbor;

/** Represents an empty line or comment.
 *  NOTE: it's an empty command even if it contains characters as long
 *  as those characters are ignored (e.g., '//').
 */
class EmptyCmd extends ScriptCmd
{

    /**
     * Type code 0 separates this from native (1) and macro (2-4) commands.
     */
    EmptyCmd(String rawCmd, int cmdStartIndex, int rawCmdEndIndex, int lineNum, int column)
    {
        super(rawCmd, cmdStartIndex, rawCmdEndIndex, lineNum, column);

        type = TYPE_Empty;
    }
}
