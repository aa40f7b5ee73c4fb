/*
 * Models one device pod: its servos, digouts and sensors, the PodClerk sources that queue commands
 * for it, and a Scripter thread that runs those commands. The Scripter takes commands from the
 * clerks in round-robin order and runs each one. Those commands send native script lines to the
 * device through the parent usbor, pacing on DevState's hopper and idle waits and reporting
 * progress to PodState. The clerks list, which also guards nextClerkNdx, and the ps monitor
 * coordinate the threads. startup must run before commands are processed, stopPodCmd interrupts a
 * running script and waits for the Scripter to send the stop task, and shutdown halts the
 * Scripter.
 */
package com.altavio.usbor;

import com.altavio.internal.Log;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxStack;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.UsborException;
import com.altavio.internal.Vector_cp;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.XmlChat;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

/** Represents a single Pod */
class Pod {

	/**
	 * Indexed by the STATE_ constants below, so the order of names must match their values 0 to 5.
	 */
	static final String[]		STATES			= {"idle","working","paused","waiting","stopping","stopped"};

	static final int			STATE_idle			= 0;
	static final int			STATE_working		= 1;
	static final int			STATE_paused		= 2;
	static final int			STATE_waiting		= 3;
	static final int			STATE_stopping		= 4;
	static final int			STATE_stopped		= 5;

	private final NxsUsbor		usbor;
	/**
	 * Guarded by synchronizing on the list itself; nextClerkNdx is read and adjusted only under
	 * the same lock.
	 */
	private final Vector_cp		clerks							= new Vector_cp();

	private final int			podId;
	private final String		podName;

	private final XmlMsgBuilder	stopTask;
	private final XmlMsgBuilder	pauseTask;
	private final XmlMsgBuilder	unpauseTask;

	private final Servo[]		servos;
	private final Digout[]		digouts;
	private final Sensor[]		sensors;

	/**
	 * Fed by updateDevStatus; the scripting methods block on its hopper-free and idle waits to
	 * pace what they send.
	 */
	final DevState				ds	= new DevState();
	/**
	 * Its monitor serializes stop, pause and idle decisions between callers and the Scripter
	 * thread.
	 */
	private final PodState			ps					= new PodState(this);

	private final Scripter		scripter;
	private final WorkerState	workerState			= new WorkerState();

	/**
	 * Holds the MacroInfo of every macro currently executing; runMacro pops only on a normal
	 * return, so the Scripter clears it after an interrupt.
	 */
	private final RbxStack		macroStack			= new RbxStack() ;			// for macro recursion check

	/**
	 * Rebuilt by sendNativeCmd for each native command, so its content is only valid until the
	 * next send.
	 */
	private final XmlMsgBuilder	taskBuf				= new XmlMsgBuilder(false);
	/**
	 * Locked for the whole of runTeachCmd so that concurrent teach commands cannot interleave
	 * their text.
	 */
	private final XmlMsgBuilder	teachBuf			= new XmlMsgBuilder(false);
	private final String			scriptingTaskHeader;
	private final String			teachCmdTaskHeader;
	/**
	 * Cycles through 1 to 255 in sendNativeCmd; id 0 is used by teach and immediate commands
	 * instead.
	 */
	private int					nextCmdId				= 1;

	private int					nextClerkNdx		= 0;		// for round-robin selection of clerks

	Pod (NxsUsbor parentUsbor, int id, Servo[] servos, Digout[] digouts, Sensor[] sensors) {

		this.usbor	= parentUsbor;
		podId		= id;
		podName		= "Pod" + id;

		this.servos		= servos;
		this.digouts	= digouts;
		this.sensors	= sensors;

		// Left open after the id attribute's opening quote: sendNativeCmd appends the command id
		// and the closing quote, while the teach header fixes the id at 0.
		this.scriptingTaskHeader = "<" + XmlLits.TAG_scriptCmd.toString() + " podId=\"" + podId + "\" id=\"";
		this.teachCmdTaskHeader = scriptingTaskHeader + "0\">";

		// Create messages
		stopTask	= new XmlMsgBuilder(false).beginOpenElem(XmlLits.TAG_stop).attrInt(XmlLits.ATTR_podId,podId).endEmptyElem().getTrimmedCopy();
		// Built once and trimmed so the same message can be resent on every pause and unpause.
		pauseTask	= new XmlMsgBuilder(false).beginOpenElem(XmlLits.TAG_pause).attrInt(XmlLits.ATTR_podId,podId).endEmptyElem().getTrimmedCopy();
		unpauseTask	= new XmlMsgBuilder(false).beginOpenElem(XmlLits.TAG_unpause).attrInt(XmlLits.ATTR_podId,podId).endEmptyElem().getTrimmedCopy();

		// Create Scripter
		scripter = new Scripter();
	}

/*********************************************************************************************************************************/
/** Structural methods (alphabetical) */
/*********************************************************************************************************************************/

