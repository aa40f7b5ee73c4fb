/*
 * Turns the argument of a wait script command into a delay in milliseconds. It also keeps the
 * number's text and column for error reporting. The constructor skips leading spaces and tabs and
 * parses the rest as tenths of a second, multiplying by 100. Text that fails to parse stores -1,
 * which makes isSyntaxOk false.
 */
package com.altavio.usbor;

import com.altavio.internal.ParseError;
import com.altavio.internal.RbxUtil;

class WaitCmd 
    extends ScriptCmd {

    private final int waitCountMs;
    private final String waitErrToken;
    private final int waitErrTokenCol;

    WaitCmd(
        String script, 
        int start, 
        int end, 
        int lineno, 
        int column, 
        String waitVal) {
        super(script, start, end, lineno, column);

        int strLen = waitVal.length();

        // skip to the start of the number
        int nw;
        // Example: waitVal "  12" stops at nw = 2, so sWaitCount is "12" and the wait is 1200 ms.
        for (nw = 0; nw < strLen; ++nw) {
            char c = waitVal.charAt(nw);
            if (c != ' ' && c != '\t') break;
        }
        // When the value is all blanks, the token becomes the whole string and the column is not
        // shifted.
        if (nw == strLen) nw = 0;

        // get the wait count (in tenths of a second)
        String sWaitCount = waitVal.substring(nw);
        this.waitErrToken = sWaitCount;
        // Example: column 10 with two skipped blanks gives 16.
        this.waitErrTokenCol = column + 4 + nw;
        int wc;
        try {
            wc = RbxUtil.parseInt(sWaitCount) * 100;
        } catch (NumberFormatException ex) {
            wc = -1;
        }
        this.waitCountMs = wc;
        type = TYPE_Wait;

    }

    int getWaitCountMs() {
        return waitCountMs;
    }

    /**
     * Only one error kind is reported, whatever the bad text was.
     */
    ParseError getWaitErr() {
        return ParseError.INVALID_NUMBER;
    }

    String getWaitErrToken() {
        return waitErrToken;
    }

    int getWaitErrTokenCol() {
        return waitErrTokenCol;
    }

    boolean isSyntaxOk() {
        return waitCountMs >= 0;
    }

}
