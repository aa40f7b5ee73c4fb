/*
 * Tracks what a pod's script engine is doing and broadcasts it as podScriptingState XML messages.
 * The state covers the action (idle, working or stopping), the main and quick scripts, the wait
 * state, the current script command, pod command start and finish, and the last syntax error. Each
 * mutator updates fields, sets the matching dirty flags and calls triggerPSS. triggerPSS writes
 * only the dirty sections, clears their flags and sends the message to every clerk through
 * pod.cryToAllClerks. Stopping and syntax errors also send a podScriptingException to the current
 * command's clerk, and setIdle and setWorking wake waiting threads through notifyAllWaiting.
 */
package com.altavio.usbor;

import static com.altavio.internal.xml.XmlLits.*;

import com.altavio.internal.ParseError;
import com.altavio.internal.RbxRuntimeException;
import com.altavio.internal.Sync_cp;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.xml.XmlMsgBuilder;

/**
 * Object to keep track of what the USBOR RBX Pod
 * and its sub-device are currently doing.
 *
 */

class PodState extends Sync_cp {

  // ************************************** Static Fields **************************************

  static final int ACTION_IDLE = 0;
  /**
   * These codes are sent unchanged as the code attribute of the action element.
   */
  static final int ACTION_WORKING = 1;
  static final int ACTION_STOPPING = 2;


  // ************************************** Member Fields **************************************

  private int action = ACTION_IDLE;
  /**
   * Each *Dirty flag marks a section that the next triggerPSS must include; triggerPSS clears a
   * flag only once it has written that section.
   */
  private boolean actionDirty = false;

  private boolean mainScriptDirty = false;
  /**
   * Starts non-null so the script lookup methods and triggerPSS can run before setMainScript is
   * ever called.
   */
  private Script mainScript = new Script("", "", "", -1);
  /**
   * Revision number sent as scriptMod, so clients can tell which version of the script a command
   * position or error refers to.
   */
  private int mainScriptMod = 1;

  private boolean quickMode = false;
  private boolean quickScriptDirty = false;
  private Script quickScript = new Script("", "", "", -1);
  private int quickScriptMod = 1;

  private boolean waitDirty = false;
  private boolean waiting = false;
  private int waitCount = 0;
  private int waitMod = 1;

  /**
   * nextScriptCmd is staged by setNextScriptCmd and moved into currScriptCmd by updateCurrCmd once
   * the pod reports a changed command id.
   */
  private ScriptCmd currScriptCmd = null;
  private ScriptCmd nextScriptCmd = null;
  private boolean currScriptCmdDirty = false;

  private boolean podCmdStartDirty = false;
  private AbstractPodCmd currPodCmd = null;

  private boolean podCmdFinishDirty = false;
  /**
   * Holds the command that setWorking or setIdle just replaced, so triggerPSS can report its
   * finish; it is cleared once reported.
   */
  private AbstractPodCmd prevPodCmd = null;

  private boolean errDirty = false;
  /**
   * Starts as an empty command so stuffSyntaxError can read startPos, line and col without a null
   * check.
   */
  private ScriptCmd errScriptCmd = new EmptyCmd("", 0, 0, 0, 0);
  private int errOffset = 0;
  private int errLength = 0;
  private int errCode = ParseError.NO_ERROR.getErrorCode();
  private String errToken = null;

  private final Pod pod;
  /**
   * One builder is reused for every message; every caller of triggerPSS and of the exception
   * messages is synchronized on this object, so its use is serialized.
   */
  private final XmlMsgBuilder msgBuilder = new XmlMsgBuilder();

  // ************************************** Constructor Methods **************************************

  PodState (Pod owningPod) {
    pod =
        owningPod;
  }


  // ************************************** Methods **************************************

  synchronized void beginQuickScriptMode (Script newQuickScript) {
    quickScript = newQuickScript;
    // The increment skips only 0 on wraparound: MAX_VALUE wraps to MIN_VALUE and is kept, while -1
    // + 1 becomes 1, so scriptMod is never 0.
    if (++quickScriptMod == 0) {
      quickScriptMod = 1;
    }
    quickScriptDirty = true;

    // While set, the four lookup methods answer from quickScript instead of mainScript.
    quickMode = true;

    triggerPSS();
  }

