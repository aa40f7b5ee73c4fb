package com.altavio.usbor;

/** Represents a macro definition. */
class MacroDefCmd extends ScriptCmd
{
    final private String name;      //name of macro that we're defining

    /**
     * Type 2 opens a macro definition with this name; MacroEndCmd, type 3, closes it.
     */
    MacroDefCmd(String rawCmd, int cmdStartIndex, int rawCmdEndIndex, int lineNum, int column,
                                    String name)
    {
        super(rawCmd, cmdStartIndex, rawCmdEndIndex, lineNum, column);
        this.name = name;
        type = TYPE_MacroDef;
    }

    String getMacroName()
    {
        return name;
    }
}
