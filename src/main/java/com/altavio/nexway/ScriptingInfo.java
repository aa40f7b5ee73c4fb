package com.altavio.nexway;

/**
 * Constructs a "bag" to hold all of the scripting data known by the pod
 */
public class ScriptingInfo{

	/**
	 * Each group below holds its values, the pod's mod counter for the group, and a dirty flag.
	 * The update* methods set the flag, and only clearAllDirty resets it.
	 */
	int  scriptingMod = 0;
	/**
	 * Set only by updateScriptingMod; the other update* methods leave it alone.
	 */
	boolean scriptingInfoDirty;

	int action;
	int actionMod;
	boolean actionDirty;

	String mainScriptName;
	int mainScriptSeq;
	String mainScript;
	String mainScriptRep;
	int mainScriptMod;
	boolean mainScriptDirty;

	String quickScriptName;
	int quickScriptSeq;
	String quickScript;
	String quickScriptRep;
	int quickScriptMod;
	boolean quickScriptDirty;

	boolean currCmdQuick;
	int currCmdStartPos;
	int currCmdEndPos;
	int currCmdLine;
	int currCmdColumn;
	int currCmdMod;
	boolean currCmdDirty;

	int waitCount;
	int waitMod;
	boolean waitDirty;

	boolean paused;
	int pauseMod;
	boolean pauseDirty;

	boolean errQuick;
	String errRep;
	int errSeq;
	int errScriptMod;
	int errStartPos;
	int errEndPos;
	int errLine;
	int errColumn;
	int errCode;
	String errToken;
	String errDescrip;
	int errMod;
	boolean errDirty;

	/**
	 * Protected, so instances come from this package or from subclasses, such as PodShoppingList
	 * and createCopy.
	 */
	protected ScriptingInfo(){
	}

	/**
	 * was the action state updated since the last refresh?
	 * @return true if action state was updated, false otherwise.
	 */
	public synchronized boolean actionChanged(){
		return actionDirty;
	}

	/**
	 * Resets only the flags. Values and mod counters stay, so every *Changed() method returns
	 * false until the next update* call.
	 */
	void clearAllDirty(){
		scriptingInfoDirty = false;
		actionDirty = false;
		mainScriptDirty = false;
		quickScriptDirty = false;
		currCmdDirty = false;
		waitDirty = false;
		pauseDirty = false;
		errDirty = false;
	}

	/**
	 * Copies the dirty flags too, so the target reports the same changes as this object. String
	 * fields are shared, which is harmless because strings are immutable.
	 */
	synchronized void copyInto(ScriptingInfo si){
		si.scriptingMod = scriptingMod;
		si.scriptingInfoDirty = scriptingInfoDirty;

		si.action = action;
		si.actionDirty = actionDirty;
		si.actionMod = actionMod;

		si.mainScriptName = mainScriptName;
		si.mainScriptSeq = mainScriptSeq;
		si.mainScript = mainScript;
		si.mainScriptRep = mainScriptRep;
		si.mainScriptDirty = mainScriptDirty;
		si.mainScriptMod = mainScriptMod;

		si.quickScriptName = quickScriptName;
		si.quickScriptSeq = quickScriptSeq;
		si.quickScript = quickScript;
		si.quickScriptRep = quickScriptRep;
		si.quickScriptDirty = quickScriptDirty;
		si.quickScriptMod = quickScriptMod;

		si.currCmdQuick = currCmdQuick;
		si.currCmdStartPos = currCmdStartPos;
		si.currCmdEndPos = currCmdEndPos;
		si.currCmdLine = currCmdLine;
		si.currCmdColumn = currCmdColumn;
		si.currCmdDirty = currCmdDirty;
		si.currCmdMod = currCmdMod;

		si.waitCount = waitCount;
		si.waitDirty = waitDirty;
		si.waitMod = waitMod;

		si.paused = paused;
		si.pauseDirty = pauseDirty;
		si.pauseMod = pauseMod;

		si.errQuick = errQuick;
		si.errRep = errRep;
		si.errSeq = errSeq;
		si.errScriptMod = errScriptMod;
		si.errStartPos = errStartPos;
		si.errEndPos = errEndPos;
		si.errLine = errLine;
		si.errColumn = errColumn;
		si.errCode = errCode;
		si.errToken = errToken;
		si.errDescrip = errDescrip;
		si.errDirty = errDirty;
		si.errMod = errMod;
	}

	/**
	 * Constructs a new ScriptingInfo with the same data as this one and copies in the current data.
	 * @return A copy of this object with the current state.
	 */
	public ScriptingInfo createCopy(){
		// Holding the new object's monitor while filling it matches the lock its synchronized
		// getters take, so a thread reading it later sees every field.
		ScriptingInfo si = new ScriptingInfo();
		synchronized(si){
			this.copyInto(si);
		}
		return si;
	}

	/**
	 * Was the data for the current command in the sequence updated?
	 * @return true if changed, false otherwise.
	 */
	public synchronized boolean currCmdChanged(){
		return currCmdDirty;
	}