  /**
   * Reports the wait command as the current command, together with the wait count and a new
   * waitMod.
   */
  synchronized void beginWaiting (WaitCmd waitCmd, int numWaits) {
    waitCount = numWaits;

    if (++waitMod == 0) {
      waitMod = 1;
    }

    waiting = true;
    waitDirty = true;

    currScriptCmd = waitCmd;
    currScriptCmdDirty = true;

    triggerPSS();
  }

  /**
   * Sends no message; clearing the commands and the mode shows up only in later messages.
   */
  synchronized void endQuickScriptMode () {
    currScriptCmd = null;
    nextScriptCmd = null;

    quickMode = false;
  }

  /**
   * Neither sets waitDirty nor calls triggerPSS, so clients see the cleared wait only when a later
   * message includes the waiting section.
   */
  synchronized void endWaiting () {
    waitCount = 0;
    waiting = false;
  }

  /**
   * Marks every section except podCmdFinish and the error, so the next message carries the full
   * current state; the currCmd and podCmdStart sections are still skipped while their objects are
   * null.
   */
  synchronized void forceFullPSS () {
    podCmdStartDirty = true;
    actionDirty = true;
    mainScriptDirty = true;
    quickScriptDirty = true;
    currScriptCmdDirty = true;
    waitDirty = true;

    triggerPSS();
  }

  /**
   * Not synchronized: reads quickMode and the script references without taking this object's lock.
   */
  ScriptCmd getScriptCmd (int cmdNdx) {
    if (quickMode) {
      return quickScript.getCmd(cmdNdx);
    } else {
      return mainScript.getCmd(cmdNdx);
    }
  }

  int getScriptFirstCmdNdx (int scriptLine) {
    if (quickMode) {
      return quickScript.getFirstCmdNdxOnLine(scriptLine);
    } else {
      return mainScript.getFirstCmdNdxOnLine(scriptLine);
    }
  }

  int getScriptLastCmdNdx (int scriptLine) {
    if (quickMode) {
      return quickScript.getLastCmdNdxOnLine(scriptLine);
    } else {
      return mainScript.getLastCmdNdxOnLine(scriptLine);
    }
  }

  MacroInfo getScriptMacroInfo (String macroName) {
    if (quickMode) {
      return quickScript.getMacroInfo(macroName);
    } else {
      return mainScript.getMacroInfo(macroName);
    }
  }

  synchronized boolean isScriptIdle () {
    return (action == ACTION_IDLE);
  }

  synchronized boolean isScriptStopping () {
    return (action == ACTION_STOPPING);
  }

  synchronized boolean isScriptWorking () {
    return (action == ACTION_WORKING);
  }

  /**
   * Acts only on a real transition; a repeated call sends nothing and wakes no one.
   */
  synchronized void setIdle () {
    if (action != ACTION_IDLE) {
      action = ACTION_IDLE;
      actionDirty = true;

      currScriptCmd = null;
      nextScriptCmd = null;

      // Moving the running command to prevPodCmd lets triggerPSS report its finish in the same
      // message as the idle action.
      prevPodCmd = currPodCmd;
      currPodCmd = null;
      podCmdFinishDirty = true;

      triggerPSS();
      notifyAllWaiting();
    }
  }

  synchronized void setMainScript (Script newMainScript) {
    mainScript = newMainScript;
    if (++mainScriptMod == 0) {
      mainScriptMod = 1;
    }
    mainScriptDirty = true;

    triggerPSS();
  }

  synchronized void setNextScriptCmd (ScriptCmd newNextScriptCmd) {
    nextScriptCmd = newNextScriptCmd;
  }

  /**
   * A second call while already stopping throws; the stopper name is carried in the stopped
   * element.
   */
  synchronized void setStopping (String stopper) {
    if (action == ACTION_STOPPING) {
      throw new RbxRuntimeException("Multiple 'setStopping()' calls.");
    }

    action = ACTION_STOPPING;
    actionDirty = true;

    triggerPSS();

    // Dump the error message through the current PodCmd clerk
    msgBuilder.openMsg()
      .beginOpenElem(TAG_podScriptingException)
          .attrInt(ATTR_podId, pod.getId())
      .endOpenElem()
        .beginOpenElem(TAG_stopped)
            .attrStr(ATTR_stopper, stopper)
        .endEmptyElem()
      .closeElem(TAG_podScriptingException)
    .closeMsg();
    // Unlike the state broadcast, this message goes only to the clerk of the current command.
    pod.cryToCurrCmdClerk(msgBuilder);
  }

