package com.altavio.usbor;

/** Represents the end of a macro definition. */
class MacroEndCmd extends ScriptCmd
{
    /**
     * Type 3 carries no name and marks where a macro definition ends.
     */
    MacroEndCmd(String rawCmd, int cmdStartIndex, int rawCmdEndIndex, int lineNum, int column)
    {
        super(rawCmd, cmdStartIndex, rawCmdEndIndex, lineNum, column);

        type = TYPE_MacroEnd;
    }
}