	private void assignMainScript(Script newScript)  {
		ps.setMainScript(newScript);
	}

	private void	asyncError (ParseError perr, ScriptCmd scriptCmd, int column, String token)
	throws InterruptedException {
		asyncError(perr.getErrorCode(), scriptCmd, column, token);
	}

	/**
	 * Defers the error until the device hopper has room and the device is idle, so that commands
	 * already sent finish before PodState records the syntax error.
	 */
	private void	asyncError (int errCode, ScriptCmd scriptCmd, int column, String token)
	throws InterruptedException {

		// We shouldn't act until the device is not working towards full hopper
		ds.waitForDevFreeHopper();
		ps.updateCurrCmd();

		// Now wait for the device to go idle
		ds.waitForDevIdle();
		ps.syntaxError(errCode, scriptCmd, column, token);
	}

	/** Appends the &lt;Pod&gt; XML element to <i>xmlMsg</i>. */
	void	buildIdentityXml (XmlMsgBuilder xmlMsg) {

		// Emits the name and the three counts first, then each servo, digout and sensor appends
		// its own identity element inside the pod element.
		xmlMsg.beginOpenElem(XmlLits.TAG_pod)
				.attrInt(XmlLits.ATTR_podId,podId)
				.endOpenElem()
				.elemStr(XmlLits.TAG_name,podName)
				.elemInt(XmlLits.TAG_numServos,servos.length)
				.elemInt(XmlLits.TAG_numDigouts,digouts.length)
				.elemInt(XmlLits.TAG_numSensors,sensors.length);

		for (int ii = 0; ii < servos.length; ii++) servos[ii].buildIdentityXml(xmlMsg);
		for (int ii = 0; ii < digouts.length; ii++) digouts[ii].buildIdentityXml(xmlMsg);
		for (int ii = 0; ii < sensors.length; ii++) sensors[ii].buildIdentityXml(xmlMsg);

		xmlMsg.closeElem(XmlLits.TAG_pod);
	}

	/**
	 * True while at least one clerk is registered.
	 */
	boolean canRelay () {return !clerks.isEmpty();}

	/** Sends <i>msg</i> (already UTF-8 encoded!) to all Clerks. */
	void	cryToAllClerks (byte[] msg) {

		synchronized (clerks) {
			int size = clerks.size();
			for (int ii = 0; ii < size; ii++) ((PodClerk) clerks.get(ii)).cry(msg);
		}
	}

	/** Convenience method that encodes <i>xmb</i> and then <i>cry</i>'s the result to all clerks associated with this pod. */
	void	cryToAllClerks (XmlMsgBuilder xmb) {

		byte[] msgBytes = null;

		synchronized (clerks) {
			int size = clerks.size();
			for (int ii = 0; ii < size; ii++) {
				PodClerk pc = (PodClerk) clerks.get(ii);
				// Encodes lazily with the first clerk and reuses the bytes for the rest, so
				// nothing is encoded when no clerk is registered.
				if (msgBytes == null) msgBytes = pc.encodeUtf8(xmb);
				pc.cry(msgBytes);
			}
		}
	}

	void	cryToCurrCmdClerk (XmlMsgBuilder xmb) {

		// Only the clerk that supplied the running command gets the message; if the Scripter found
		// no command it is null and nothing is sent.
		PodClerk srcClerk = scripter.currPodCmdSource;
		if (srcClerk != null) srcClerk.cryAndFlush(xmb);
	}

