package com.altavio.usbor;

import com.altavio.internal.ParseError;

/** Represents a pause command.
 *  NOTE: 'pause()' is a deprecated way of calling 'wait()'.
 */
class PauseCmd extends WaitCmd
{
    PauseCmd(String rawCmd, int cmdStartIndex, int rawCmdEndIndex, int lineNum,
                                    int column, String waitVal)
    {
        super(rawCmd, cmdStartIndex, rawCmdEndIndex, lineNum, column, waitVal);
    }

    //Overrides the one in WaitCmd; pause is reported as replaced by wait.
    ParseError getWaitErr()
    {
        // Always reported as replaced by wait, whatever the wait value is.
        return ParseError.WAIT_REPLACES_PAUSE;
    }

    //Overrides the one in WaitCmd and returns the error token.
    String getWaitErrToken()
    {
        // No single token is blamed; the error covers the whole command.
        return "";
    }
    //Overrides the one in WaitCmd and returns the error token index within a line.
    int getWaitErrTokenCol()
    {
        return 0;
    }

    //Overrides the one in WaitCmd and returns the syntax status.
    boolean isSyntaxOk()
    {
        // Always false, so every pause command is flagged even when its value is well formed.
        return false;
    }
}