  /**
   * Runs for each new pod command even when already working, so one message reports both the
   * previous command's finish and the new command's start.
   */
  synchronized void setWorking (AbstractPodCmd currPodCmd) {
    if (action != ACTION_WORKING) {
      action = ACTION_WORKING;
      actionDirty = true;
    }

    this.currScriptCmd = null;
    this.nextScriptCmd = null;

    prevPodCmd = this.currPodCmd;
    podCmdFinishDirty = true;

    this.currPodCmd = currPodCmd;
    podCmdStartDirty = true;

    triggerPSS();
    notifyAllWaiting();
  }

  /**
   * Example: errScriptCmd has startPos 10 and col 4, errOffset 3 and errLength 5; the result is
   * startPos 13, column 7 and endPos 18. Negative positions are left unshifted.
   */
  private void stuffSyntaxError (XmlMsgBuilder msg) {
    String quickScrTF;
    int scrMod;
    if (quickMode) {
      quickScrTF = "1";
      scrMod = quickScriptMod;
    } else {
      quickScrTF = "0";
      scrMod = mainScriptMod;
    }

    int startPos = errScriptCmd.startPos;
    int line = errScriptCmd.line;
    int column = errScriptCmd.col;
    if (errOffset > 0) {
      if (startPos >= 0) {
        startPos += errOffset;
      }
      if (column >= 0) {
        column += errOffset;
      }
    }
    // With no offset, endPos spans the whole command text, as set by syntaxError.
    int endPos = startPos + errLength;

    msg.beginOpenElem(TAG_error)
        .attrStr(ATTR_quickScript, quickScrTF)
        .attrInt(ATTR_scriptMod,   scrMod)
        .attrInt(ATTR_startPos,    startPos)
        .attrInt(ATTR_endPos,      endPos)
        .attrInt(ATTR_line,        line)
        .attrInt(ATTR_column,      column)
        .attrInt(ATTR_errorCode,   errCode)
    ;
    if (errToken != null) {
      msg.attrStr(ATTR_errorToken,  errToken);
    }
    // The readable error text is added only in verbose mode; errorCode is always sent.
    if (UsborManager.verboseXml) {
      msg.attrStr(ATTR_errorMsg,  ParseError.getParseErrorText(errCode));
    }
    msg.endEmptyElem();
  }

  /**
   * Picks the error span in one of three cases: a null command gives an empty command with zero
   * length, an empty or null token marks the whole command text, and a token marks token.length()
   * characters starting at offset. It records the error, broadcasts it, sends it to the current
   * clerk and then aborts by throwing InterruptedException.
   */
  synchronized void syntaxError (
      int errCode,
      ScriptCmd errCmd,
      int offset,
      String token)
    throws InterruptedException {

    // If the thread is already interrupted, this throws before any error state is recorded or
    // sent.
    Thread_cp.throwIfInterrupted();

    if (errCmd == null) {
      errScriptCmd = new EmptyCmd("", 0, 0, 0, 0);
      errOffset = 0;
      errLength = 0;
    } else if (token == null || token.length() == 0) {
      errScriptCmd = errCmd;
      errOffset = 0;
      errLength = errScriptCmd.text.length();
    } else {
      errScriptCmd = errCmd;
      errOffset = offset;
      errLength = token.length();
    }
    this.errCode = errCode;
    errToken = token;
    errDirty = true;

    triggerPSS();

    // Dump the error message through the current PodCmd clerk
    XmlMsgBuilder msg =
      msgBuilder.openMsg()
        .beginOpenElem(TAG_podScriptingException)
            .attrInt(ATTR_podId, pod.getId())
        .endOpenElem();
      stuffSyntaxError(msg);
      msg
        .closeElem(TAG_podScriptingException)
      .closeMsg();
    pod.cryToCurrCmdClerk(msg);

    // Abort the running script
    throw new InterruptedException();
  }