	int			getDigoutCount ()	{return digouts.length;}
	/** Returns a COPY */
	Digout[]	getDigouts ()		{Digout[] copy = new Digout[digouts.length]; System.arraycopy(digouts,0,copy,0,digouts.length); return copy;}
	int		getId ()			{return podId;}
	String	getName ()			{return podName;}
	int			getSensorCount ()	{return sensors.length;}
	/** Returns a COPY */
	Sensor[]	getSensors ()		{Sensor[] copy = new Sensor[sensors.length]; System.arraycopy(sensors,0,copy,0,sensors.length); return copy;}
	int			getServoCount ()	{return servos.length;}
	/** Returns a COPY */
	Servo[]	getServos ()		{Servo[] copy = new Servo[servos.length]; System.arraycopy(servos,0,copy,0,servos.length); return copy;}
	NxsUsbor	getUsbor ()			{return usbor;}

	AbstractPodCmd	newAssignMainScriptCmd	(PodClerk sourceClerk, int seq, String newScriptName, String newScript)  {
		Script s = new Script(newScriptName,newScript,sourceClerk.getRepName(),seq);
		return new AssignMainScriptCmd(sourceClerk,seq,s);
	}
	AbstractPodCmd	newRunMainLinesCmd	(PodClerk sourceClerk, int seq, int startLine, int endLine) {
		return new RunMainLinesCmd(sourceClerk,seq,startLine,endLine);
	}
	AbstractPodCmd	newRunMainMacroCmd	(PodClerk sourceClerk, int seq, String macroName, int macroIter) {
		return new RunMainMacroCmd(sourceClerk,seq,macroName,macroIter);
	}
	AbstractPodCmd	newRunQuickScript	(PodClerk sourceClerk, int seq, String scriptName, String script) {
		Script s = new Script(scriptName,script,sourceClerk.getRepName(),seq);
		return new RunQuickScriptCmd(sourceClerk,seq,s);
	}

	/** Notifies Scripter that new PodCmds may be waiting. */
	void	notifyNewCmdAvail () {
		// Wakes the Scripter from its idle wait so that it polls the clerks at once instead of
		// after its 5000 ms timeout.
		synchronized (ps) {ps.notifyAllWaiting();}
	}

	/** Pauses the device pod if a script is working. */
	void pauseDevicePod ()
	throws UsborException, InterruptedException {

		synchronized (ps) {
			// Checked under the ps lock so that the state cannot change between the test and the
			// send; an idle pod sends nothing.
			if (ps.isScriptWorking()) usbor.sendTaskDemandSuccess(pauseTask);
		}
	}

	private void	performWait (WaitCmd waitCmd)
	throws InterruptedException {

		// Report a malformed wait spec
		if (!waitCmd.isSyntaxOk()) asyncError(waitCmd.getWaitErr(),waitCmd,waitCmd.getWaitErrTokenCol(),waitCmd.getWaitErrToken());

		// Read even when the spec was reported as malformed above, since asyncError returns
		// normally.
		int waitMs = waitCmd.getWaitCountMs();

		// We shouldn't act until the device is not working towards full hopper
		ds.waitForDevFreeHopper();
		ps.updateCurrCmd();

		// Now wait for the device to go idle
		ds.waitForDevIdle();
		// The wait is reported in tenths of a second with integer truncation: 2500 ms gives 25,
		// and 150 ms gives 1.
		ps.beginWaiting(waitCmd,waitMs/100);
		// endWaiting runs in finally, so an interrupt from stopPodCmd during the sleep still
		// clears the waiting state.
		try {Thread_cp.sleep(waitMs);} finally {ps.endWaiting();}
	}

	/** Switches power of all servos on or off. */
	void	powerServos (boolean pwrOn)
	throws UsborException, InterruptedException {

		// An immediate command with id "0" whose text is "power all on" or "power all off".
		usbor.sendTaskDemandSuccess(new XmlMsgBuilder(64,false).beginOpenElem(XmlLits.TAG_immCmd)
															.attrInt(XmlLits.ATTR_podId,podId)
															.attrStr(XmlLits.ATTR_id,"0")
															.endOpenElem()
															.pcData("power all ")
															.pcData(pwrOn ? "on" : "off")
															.closeElem(XmlLits.TAG_immCmd));
	}

