/*
 * Parses script text at construction into an ordered array of commands and a table of the macros
 * it defines, and then answers lookups by command index, script line and macro name. parseCmds
 * must run before parseMacros, which scans the finished command array. Lines are counted from 0 by
 * newlines, and a line of -1 in the line lookups means the whole script.
 */
package com.altavio.usbor;

import com.altavio.internal.RbxList_cp;
import com.altavio.internal.Vector_cp;

/**
 * Holds the text of a script, the commands parsed from it, and a list of
 * the macros it defines.
 *
 */

class Script {

  // ************************************** Member Fields **************************************

  private ScriptCmd[] cmds;
  private MacroInfo[] macros;

  private MultiCmdLine[] lines;

  private final String name;
  private final String repName;
  private final int seq;
  private final String text;


  // ************************************** Constructor Methods **************************************

  Script (String scriptName, String scriptText, String repName, int seq) {
    if (scriptName == null) {
      scriptName = "";
    }

    name = scriptName;
    text = scriptText;
    this.repName = repName;
    this.seq = seq;

    parseCmds(scriptText);
    parseMacros();
  }


  // ************************************** Methods **************************************

  ScriptCmd getCmd (int cmdNdx) {
    if (cmdNdx < 0 || cmdNdx >= cmds.length) {
      return null;
    } else {
      return cmds[cmdNdx];
    }
  }

  int getCmdCount () {
    return cmds.length;
  }

  /**
   * Returns the first command whose line is at or after scriptLine, so a line without commands
   * maps to the next command. It returns -1 when no command follows. This relies on cmds being
   * ordered by line, as parseCmds builds them.
   */
  int getFirstCmdNdxOnLine (int scriptLine) {
    if (scriptLine == -1) {
      // -1 means all commands
      return 0;
    }

    for (int ii = 0; ii < cmds.length; ++ii) {
      if (cmds[ii].line >= scriptLine) {
        return ii;
      }
    }

    return -1;
  }

  int getLastCmdNdxOnLine (int scriptLine) {
    int lastCmdNdxInList = cmds.length - 1;

    if (scriptLine == -1) {
      // -1 means all commands
      return cmds.length == 0 ? 0 : lastCmdNdxInList;
    }

    for (int ii = lastCmdNdxInList; ii >= 0; --ii) {
      int cmdLine = cmds[ii].line;
      if (cmdLine == scriptLine) {
        return ii;
      } else if (cmdLine < scriptLine) {
        return ii == lastCmdNdxInList ? lastCmdNdxInList : ii;
      }
    }

    return -1;
  }

  /**
   * Matches case-insensitively and returns the first match, or null if none matches.
   */
  MacroInfo getMacroInfo (String macroName) {
    for (int ii = 0; ii < macros.length; ++ii) {
      if (macros[ii].getMacroName().equalsIgnoreCase(macroName)) {
        return macros[ii];
      }
    }

    return null;
  }

  String getName () {
    return name;
  }

  String getRepName () {
    return repName;
  }

  int getSeq () {
    return seq;
  }

  String getText () {
    return text;
  }

  private final void parseCmds (String cmdStr) {
    int curr = 0;
    int cmdBase = 0;
    int cmdsInLine = 0;
    int lineNum = 0;
    int col = 0;
    int strLen = cmdStr.length();

    RbxList_cp cmdList = new RbxList_cp();
    boolean commenting = false;

    // Commands are separated by ';', ':' or newlines; '#' starts a comment to end of line
    while (curr < strLen) {
      char c = cmdStr.charAt(curr++);

      if (c == ';' || c == ':' || c == '\n' || c == '#') {
        // New command!
        ScriptCmd cmd;

        if (!commenting) {
          if ((cmd = ScriptCmd.createCmd(cmdStr, cmdBase, curr - 1, lineNum, col)) != null) {
            cmdList.add(cmd);
          }
          cmdsInLine++;
        }

        // Advances col by the command's length plus its separator, so the next command's column is
        // its offset within the line.
        col += curr - cmdBase;
        cmdBase = curr;

        if (c == '#') {
          commenting = true;
        } else if (c == '\n') {
          lineNum++;
          col = 0;
          cmdsInLine = 0;
          commenting = false;
        }
      }
    }

    // See if we hit the EOS with outstanding text
    if (curr != cmdBase && !commenting) {
      ScriptCmd cmd;

      if ((cmd = ScriptCmd.createCmd(cmdStr, cmdBase, curr, lineNum, col)) != null) {
        cmdList.add(cmd);
      }
      cmdsInLine++;
    }

    // Now that we know how many commands we have, make an array of the exact size
    cmds = new ScriptCmd[cmdList.size()];
    cmdList.copyInto(cmds);
  }

  /**
   * Records each macro with the index after its definition command. When names repeat, ignoring
   * case, only the first definition is kept.
   */
  private final void parseMacros () {
    Vector_cp macroList = new Vector_cp();

    int numCmds = cmds.length;

    for (int ii = 0; ii < numCmds; ++ii) {
      if (cmds[ii] instanceof MacroDefCmd) {
        String macroName = ((MacroDefCmd) cmds[ii]).getMacroName();
        boolean dup = false;
        for (int jj = 0; jj < macroList.size(); ++jj) {
          if (macroName.equalsIgnoreCase(((MacroInfo) macroList.get(jj)).getMacroName())) {
            dup = true;
            break;
          }
        }

        if (!dup) {
          macroList.add(new MacroInfo(((MacroDefCmd) cmds[ii]).getMacroName(), ii + 1));
        }
      }
    }

    macros = new MacroInfo[macroList.size()];
    macroList.copyInto(macros);
  }


  public String toString(){
    return "Script name = "+name+" Script text = "+text;
  }
}
