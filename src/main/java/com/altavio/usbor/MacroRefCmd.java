package com.altavio.usbor;

/** Represents a macro reference, or use, of a macro within a script. */
class MacroRefCmd extends ScriptCmd
{
    String macroName;   //name of the macro
    int macroIter;      //num iterations of macro

    /**
     * Type 4; the name and iteration count are stored as given, with no check here.
     */
    MacroRefCmd(String rawCmd, int cmdStartIndex, int rawCmdEndIndex, int lineNum,
                                    int column, String name, int numIter)
    {
        super(rawCmd, cmdStartIndex, rawCmdEndIndex, lineNum, column);
        macroName = name;
        macroIter = numIter;

        type = TYPE_MacroRef;
    }

    int getMacroIter()
    {
        return macroIter;
    }

    String getMacroName()
    {
        return macroName;
    }
}