	/** Asks the device to refresh this pod and forces a full pod state update. */
	void	refresh ()
	throws UsborException, InterruptedException {

		usbor.sendTaskDemandSuccess(new XmlMsgBuilder(false).beginOpenElem(XmlLits.TAG_refreshPod).attrInt(XmlLits.ATTR_podId,podId).endEmptyElem());
		// Forces PodState to publish a full state update after the device accepted the refresh.
		ps.forceFullPSS();
	}

	void	registerClerk (PodClerk pc) {

		synchronized (clerks) {

			// If we're doomed, bail immediately
			if (workerState.isDoomed()) return;

			// Registration is refused once shutdown has begun, and a clerk already present is not
			// added twice.
			if (!clerks.contains(pc)) clerks.add(pc);
		}
	}

	/** Relays heartbeats to all clerks.  <i>msg</i> is already UTF-8 encoded */
	void	relayHeartbeat (byte[] msg) {cryToAllClerks(msg);}

	/* NOTE: throws InterruptedException */
	private void	runMacro (MacroInfo macNfo, int iter)
	throws UsborException, InterruptedException {

		Thread_cp.throwIfInterrupted();
		macroStack.push(macNfo);						// for recursion check

		int cmdNdx = macNfo.getStartNdx();
		// Any iter of zero or less repeats the macro body until the thread is interrupted or a
		// null command ends it.
		boolean infinite = (iter <= 0);

		while (infinite || (iter > 0)) {
			Thread_cp.throwIfInterrupted();
			ScriptCmd cmd = ps.getScriptCmd(cmdNdx);
			if (cmd == null) break;
			switch (cmd.type) {
				case ScriptCmd.TYPE_Native:	sendNativeCmd((NativeCmd) cmd,cmdNdx);					break;
				case ScriptCmd.TYPE_MacroDef:	asyncError(ParseError.NOT_IN_DEFINITION,cmd,0,"macro");	break;
				// End of the macro body: one iteration is counted, and cmdNdx is set one before
				// the start so the increment below lands on the first body command. With iter 2
				// the body runs twice, then the loop exits.
				case ScriptCmd.TYPE_MacroEnd:	--iter; cmdNdx = macNfo.getStartNdx() - 1;				break;
				case ScriptCmd.TYPE_MacroRef:
					String subMacroName = ((MacroRefCmd) cmd).getMacroName();
					MacroInfo subMacroNfo = ps.getScriptMacroInfo(subMacroName);
					// A macro already on macroStack is being executed further up, so calling it
					// again would recurse without end; that case is reported instead.
					if (subMacroNfo == null)			asyncError(ParseError.UNKNOWN_COMMAND,cmd,0,subMacroName);
					else
					if (macroStack.contains(subMacroNfo))asyncError(ParseError.NO_RECURSIVE_MACRO,cmd,0,subMacroName);
					else								runMacro(subMacroNfo, ((MacroRefCmd) cmd).getMacroIter());
					break;
				case ScriptCmd.TYPE_Wait:	performWait((WaitCmd) cmd);								break;
			}
			++cmdNdx;
		}

		// Skipped when an exception propagates, which is why the Scripter clears the stack on
		// interrupt.
		macroStack.pop();
	}

