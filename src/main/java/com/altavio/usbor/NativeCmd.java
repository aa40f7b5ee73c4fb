/*
 * Marks a script command as native by setting its type to TYPE_Native; everything else comes from
 * ScriptCmd.
 */
package com.altavio.usbor;

/** Represents a native command.
 */
class NativeCmd extends ScriptCmd
{

    NativeCmd(String rawCmd, int cmdStartIndex, int rawCmdEndIndex, int lineNum, int column)
    {
        super(rawCmd, cmdStartIndex, rawCmdEndIndex, lineNum, column);

        type = TYPE_Native;
    }
}