	/**
	 * Was the error data cleared or new error information received?
	 * @return true if the error was cleared or updated, false otherwise.
	 */
	public synchronized boolean errorChanged(){
		return errDirty;
	}

	/**
	 * @return The action state.
	 * @see com.altavio.nexway.ActionState
	 */
    public synchronized int getAction(){ return action; }

	/**
	 * The column number of the current command being processed.
	 * @return The column number in the sequence source text that designates the current command being processed. 
	 */
    public synchronized int getCurrCmdColumn(){ return currCmdColumn; }

	/**
	 * The end position of the current command being processed.
	 * @return The end position (based on a 0 offset, inclusive) of the source text for
	 *         the current command being processed.
	 *         This may exceed the number of characters in the source text (i.e. when typing). 
	 */
    public synchronized int getCurrCmdEndPos(){ return currCmdEndPos; }

	/**
	 * Is the current command being processed part of a quick command?
	 * @return true if the current command being processed is part of a quick command, otherwise false.
	 */
    public synchronized boolean getCurrCmdIsInQuick(){ return currCmdQuick; }

	/**
	 * The line number of the current command being processed.
	 * @return The line number in the sequence source text that designates the current command being processed. 
	 */
    public synchronized int getCurrCmdLine(){ return currCmdLine; }

	/**
	 * The start position of the current command being processed.
	 * @return The start position (based on a 0 offset, inclusive) of the source text for
	 *         the current command being processed.  This may exceed the number
	 *         of characters in the source text (i.e. when typing). 
	 */
    public synchronized int getCurrCmdStartPos(){ return currCmdStartPos; }
	
	/**
	 * Gets the code of the current error.
	 * @return The error code.
	 * @see com.altavio.nexway.SeqParseError
	 * @see com.altavio.nexway.SeqRunTimeError
	 */
    public synchronized int getErrorCode(){ return errCode; }

	/**
	 * The characters after (and including) this column number are in error (valid for sequence parse errors only).
	 * @return The column number following the area in error.(i.e. "t e r r |o r <- 'e' is at col 5, '|' is at col 6).
	 *         This may exceed the number of characters in the source text (i.e. when typing). 
	 */
    public synchronized int getErrorColumn(){ return errColumn; }

	/**
	 * Gets the user readable description of the current error.
	 * @return A user readable string describing the current error.
	 */
    public synchronized String getErrorDescription(){ return errDescrip; }

	/**
	 * The end position of the area in error.
	 * @return The end position (based on a 0 offset, inclusive) of
	 *         the source text that is in error.
	 *         This may exceed the number of characters in the source text (i.e. when typing). 
	 */
    public synchronized int getErrorEndPos(){ return errEndPos; }

	/**
	 * Is the "current" error in the quick script?
	 * @return true if the current error has occurred in the quick script, otherwise false.
	 */
    public synchronized boolean getErrorIsInQuick(){ return errQuick; }

	/**
	 * The line number of the area in error.
	 * @return The line number in the sequence source text that points to the area in error.
	 */
    public synchronized int getErrorLine(){ return errLine; }

	/**
	 * The version of the script saved when the error occurred.
	 * @return The rep number of the error.
	 */
    public synchronized String getErrorRep(){ return errRep; }

	/**
	 * The # of times the sequence has been changed since the error
	 * @return Modification count
	 */
    public synchronized int getErrorScriptMod(){ return errScriptMod; }

	/**
	 * The sequence number of the script at the time the error occurred.
	 * @return The sequence number of the error.
	 */
    public synchronized int getErrorSeq(){ return errSeq; }

	/**
	 * The start position of the area in error.
	 * @return The start position (based on a 0 offset, inclusive) of
	 *         the source text that is in error.
	 *         This may exceed the number of characters in the source text (i.e. when typing). 
	 */
    public synchronized int getErrorStartPos(){ return errStartPos; }

	/**
	 * Gets the token that generated the current error.
	 * @return The token (if any) that was being processed when the error occurred.
	 */
    public synchronized String getErrorToken(){ return errToken; }

	/**
	 * Gets the number of times the main script has changed.
	 * @return The number of times the main script has changed.
	 */
    public synchronized int getMainScriptMod(){ return mainScriptMod; }

	/**
	 * Gets the name of the main script.
	 * @return The name of the main script.
	 */
    public synchronized String getMainScriptName(){ return mainScriptName; }

	/**
	 * Gets the current rep of the main script.  This matches the rep of the script when
	 * a sequence deposit is successful.
	 * @return The current rep of the main script.
	 */
    public synchronized String getMainScriptRep(){ return mainScriptRep; }

	/**
	 * Gets the sequence number of the main script.
	 *  If the script has been deposited, this is the same as the row number of the deposit.
	 * @return The sequence number of the main script.
	 */
    public synchronized int getMainScriptSeq(){ return mainScriptSeq; }

	/**
	 * Gets the source text of the main script.
	 * @return The source text of the main script.
	 */
    public synchronized String getMainScriptText(){ return mainScript; }

	/**
	 * Is the pod paused due to a PAUSE ON command?
	 * @return true if paused, false otherwise.
	 */
    public synchronized boolean getPaused(){ return paused; }