	/* NOTE: throws InterruptedException */
	private void	runMainLines (int startLine, int endLine)
	throws UsborException, InterruptedException {

		// The line range is mapped to command indices by PodState; runQuickScript passes -1 for
		// both and leaves their meaning to PodState.
		int cmdNdx    = ps.getScriptFirstCmdNdx(startLine);
		int endCmdNdx = ps.getScriptLastCmdNdx(endLine);
		boolean skipTilMacroEnd = false;

		while (cmdNdx <= endCmdNdx) {
			Thread_cp.throwIfInterrupted();
			ScriptCmd cmd = ps.getScriptCmd(cmdNdx);
			if (cmd == null) break;
			if (skipTilMacroEnd && (cmd.type != ScriptCmd.TYPE_MacroEnd)) {
				++cmdNdx;
				continue;
			} else
			switch (cmd.type) {
				case ScriptCmd.TYPE_Native:	sendNativeCmd((NativeCmd) cmd,cmdNdx);				break;
				// Macro definitions are not executed inline: every command up to the matching end
				// is skipped, and the macro runs only when referenced.
				case ScriptCmd.TYPE_MacroDef:	skipTilMacroEnd = true;								break;
				case ScriptCmd.TYPE_MacroEnd:	if (skipTilMacroEnd) skipTilMacroEnd = false;
													else asyncError(ParseError.MISPLACED_END,cmd,0,null);
													break;
				case ScriptCmd.TYPE_MacroRef:
					String macName = ((MacroRefCmd) cmd).getMacroName();
					MacroInfo macNfo = ps.getScriptMacroInfo(macName);
					if (macNfo == null)				asyncError(ParseError.UNKNOWN_COMMAND,cmd,0,macName);
					else							runMacro(macNfo, ((MacroRefCmd) cmd).getMacroIter());	break;
				case ScriptCmd.TYPE_Wait:	performWait((WaitCmd) cmd);							break;
			}
			++cmdNdx;
		}
	}

	/* NOTE: throws InterruptedException */
	private void runMainMacro (String macroName, int iter)
	throws UsborException, InterruptedException {

		MacroInfo macNfo = ps.getScriptMacroInfo(macroName);
		if (macNfo != null)					runMacro(macNfo, iter);
		else								asyncError(ParseError.UNKNOWN_COMMAND,null,-1,macroName);
	}

	/* NOTE: throws InterruptedException */
	private void runQuickScript (Script script)
	throws UsborException, InterruptedException {

		ps.beginQuickScriptMode(script);
		try {
			// Runs the quick script through the same line runner that main scripts use, while
			// PodState is in quick script mode.
			runMainLines(-1, -1);

			// We shouldn't act until the device is not working towards full hopper
			ds.waitForDevFreeHopper();
			ps.updateCurrCmd();

			// Now wait for the device to go idle
			ds.waitForDevIdle();
		} finally {ps.endQuickScriptMode();}
	}

	void	runTeachCmd (String cmd) throws UsborException, InterruptedException {

		// Any running script is stopped first so that the teach command is not mixed with script
		// commands.
		stopPodCmd("Teach Command");

		synchronized (teachBuf) {
			teachBuf.clear().append(teachCmdTaskHeader).pcData(cmd).closeElem(XmlLits.TAG_scriptCmd);
			// The teach command is sent only if the hopper has room at this moment; otherwise
			// nothing is sent and no wait occurs.
			if (ds.isHopperFree()) {
				XmlChat c = usbor.sendTaskDemandCompletion(teachBuf);
				c.recycle();
			}
		}
	}

	private void	sendNativeCmd (NativeCmd cmd, int cmdNdx)
	throws UsborException, InterruptedException {
		Thread_cp.throwIfInterrupted();

		// Wraps after 255 back to 1, so ids run 1, 2, up to 255, then 1 again.
		if (nextCmdId > 255 || nextCmdId < 1) nextCmdId = 1;
		int cmdId = nextCmdId++;
		taskBuf.clear()
				.append(scriptingTaskHeader)
				.append(String.valueOf(cmdId))
				.append("\">")
				.pcData(cmd.text)
				.closeElem(XmlLits.TAG_scriptCmd);

		// We cannot send if the hopper is full, wait until it is not full
		ds.waitForDevFreeHopper();
		// Lets PodState advance past commands the device finished before the new one is recorded
		// as next.
		ps.updateCurrCmd();	// so that PS can advance to the next cmd properly
		ps.setNextScriptCmd(cmd);

		XmlChat chat = usbor.sendTaskDemandCompletion(taskBuf);

		// Handle failed command
		if (!chat.wasSuccessful()) {

			String errToken = chat.getErrToken();
			int errScriptPos = chat.getErrScriptPos();
			int cmdLen = cmd.text.length();

			// Clamps an error position past the end of the command text to its last character and
			// drops the token. For example, a 9-character command reported at position 12 becomes
			// position 8 with no token.
			if (errScriptPos >= cmdLen) {
				errScriptPos = cmdLen - 1;
				errToken = null;
			}

			asyncError(chat.getErrCode(),cmd,errScriptPos,errToken);
		}

		chat.recycle();

		ps.updateCurrCmd();
	}