  /**
   * Sections are written in a fixed order: finish, start, action, main script, quick script,
   * current command, waiting, error. A finish therefore always comes before the start of the next
   * command. A message is sent even when no section is dirty.
   */
  private void triggerPSS () {
    XmlMsgBuilder msg =
      msgBuilder.openMsg()
        .beginOpenElem(TAG_podScriptingState)
            .attrInt(ATTR_podId, pod.getId())
        .endOpenElem();

    // prevPodCmd is null for the first command after creation and after a finish has already been
    // reported.
    if (podCmdFinishDirty && prevPodCmd != null) {
      msg
        .beginOpenElem(TAG_podCmdFinish)
            .attrStr(ATTR_repName, prevPodCmd.getRepName())
            .attrInt(ATTR_seq, prevPodCmd.getSeq())
        .endEmptyElem();
      prevPodCmd = null;
      podCmdFinishDirty = false;
    }

    if (podCmdStartDirty && currPodCmd != null) {
      msg
        .beginOpenElem(TAG_podCmdStart)
            .attrStr(ATTR_repName, currPodCmd.getRepName())
            .attrInt(ATTR_seq, currPodCmd.getSeq())
        .endEmptyElem();
      podCmdStartDirty = false;
    }

    if (actionDirty) {
      msg.beginOpenElem(TAG_action)
            .attrInt(ATTR_code, action);
          if (UsborManager.verboseXml) {
            msg.attrStr(ATTR_descrip, PodAction.getActionDescription(action));
          }
      msg.endEmptyElem();
      actionDirty = false;
    }

    if (mainScriptDirty) {
      msg
        .beginOpenElem(TAG_mainScript)
            .attrInt(ATTR_scriptMod, mainScriptMod)
            .attrStr(ATTR_scriptName, mainScript.getName())
            .attrStr(ATTR_repName, mainScript.getRepName())
            .attrInt(ATTR_seq, mainScript.getSeq())
        .endOpenElem()
            .pcData(mainScript.getText())

        .closeElem(TAG_mainScript);
      mainScriptDirty = false;
    }

    if (quickScriptDirty) {
      msg
        .beginOpenElem(TAG_quickScript)
            .attrInt(ATTR_scriptMod, quickScriptMod)
            .attrStr(ATTR_scriptName, quickScript.getName())
            .attrStr(ATTR_repName, quickScript.getRepName())
            .attrInt(ATTR_seq, quickScript.getSeq())
        .endOpenElem()
            .pcData(quickScript.getText())

        .closeElem(TAG_quickScript);

      quickScriptDirty = false;
    }

    // While currScriptCmd is null the flag stays set, so the command is reported by a later
    // message once one is present.
    if (currScriptCmdDirty && currScriptCmd != null) {
      String quickScrTF;
      int scrMod;
      if (quickMode) {
        quickScrTF = "1";
        scrMod = quickScriptMod;
      } else {
        quickScrTF = "0";
        scrMod = mainScriptMod;
      }
      msg
        .beginOpenElem(TAG_currCmd)
            .attrStr(ATTR_quickScript, quickScrTF)
            .attrInt(ATTR_scriptMod, scrMod)
            .attrInt(ATTR_startPos, currScriptCmd.startPos)
            .attrInt(ATTR_endPos, currScriptCmd.endPos)
            .attrInt(ATTR_line, currScriptCmd.line)
            .attrInt(ATTR_column, currScriptCmd.col)
        .endEmptyElem();
      currScriptCmdDirty = false;
    }

    if (waitDirty) {
      msg
        .beginOpenElem(TAG_waiting)
            .attrInt(ATTR_waitMod, waitMod)
            .attrInt(ATTR_waitCount, waitCount)
        .endEmptyElem();
      waitDirty = false;
    }

    if (errDirty) {
      stuffSyntaxError(msg);
      errDirty = false;
    }

    msg.closeElem(TAG_podScriptingState).closeMsg();

    pod.cryToAllClerks(msg);
  }

  /**
   * Promotes the staged command only when pod.ds.cmdIdChanged() returns true; otherwise nothing
   * changes and no message is sent.
   */
  synchronized void updateCurrCmd () {
    if (pod.ds.cmdIdChanged()) {
      currScriptCmd = nextScriptCmd;
      nextScriptCmd = null;
      currScriptCmdDirty = true;

      triggerPSS();
    }
  }
}