	/**
	 * Gets the number of times the quick script has changed.
	 * @return The number of times the quick script has changed.
	 */
    public synchronized int getQuickScriptMod(){ return quickScriptMod; }

	/**
	 * Gets the name of the quick script.
	 * @return The name of the quick script.
	 */
    public synchronized String getQuickScriptName(){ return quickScriptName; }

	/**
	 * Gets the current rep of the quick script.  This matches the rep of the script when
	 * a sequence deposit is successful.
	 * @return The current rep of the quick script.
	 */
    public synchronized String getQuickScriptRep(){ return quickScriptRep; }

	/**
	 * Gets the sequence number of the quick script.
	 * @return The sequence number of the quick script.
	 */
    public synchronized int getQuickScriptSeq(){ return quickScriptSeq; }

	/**
	 * Gets the source text of the quick script.
	 * @return The source text of the quick script.
	 */
    public synchronized String getQuickScriptText(){ return quickScript; }

	/**
	 * Gets the current step of the ACTION STEP or ACTION WAIT command.
	 * @return The number of times
     * the ACTION STEP or ACTION WAIT command has executed since processing
     * started.
     * This will always return 0 when the ACTION GO command was executed.
	 */
    public synchronized int getWaitCount(){ return waitCount; }

	/**
	 * @return true - this class allows updates.
	 */
	public boolean isUpdatable(){
		// refreshScriptingInfo(ScriptingInfo) throws IllegalArgumentException for any object for
		// which this returns false.
		return true;
	}
	/**
	 * was the sequence modified since the last refresh?
	 * @return true if a new sequence or single command was deposited, false otherwise.
	 */
	public synchronized boolean mainScriptChanged(){
		return mainScriptDirty;
	}

	/**
	 * was the PAUSE state updated since the last refresh?
	 * @return true if PAUSE state was updated, false otherwise.
	 */
	public synchronized boolean pauseChanged(){
		return pauseDirty;
	}

	/**
	 * was the quick script modified since the last refresh?
	 * @return true if a new quick script or single command was deposited, false otherwise.
	 */
	public synchronized boolean quickScriptChanged(){
		return quickScriptDirty;
	}

	/**
	 * was any scripting data modified since the last refresh?
	 * @return true if any of the scripting data was changed, false otherwise.
	 */
	public synchronized boolean scriptingInfoChanged(){
		return scriptingInfoDirty;
	}

	/**
	 * The update* methods are not synchronized. Each one sets its dirty flag even when the new
	 * values equal the old ones.
	 */
	void updateAction(int newAction, int newMod){
		action = newAction;
		actionMod = newMod;
		actionDirty = true;
	}

	void updateCurrScriptPos(boolean newQuick, int newStartPos, int newEndPos, int newLine, int newColumn, int newMod){
		currCmdQuick = newQuick;
		currCmdStartPos = newStartPos;
		currCmdEndPos = newEndPos;
		currCmdLine = newLine;
		currCmdColumn = newColumn;
		currCmdMod = newMod;
		currCmdDirty = true;
	}

	/**
	 * Replaces the whole error record at once. A cleared error and a new error are both reported
	 * through errDirty.
	 */
	void updateError(boolean quick, String newRep, int newSeq, int newScriptMod, int newStartPos, int newEndPos, int newLine, int newColumn, int newCode, String newToken, String newDescrip, int newMod)
	{
		errQuick = quick;
		errRep = newRep;
		errSeq = newSeq;
		errScriptMod = newScriptMod;
		errStartPos = newStartPos;
		errEndPos = newEndPos;
		errLine = newLine;
		errColumn = newColumn;
		errCode = newCode;
		errToken = newToken;
		errDescrip = newDescrip;
		errMod = newMod;
		errDirty = true;
	}

	void updateMainScript(String newName, int newSeq, String newText, String newRep, int newMod){
		mainScriptName = newName;
		mainScriptSeq = newSeq;
		mainScript = newText;
		mainScriptRep = newRep;
		mainScriptMod = newMod;
		mainScriptDirty = true;
	}

	void updatePause(boolean newPaused, int newMod){
		paused = newPaused;
		pauseMod = newMod;
		pauseDirty = true;
	}

	void updateQuickScript(String newName, int newSeq, String newText, String newRep, int newMod){
		quickScriptName = newName;
		quickScriptSeq = newSeq;
		quickScript = newText;
		quickScriptRep = newRep;
		quickScriptMod = newMod;
		quickScriptDirty = true;
	}

	/**
	 * Marks only the overall flag; the per-group flags are set by their own update calls.
	 */
	void updateScriptingMod(int newMod){
		scriptingMod = newMod;
		scriptingInfoDirty = true;
	}

	void updateWait(int newWaitCount, int newMod){
		waitCount = newWaitCount;
		waitMod = newMod;
		waitDirty = true;
	}

	/**
	 * was the wait count updated since the last refresh?
	 * @return true if the wait count was modified, false otherwise.
	 */
	public synchronized boolean waitChanged(){
		return waitDirty;
	}
}