	void	shutdown () {
		Log.get().trace(this, "shutdown", "begin");

		// If this fails, we've already been told to shutdown and don't need to do anything
		if (!workerState.setDying()) return;

		clerks.clear();	// drop the refs for gc purposes

		// Wait for scripter to halt
		try {
			try {
				// halt is called under the ps lock, but waitUntilHalted is outside it, because the
				// Scripter must take that lock to finish its loop.
				synchronized (ps) {scripter.halt();}
				scripter.waitUntilHalted();
			} catch (InterruptedException ex) {Thread_cp.interruptCurrent();}
		} finally {}

		Log.get().trace(this, "shutdown", "end");
	}

	void	startup () {
		Log.get().trace(this, "startup", "begin");

		// Locked so that the starting and working states and the thread start appear as one step
		// to other users of workerState.
		synchronized (workerState) {
			workerState.setStarting();
			scripter.start();
			workerState.setWorking();
		}
		Log.get().trace(this, "startup", "end");
	}

	void	stopPodCmd (String stopperName)
	throws UsborException, InterruptedException {

		synchronized (ps) {
			// An idle pod has nothing to stop; if the script is already stopping, this caller only
			// waits.
			if (ps.isScriptIdle()) return;
			if (ps.isScriptWorking()) {
				// The interrupt breaks the Scripter out of its sleeps and device waits; on its
				// next loop it sees the stopping state and sends the stop task.
				scripter.interrupt();
				ps.setStopping(stopperName);
			}
			while (ps.isScriptStopping()) ps.waitOn(1000);
		}
	}

	public String	toString () {return podName;}

	void	unpauseDevicePod () throws UsborException, InterruptedException {usbor.sendTaskDemandSuccess(unpauseTask);}

	void	unregisterClerk (PodClerk pc) {

		synchronized (clerks) {
			int oldNdx = clerks.indexOf(pc);
			if (oldNdx != -1) {
				clerks.remove(oldNdx);
				// Keeps the round-robin pointer on the same next clerk. With clerks A, B, C and
				// next index 2 (C), removing A shifts C to 1 and the index becomes 1.
				if (oldNdx < nextClerkNdx) --nextClerkNdx;
			}
		}
	}

	void	updateDevStatus (int action, int cmdId, int free, int usborTime) {ds.update(action,cmdId,free,usborTime);}

/*********************************************************************************************************************************/
/** AbstractPodCmd classes */
/*********************************************************************************************************************************/

	private static class AssignMainScriptCmd extends AbstractPodCmd {
		private Script script;
		AssignMainScriptCmd (PodClerk sourceClerk, int seq, Script theScript) {
			super(sourceClerk,seq);
			script	= theScript;
		}
		/**
		 * Reaches the owning pod through the source clerk, since these nested classes are static
		 * and hold no pod reference.
		 */
		void doCmd () throws UsborException {podClerk.getPod().assignMainScript(script);}
		public String toString () {return "AssignMainScriptCmd : script = " + script.getText();}
	}	// AssignMainScriptCmd

	private static class RunMainLinesCmd extends AbstractPodCmd {
		private int start,end;
		RunMainLinesCmd (PodClerk sourceClerk, int seq, int startLine, int endLine) {
			super(sourceClerk,seq);
			start	= startLine;
			end		= endLine;
		}
		/* NOTE: throws InterruptedException */
		void doCmd () throws UsborException, InterruptedException {podClerk.getPod().runMainLines(start,end);}
		public String toString () {return "RunMainLinesCmd : startLine = " + start + " endLine = " + end;}
	}	// RunMainLinesCmd

	private static class RunMainMacroCmd extends AbstractPodCmd {
		private String name;
		private int iter;
		RunMainMacroCmd (PodClerk sourceClerk, int seq, String macroName, int macroIterations) {
			super(sourceClerk,seq);
			name = macroName;
			iter = macroIterations;
		}
		/* NOTE: throws InterruptedException */
		void doCmd () throws UsborException, InterruptedException {podClerk.getPod().runMainMacro(name,iter);}
		public String toString () {return "RunMainMacroCmd : macroName = " + name + " iterations = " + iter;}
	}	// RunMainMacroCmd

	private static class RunQuickScriptCmd extends AbstractPodCmd {
		private Script script;
		RunQuickScriptCmd (PodClerk sourceClerk, int seq, Script theScript) {
			super(sourceClerk,seq);
			script = theScript;
		}
		/* NOTE: throws InterruptedException */
		void doCmd () throws UsborException, InterruptedException {podClerk.getPod().runQuickScript(script);}
		public String toString () {return "RunQuickScriptCmd : script = " + script.getText();}
	}	// RunQuickScriptCmd

/*********************************************************************************************************************************/
/** Scripter inner classes */
/*********************************************************************************************************************************/

	private class Scripter extends Thread_cp {

		AbstractPodCmd 		currPodCmd		= null;
		/**
		 * Set by getNextCmdFromRep and read by cryToCurrCmdClerk from other threads.
		 */
		PodClerk		 		currPodCmdSource= null;

		Scripter () {
			super("Usbor-Scripter:Pod" + Pod.this.podId);
		}

		/**
		 * Asks each clerk in turn for a command, starting at nextClerkNdx, and stops at the first
		 * that has one or after one full circle. With three clerks and a start of 1, it tries 1,
		 * 2, 0.
		 */
		private AbstractPodCmd	getNextCmdFromRep () {

			AbstractPodCmd nextCmd = null;
			PodClerk clerk = null;
			synchronized (clerks) {

				int numReps = clerks.size();
				if (numReps == 0) return null;

				int ndx = nextClerkNdx;
				// Removals can leave the saved index past the end, so it restarts at 0.
				if (ndx >= numReps) ndx = 0;
				int startNdx = ndx;

				while (true) {
					clerk = (PodClerk) clerks.get(ndx++);
					nextCmd = clerk.getNextPodCmd();
					if (ndx >= numReps) ndx = 0;
					if (nextCmd != null) {
						// Remember source clerk for this command
						currPodCmdSource = clerk;
						break;
					}
					if (ndx == startNdx) {
						// Circled the entire clerk list; no data to return
						currPodCmdSource = null;
						break;
					}
				}

				// Saves the position after the clerk that was asked last, so the next poll starts
				// with the following clerk and no clerk is favoured.
				nextClerkNdx = ndx;
				return nextCmd;
			}
		}

		public void run () {

Log.get().trace(this, "run", "begin");
			while (true) {
				if (shouldHalt()) break;

				try {

					synchronized (ps) {

						if (ps.isScriptStopping()) {	// we need to stop the running script
							// Clears the interrupt from stopPodCmd so that the stop send and the
							// waits below are not cut short.
							Thread_cp.interrupted();	// clear the interrupt flag
							if (shouldHalt()) break;
							// Sending the stop task is expected to let PodState leave the stopping
							// state, which releases stopPodCmd.
							usbor.sendTaskDemandSuccess(stopTask);
						}

						// Locate the next cmd; if there is none, wait until some are queued in
						while (true) {
							currPodCmd = getNextCmdFromRep();
							if (currPodCmd != null) break;		// we got one!
							// Marks the pod idle before each wait; notifyNewCmdAvail can cut the
							// 5000 ms wait short.
							ps.setIdle();
							ps.waitOn(5000);
						}						// forever
						// Marked working while still under the ps lock, so stopPodCmd sees either
						// idle or working and never a state in between.
						ps.setWorking(currPodCmd);
					}

					// Run the command
					currPodCmd.doCmd();

					// We shouldn't continue until the device is not working towards full hopper
					ds.waitForDevFreeHopper();
					ps.updateCurrCmd();

					// Now wait for the device to go idle
					ds.waitForDevIdle();
				}
				catch (InterruptedException ex) {macroStack.clear();}
				catch (UsborException ex) {Log.get().log(4, ex); break;}

				// If we've been halted, we be dead
				if (shouldHalt()) break;
			}
			// Runs on every exit path of the loop, so the pod is idle once the thread ends.
			ps.setIdle();
Log.get().trace(this, "run", "end");
		}

		public String toString () {return Pod.this.toString() + "-Scripter";}

	}	// Scripter

}	// Pod
